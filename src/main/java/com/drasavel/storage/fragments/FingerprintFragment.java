package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.R;
import com.drasavel.storage.utils.PrefsHelper;

/**
 * One-time offer to unlock with a fingerprint. It is pushed on the back stack over the screen
 * that offers it, asks yes or no, stores the answer as the profile's fingerprint switch does, and
 * pops itself.
 */
public class FingerprintFragment extends BaseFragment {

    public static FingerprintFragment getInstance() {
        return new FingerprintFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marked as seen once shown, whatever the answer.
        prefsHelper.setSeenFingerPrintDialog();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.fingerprint_offer)
                .setCancelable(false)
                .setNegativeButton(R.string.fingerprint_no, (dialog, which) -> answer(false))
                .setPositiveButton(R.string.fingerprint_yes, (dialog, which) -> answer(true))
                .show();
        return new View(getActivity());
    }

    private void answer(boolean enabled) {
        prefsHelper.setBoolean(PrefsHelper.FINGERPRINT_ENABLED, enabled);
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
