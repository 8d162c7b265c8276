/*
 * Supplies a RecyclerView with one card per Typeface, each showing the sample "Aa" in that font so
 * fonts can be compared side by side. Rows are inflated from row_fuentes and bound by list
 * position. New fonts enter at the front through addFuente.
 */
package com.talrerel.fotos.viewport;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AdapterTextoHorizontal extends RecyclerView.Adapter<AdapterTextoHorizontal.MyViewHolder> {

    /**
     * Held by reference, so changes made straight on the caller's list skip the insert
     * notification that addFuente sends.
     */
    private ArrayList<Typeface> mDataset;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public CardView cv;

        public AppCompatTextView tv;

        public MyViewHolder(View v){

            super(v);

            cv = v.findViewById(R.id.cardView);

            tv = v.findViewById(R.id.textView);
        }
    }

    public AdapterTextoHorizontal(ArrayList<Typeface> myDataset){

        mDataset = myDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fuentes,parent,false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv.setTextColor(Color.parseColor("#000000"));

        holder.tv.setText("Aa");

        holder.tv.setTextSize(3.0f);

        holder.tv.setGravity(Gravity.CENTER);

        holder.tv.setTypeface(mDataset.get(position));

        // Uniform autosizing scales "Aa" between 1 and 50 dp in 1 dp steps to fit the view, taking
        // over from the fixed size set above.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.tv, 1, 50, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Adds the font to the list and shows it; index 0 puts the newest font at the front of the row.
     */
    public void addFuente(Typeface fuente) {
        mDataset.add(0, fuente);
        // Must come after the list insert: it tells RecyclerView that position 0 is new and that
        // every earlier row moved down by one.
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }
}
