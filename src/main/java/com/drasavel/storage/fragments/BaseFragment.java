/*
 * Base for the app's fragments. onCreate builds one PrefsHelper from the application and hands it
 * to the storage, location, gate and logic helpers, so all of them read and write the same
 * preferences. onAttach keeps the hosting activity as ActivityCallbacks when it implements that
 * interface. The remaining methods are UI helpers that build alert, confirm and progress dialogs
 * on the current activity. Subclasses that override onCreate must call super first, because the
 * helper fields stay null until it runs.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.R;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;

public abstract class BaseFragment extends Fragment {

    /**
     * These are public so code outside the fragment can reach the same helper instances. Each
     * fragment builds its own set in onCreate, so they are not shared between fragments.
     */
    public PrefsHelper prefsHelper;
    public StorageManager storageManager;
    public LocationManager locationManager;
    public GateManager gateManager;
    public FragmentLogicHelper fragmentLogicHelper;
    protected ActivityCallbacks activityCallback;
    /**
     * The one progress dialog tracked by showHud and hideHud. It is null until showHud runs and
     * again after hideHud.
     */
    private ProgressDialog hud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be non-null here, which holds during onCreate of an attached fragment.
        // The application, rather than the activity, backs the preferences.
        prefsHelper = new PrefsHelper(getActivity().getApplication());
        storageManager = new StorageManager(prefsHelper);
        locationManager = new LocationManager(prefsHelper);
        // GateManager takes the LocationManager built on the line above, so this order matters.
        gateManager = new GateManager(locationManager, prefsHelper);
        fragmentLogicHelper = new FragmentLogicHelper(prefsHelper);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The field stays null when the host does not implement ActivityCallbacks. Subclasses that
        // call it assume a host that does.
        if (context instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks) context;
        }
    }

    /**
     * This is the older Activity overload. Both overloads assign the same field, so whichever one
     * the framework calls gives the same result.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks) activity;
        }
    }

    public void hideSoftKeyboard() {
        View currentFocusedView = getActivity().getCurrentFocus();
        // Only a focused view has a window token to hide the keyboard from
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * This is the shortest form: it titles the dialog with the app name and passes on to the
     * overloads below.
     */
    public void showConfirmDialog(String message, String positiveButtonText, DialogInterface.OnClickListener onPositiveClickListener) {
        showConfirmDialog(getString(R.string.app_name), message, positiveButtonText, onPositiveClickListener);
    }

    public void showConfirmDialog(String title, String message, String positiveButtonText, DialogInterface.OnClickListener onPositiveClickListener) {
        // The negative button reads Dismiss and has a null listener, so tapping it only closes the
        // dialog.
        showConfirmDialog(title, message, positiveButtonText, "Dismiss", onPositiveClickListener, null);
    }

    public void showConfirmDialog(String title, String message, String positiveButtonText, String negativeButtonText,
                                  DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeButtonText, onNegativeClickListener);
        builder.setPositiveButton(positiveButtonText, onPositiveClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAlertDialog(String message) {
        // Shows a single Dismiss button with no listener, titled with the app name.
        showAlertDialog(getString(R.string.app_name), message, "Dismiss", null);
    }

    public void showAlertDialog(String title, String message, String positiveButtonText,
                                DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, onPositiveClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showHud(String message) {
        hud = new ProgressDialog(getActivity());
        // A null message falls back to the localized loading string.
        if (message != null) {
            hud.setMessage(message);
        } else {
            hud.setMessage(getString(R.string.loading));
        }
        hud.show();
    }

    public void hideHud() {
        if (hud != null) {
            hud.dismiss();
            // Clearing the reference makes a repeated hideHud call do nothing.
            hud = null;
        }
    }
}
