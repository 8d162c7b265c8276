/*
 * Adapts a list of drawable resource ids for a RecyclerView. Each item is a plain ImageView
 * created in code, and it is rebound to the id at its position. The list is held as given rather
 * than copied, so later changes to it show only after the adapter's notify calls.
 */
package com.renvinia.create.cards.christmas;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Thumbnails of drawables (backgrounds or stickers) in a horizontal list, in the given order.
 */
public class AdapterFondosHorizontal extends RecyclerView.Adapter<AdapterFondosHorizontal.MyViewHolder> {

    private final ArrayList<Integer> mDataset;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imagen;

        public MyViewHolder(ImageView v) {
            super(v);
            imagen = v;
        }
    }

    public AdapterFondosHorizontal(ArrayList<Integer> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imagen = new ImageView(parent.getContext());
        // Converts 4 dp to pixels; at a density of 2.0 the margin is 8 px on each side.
        int margen = (int) (4 * parent.getResources().getDisplayMetrics().density);
        // Takes the list's full height, with the width set by the image; with setAdjustViewBounds
        // the width follows the drawable's aspect ratio.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(margen, margen, margen, margen);
        imagen.setLayoutParams(params);
        imagen.setAdjustViewBounds(true);
        return new MyViewHolder(imagen);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Holders are reused, so the image is set again on every bind.
        holder.imagen.setImageResource(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
