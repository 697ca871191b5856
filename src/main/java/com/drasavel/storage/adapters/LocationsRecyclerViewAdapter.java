/*
 * Lists locations by site name, with a photo when one is available, and hands the tapped Location
 * to the listener. updateLocations swaps in a new list and redraws every row. Photos are loaded
 * with Picasso into each row's image view unless the photo value is empty or a placeholder.
 */
package com.drasavel.storage.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.viewholders.LocationViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LocationsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Location> locations;
    private OnLocationInteractionListener listener;
    private Context context;

    public LocationsRecyclerViewAdapter(ArrayList<Location> locations, Context context, OnLocationInteractionListener listener) {
        this.locations = locations;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list only show after
     * another notify call.
     */
    public void updateLocations(ArrayList<Location> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    /**
     * View Methods
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Location location = locations.get(position);
        LocationViewHolder locationHolder = (LocationViewHolder) holder;
        locationHolder.mTitle.setText(location.siteName);

        // An empty or null photo, or a value ending in "missing.png", hides the image. The else
        // branch sets VISIBLE explicitly because a recycled row may still be hidden from an
        // earlier binding.
        if (TextUtils.isEmpty(location.photo) || location.photo.endsWith("missing.png")) {
            locationHolder.mPhoto.setVisibility(View.GONE);
        } else {
            locationHolder.mPhoto.setVisibility(View.VISIBLE);
            Picasso.with(context).load(location.photo).into(locationHolder.mPhoto);
        }

        // The listener is set on every bind so a recycled row reports the location it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationSelected(location);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list, whether set by the constructor or by updateLocations.
        return locations.size();
    }

    public interface OnLocationInteractionListener {
        void onLocationSelected(Location location);
    }
}
