/*
 * Holds the views of one list row: title, subtitle and top detail texts, an auto-resizing bottom
 * detail, a checkmark image and a background layout. It only looks the views up in its
 * constructor; the text and image fields are public and non-final, and no code here fills them.
 */
package com.drasavel.storage.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.views.AutoResizeTextView;
import com.drasavel.storage.views.CustomTextView;

public class HomeViewHolder extends RecyclerView.ViewHolder {


    public CustomTextView titleView, subtitleView;
    public CustomTextView topDetailView;
    public ImageView checkmarkView;
    public AutoResizeTextView bottomDetailView;
    public final View mView;
    private final ConstraintLayout constraintLayout;
    private Context context;


    public HomeViewHolder(View view, Context context) {
        super(view);
        mView = view;
        this.context = context;
        titleView = view.findViewById(R.id.title_label);
        subtitleView = view.findViewById(R.id.subtitle);
        topDetailView = view.findViewById(R.id.top_detail);
        // The layout's bottom_detail view must be an AutoResizeTextView, since the lookup result
        // is assigned to that type.
        bottomDetailView = view.findViewById(R.id.bottom_detail);
        checkmarkView = view.findViewById(R.id.checkmark);
        constraintLayout = view.findViewById(R.id.background);

    }


}
