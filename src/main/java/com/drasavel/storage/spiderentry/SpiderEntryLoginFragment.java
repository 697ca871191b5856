package com.drasavel.storage.spiderentry;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.R;

/**
 * Start screen of the SpiderEntry build. Only StartupActivity's setupSpiderEntryApp shows it, and
 * nothing calls that, so it only shows the app's name.
 */
public class SpiderEntryLoginFragment extends Fragment {

    public SpiderEntryLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.app_name);
        return view;
    }
}
