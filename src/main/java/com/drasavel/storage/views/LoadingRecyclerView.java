/*
 * A FrameLayout that builds three children in code: a vertical RecyclerView filling the frame, a
 * centred ProgressBar, and a centred empty-state text that starts hidden. The spinner shows from
 * construction until onComplete runs, either directly or through setAdapter. After that, the
 * success flag and the adapter's row count decide whether the empty text shows.
 */
package com.drasavel.storage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;

/**
 * A vertical list that shows a spinner until its adapter is set or loading completes, and an
 * empty text when loading failed or the adapter has no rows.
 */
public class LoadingRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final ProgressBar progressBar;
    private final TextView emptyView;

    public LoadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list is added first, so the spinner and the empty text added after it are drawn
        // above it.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // As a CustomTextView, the empty text gets the app font; null attrs means no layout
        // attributes.
        emptyView = new CustomTextView(context, null);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.list_empty);
        emptyView.setVisibility(GONE);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        // Setting an adapter counts as a successful load, so the empty text shows at once if the
        // adapter has no rows yet. Call onComplete again once its data arrives.
        onComplete(true);
    }

    /**
     * Nothing here shows the spinner again once it is hidden.
     */
    public void onComplete(boolean success) {
        progressBar.setVisibility(GONE);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Example: success with a 3-row adapter hides the text, while a failure shows it even when
        // rows exist.
        boolean empty = !success || adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }

    /**
     * Only replaces the default list_empty text; visibility stays as onComplete set it.
     */
    public void setEmptyText(int resId) {
        emptyView.setText(resId);
    }
}
