/*
 * Shows the user's profile settings as a preference screen loaded from XML, with a logout action
 * in the options menu. Clicking the account, units or location entries opens another screen, and
 * changing the notification or fingerprint switch saves a boolean. The helpers built in
 * onCreatePreferences (PrefsHelper, StorageManager, LocationManager, GateManager) are shared by
 * every later callback, so those callbacks rely on that method having run first. Logout wipes
 * stored preferences, puts back a few values it saved beforehand, and then returns to the startup
 * activity.
 */
package com.drasavel.storage.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.utils.Constants;
import com.drasavel.storage.utils.OneSignalService;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;

public class ProfileFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final String TAG = "ProfileFragment";
    /**
     * Key in the arguments bundle under which getInstance stores the FAB flag, and from which
     * onCreate reads it back.
     */
    private static final String SHOW_FAB_EXTRA = "show_fab_extra";

    /**
     * Assigned only when the host activity implements ActivityCallbacks, yet onResume and
     * onPreferenceClick call it without a null check, so the host must implement that interface.
     */
    protected ActivityCallbacks activityCallback;
    private Preference units;
    private Preference account;
    private Preference location;
    private Preference version;
    private SwitchPreferenceCompat notifications;
    private SwitchPreferenceCompat fingerprint;

    private boolean showFab = false;
    public LocationManager locationManager;
    public GateManager gateManager;
    public PrefsHelper prefsHelper;
    public StorageManager storageManager = null;

    public ProfileFragment() {
    }

    /**
     * Passes the flag through setArguments because the framework restores the arguments bundle
     * when it recreates the fragment, which a constructor parameter would not survive.
     */
    public static ProfileFragment getInstance(boolean fabVisible) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_FAB_EXTRA, fabVisible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created through
        // getInstance or this line throws.
        showFab = args.getBoolean(SHOW_FAB_EXTRA);
        setRetainInstance(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.profile_fragment, rootKey);

        if (getActivity() instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks) getActivity();
            activityCallback.setActionBarTitle(R.string.profile, true);
        }

        setHasOptionsMenu(true);

        // PrefsHelper is built first because every other helper takes it, and GateManager also
        // needs the LocationManager built just before it.
        prefsHelper = new PrefsHelper
                (getActivity().getApplication());
        storageManager = new StorageManager(prefsHelper);
        locationManager = new LocationManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);

        version = findPreference("version");
        version.setSummary(BuildConfig.VERSION_NAME);
        units = findPreference("units");
        units.setOnPreferenceClickListener(this);
        account = findPreference("account");
        // must have service data
        if (prefsHelper.hasServiceData()) {
            account.setOnPreferenceClickListener(this);
        } else {
            // remove from preference screen
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(account);
        }
        location = findPreference("location");
        location.setOnPreferenceClickListener(this);
        notifications = findPreference("notifications");
        // If the key was never saved, notifications default to on and fingerprint to off.
        notifications.setChecked(prefsHelper.getBoolean(PrefsHelper.NOTIFICATIONS_ENABLED, true));
        notifications.setOnPreferenceChangeListener(this);
        fingerprint = findPreference("fingerprint");
        fingerprint.setChecked(prefsHelper.getBoolean(PrefsHelper.FINGERPRINT_ENABLED, false));
        FingerprintManagerCompat fpManager = FingerprintManagerCompat.from(getActivity());
        // The switch stays active only when the hardware exists and at least one fingerprint is
        // enrolled; otherwise it is disabled, but it still shows the stored value.
        if (fpManager.isHardwareDetected() && fpManager.hasEnrolledFingerprints()) {
            // listen for switch changes
            fingerprint.setOnPreferenceChangeListener(this);
        } else {
            // disable the switch
            fingerprint.setEnabled(false);
            fingerprint.setSummary(getString(R.string.no_fingerprint_support));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Applies the flag from the arguments again on every resume, not just the first time.
        activityCallback.setFabVisibility(showFab);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.logout) {
            // dialog to confirm
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.log_out_message)
                    .setNegativeButton(R.string.dismiss, null)
                    .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete any local data
                            storageManager.clearAsync();
                            // remove the tag from One Signal
                            OneSignalService.removeUserTag(prefsHelper.getUser().id);
                            // The location is saved before clear() and written back afterwards, so
                            // a user who logs out keeps their last chosen location.
                            Location lastLocation = prefsHelper.getLocation();
                            prefsHelper.clear();
                            // have seen the first dialog
                            prefsHelper.setSeenFirstDialogDialog();
                            // keep terms accepted
                            prefsHelper.setTermsAccepted();
                            // keep the location
                            prefsHelper.setLocation(lastLocation);
                            // The activity can be null if the fragment was detached while the
                            // dialog was open; in that case preferences are still cleared, but
                            // gate monitoring is not stopped and no navigation happens.
                            if (getActivity() != null) {
                                // stop gate monitoring
                                gateManager.stopMonitoring(getActivity());
                                // and request new authentication
                                startActivity(new Intent(getActivity(), StartupActivity.class));
                                getActivity().finish();
                            }
                        }
                    });

            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Compares object references against the stored fields; any other preference returns
        // false, which leaves the click to the default handling.
        if (preference == account) {
            activityCallback.setFragment(new UpdateUserFragment(), true, TAG);
            return true;
        } else if (preference == units) {
            // The result comes back under Constants.SELECT_UNIT_RESULT; no onActivityResult
            // handler exists in this class.
            startActivityForResult(SelectUnitActivity.createIntent
                    (getActivity(), true), Constants.SELECT_UNIT_RESULT);
            return true;
        } else if (preference == location) {
            activityCallback.setFragment(new LocationFragment(), true, TAG);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference == notifications) {
            // A SwitchPreferenceCompat passes its new state as a Boolean, so this cast unboxes it;
            // for example, turning the switch off gives false, stores false and removes the tag.
            boolean enable = (boolean) o;
            prefsHelper.setBoolean(PrefsHelper.NOTIFICATIONS_ENABLED, enable);
            int userId = prefsHelper.getUser().id;
            if (enable) {
                OneSignalService.setUserTag(userId);
            } else {
                // remove tag
                OneSignalService.removeUserTag(userId);
            }
            // Returning true accepts the change so the switch shows the new state; returning false
            // would keep the old one.
            return true;
        } else if (preference == fingerprint) {
            boolean enable = (boolean) o;
            prefsHelper.setBoolean(PrefsHelper.FINGERPRINT_ENABLED, enable);
            // Only the flag is saved here; this class never reads it back except to set the
            // switch's state.
            return true;
        }
        return false;
    }
}
