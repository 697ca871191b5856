package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.views.LoadingRecyclerView;

/**
 * Base of the list screens: an optional header over a list that shows a spinner until the
 * subclass sets its adapter or reports the load with onComplete.
 */
public abstract class ListFragment extends BaseFragment {

    protected LoadingRecyclerView mRecyclerView;
    private TextView mHeaderTitle;
    private TextView mHeaderSubtitle;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        activityCallback.setActionBarTitle(getTitle(), true);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mHeaderTitle = view.findViewById(R.id.header_title);
        mHeaderSubtitle = view.findViewById(R.id.header_subtitle);
        // Arguments are read here, after the subclass's onCreate has set up what they need.
        setupArgs();
        setupViews(view);
        return view;
    }

    /**
     * Shows the header above the list. An empty subtitle stays hidden.
     */
    protected void setHeaderData(String title, String subtitle) {
        mHeaderTitle.setText(title);
        mHeaderTitle.setVisibility(View.VISIBLE);
        mHeaderSubtitle.setText(subtitle);
        mHeaderSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    protected int getLayoutRes() {
        return R.layout.list_fragment;
    }

    protected abstract void setupArgs();

    protected abstract void setupViews(View view);

    protected abstract int getTitle();
}
