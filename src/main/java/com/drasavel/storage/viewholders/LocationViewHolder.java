package com.drasavel.storage.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;

/**
 * Holds a location_item row: a title and a photo. Used for both location and state rows.
 */
public class LocationViewHolder extends RecyclerView.ViewHolder {
    public final TextView mTitle;
    public final ImageView mPhoto;

    public LocationViewHolder(View view) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mPhoto = view.findViewById(R.id.photo);
    }
}
