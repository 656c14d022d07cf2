/*
 * Feeds a RecyclerView with rows built from a list of TransExItem, each showing a row number,
 * date, destination and distance. onCreateViewHolder inflates row_item and caches its four
 * TextViews in ExampleViewHolder. onBindViewHolder fills those views for the given position from
 * the stored list.
 */
package com.dornetia.repdoctorvisits2.Help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;

public class ExampleAdapter extends RecyclerView.Adapter<ExampleAdapter.ExampleViewHolder> {
    private ArrayList<TransExItem> mExampleList;

    static class ExampleViewHolder extends RecyclerView.ViewHolder {
        TextView txtDate;
        TextView txtDestination;
        TextView txtDistance;
        TextView txtRowId;


        ExampleViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDate = (TextView) itemView.findViewById(R.id.dateTxt);
            txtDestination = (TextView) itemView.findViewById(R.id.destTxt);
            txtDistance = (TextView) itemView.findViewById(R.id.distanceTxt);
            txtRowId = (TextView) itemView.findViewById(R.id.rowId);
        }
    }

    public ExampleAdapter(ArrayList<TransExItem> exampleList) {
        // Stores the given list reference rather than a copy, so binding and getItemCount read
        // whatever the caller's list holds at that time.
        mExampleList = exampleList;
    }

    @NonNull
    @Override
    public ExampleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        ExampleViewHolder evh = new ExampleViewHolder(v);
        return evh;
    }

    @Override
    public void onBindViewHolder(@NonNull ExampleViewHolder holder, int position) {
        TransExItem currentItem = mExampleList.get(position);
        // Rows are numbered from 1: position 0 shows ".1" and position 4 shows ".5".
        int intRow = position + 1;
        holder.txtRowId.setText(String.format(".%s", intRow));
        holder.txtDate.setText(currentItem.getmDate());
        holder.txtDestination.setText(currentItem.getmDestination());
        // The distance is shown with a unit suffix; a distance of 12 shows as "12 km".
        holder.txtDistance.setText(String.format("%s km",currentItem.getmDistance()));
    }

    @Override
    public int getItemCount() {
        return mExampleList.size();
    }


}
