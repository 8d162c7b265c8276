/*
 * Adapts a list of colour strings for a RecyclerView, with one square View per colour and a
 * GradientDrawable as its background. The adapter keeps the selected position. setSelected moves
 * it and has both the old and the new item rebound, so only the new item is drawn round with a
 * ring.
 */
package com.talrerel.fotos.viewport;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Colour swatches ("#rrggbb"). The selected swatch, the first one at the start, is drawn round with
 * a white ring; the others are squares.
 */
public class AdapterColorHorizontal extends RecyclerView.Adapter<AdapterColorHorizontal.MyViewHolder> {

    private final ArrayList<String> mDataset;
    /**
     * A position, not a colour; it is not adjusted when the list changes.
     */
    private int selected = 0;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View v) {
            super(v);
        }
    }

    public AdapterColorHorizontal(ArrayList<String> myDataset) {
        mDataset = myDataset;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int newPosition, int oldPosition) {
        selected = newPosition;
        // Both items are rebound: the old one loses the ring and the new one gains it. When the
        // two positions are equal, one item is simply redrawn twice.
        notifyItemChanged(oldPosition);
        notifyItemChanged(newPosition);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(parent.getContext());
        // A 32 dp side: at a density of 3.0 the swatch is 96 px, with margins of 16 px (96 / 6).
        int lado = (int) (32 * parent.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(lado, lado);
        params.setMargins(lado / 6, lado / 6, lado / 6, lado / 6);
        swatch.setLayoutParams(params);
        return new MyViewHolder(swatch);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // A new drawable on each bind, so a reused holder never keeps the previous item's shape or
        // stroke.
        GradientDrawable drawable = new GradientDrawable();
        // Color.parseColor throws IllegalArgumentException for a string it can't parse.
        drawable.setColor(Color.parseColor(mDataset.get(position)));
        if (position == selected) {
            drawable.setShape(GradientDrawable.OVAL);
            // The ring is an eighth of the side, so a 96 px swatch gets a 12 px white ring.
            drawable.setStroke(holder.itemView.getLayoutParams().width / 8, Color.WHITE);
        } else {
            drawable.setStroke(1, Color.GRAY);
        }
        holder.itemView.setBackground(drawable);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
