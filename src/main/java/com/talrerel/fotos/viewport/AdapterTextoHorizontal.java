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

// declare the main class AdapterTextoHorizontal
public class AdapterTextoHorizontal extends RecyclerView.Adapter<AdapterTextoHorizontal.MyViewHolder> {

    // declare the array list variable
    private ArrayList<Typeface> mDataset;

    // declare the my view holder class
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        // declare the card view variable
        public CardView cv;

        // declare the text view variable
        public AppCompatTextView tv;

        // declare the my view holder constructor
        public MyViewHolder(View v){

            // call the super method
            super(v);

            // assign the card view
            cv = v.findViewById(R.id.cardView);

            // assign the app compat text view
            tv = v.findViewById(R.id.textView);
        }
    }

    // declare the adapter text horizontal constructor
    public AdapterTextoHorizontal(ArrayList<Typeface> myDataset){

        // initialize the data set
        mDataset = myDataset;
    }

    /**
     * Inflates with the parent so the row's layout params resolve against it, but passes false
     * because RecyclerView attaches the row itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // declare the main view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fuentes,parent,false);

        // declare the main my view holder
        MyViewHolder vh = new MyViewHolder(view);

        // return the main variable
        return vh;
    }

    /**
     * Holders are reused, so every bind resets color, sample text and typeface. The auto-size call
     * comes last and scales the "Aa" sample between 1 and 50 dp in 1 dp steps, overriding the
     * fixed size of 3.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // set text color
        holder.tv.setTextColor(Color.parseColor("#000000"));

        // set the text
        holder.tv.setText("Aa");

        // set the text size
        holder.tv.setTextSize(3.0f);

        // set the gravity
        holder.tv.setGravity(Gravity.CENTER);

        // assign the type face
        holder.tv.setTypeface(mDataset.get(position));

        // setup the auto size text type uniform with configuration
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.tv, 1, 50, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Adds the font to the list and shows it; index 0 puts the newest font at the front of the row.
     */
    public void addFuente(Typeface fuente) {
        mDataset.add(0, fuente);
        notifyItemInserted(0);
    }

    /**
     * The list is the caller's own reference, not a copy, so the caller must notify the adapter
     * after changing it.
     */
    @Override
    public int getItemCount() {

        // return the main value
        return mDataset.size();
    }
}
