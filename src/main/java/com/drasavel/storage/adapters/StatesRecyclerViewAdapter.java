/*
 * Turns a list of state names into rows inflated from location_item, using LocationViewHolder with
 * its photo hidden, and reports a tapped row's name to the listener. The list given to the
 * constructor is kept as is, not copied, so its size and order at bind time decide which rows
 * show.
 */
package com.drasavel.storage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.viewholders.LocationViewHolder;

import java.util.ArrayList;

/**
 * Lists the states that have locations, in location_item rows without a photo.
 */
public class StatesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<String> states;
    private OnStateInteractionListener listener;
    private Context context;

    public StatesRecyclerViewAdapter(OnStateInteractionListener listener, ArrayList<String> states, Context context) {
        this.listener = listener;
        this.states = states;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.location_item, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The click listener captures this value, so a tap reports the name this row was bound
        // with.
        final String state = states.get(position);
        LocationViewHolder stateHolder = (LocationViewHolder) holder;
        stateHolder.mTitle.setText(state);
        // Hidden on every bind because this row layout also holds a photo view.
        stateHolder.mPhoto.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStateInteraction(state);
            }
        });
    }

    @Override
    public int getItemCount() {
        return states.size();
    }

    public interface OnStateInteractionListener {
        void onStateInteraction(String state);
    }
}
