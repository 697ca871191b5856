/*
 * Shows the selected location's terms as HTML and takes a typed name as a signature; Next is
 * enabled only while the agree box is checked and the name is non-empty. Next starts
 * LicenseManager's license-photo flow, and this fragment routes the camera permission result and
 * the camera activity result back to the manager. When the manager calls openCreditCardFragment
 * with the photo URI, the signature and URI are stored on the registration info and the flow moves
 * on to RentUnitFragment.
 */
package com.drasavel.storage.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drasavel.storage.R;
import com.drasavel.storage.license.LicenseManager;
import com.drasavel.storage.models.RegistrationInfo;

/**
 * Fragment for choosing view terms.
 */
public class TermsFragment extends BaseFragment implements TextWatcher, LicenseManager.LicenseManagerCallback {

    private static final String TAG = "TermsFragment";
    private RegistrationInfo mInfo;
    private CheckBox mAgree;
    private EditText mName;
    private Button mLicense;
    /**
     * Created once in onCreate. Because the instance is retained, the same manager lasts through
     * configuration changes in the middle of the photo flow.
     */
    LicenseManager licenseManager;

    /**
     * Creates proper fragment instance.
     * @param info registration info
     * @return instance of fragment
     */
    public static TermsFragment getInstance(RegistrationInfo info) {
        TermsFragment fragment = new TermsFragment();
        Bundle b = new Bundle();
        b.putParcelable("registration_info", info);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = getArguments().getParcelable("registration_info");
        licenseManager = new LicenseManager();
        // Retaining keeps mInfo and licenseManager across rotation, so onCreate does not run again
        // and the arguments are not re-read. The views are still rebuilt in onCreateView.
        setRetainInstance(true);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.terms_fragment, container, false);
        activityCallback.setActionBarTitle(R.string.move_in, true);
        if (prefsHelper.hasServiceData()) {
            v.findViewById(R.id.next_space).setVisibility(View.VISIBLE);
        }

        WebView terms = (WebView) v.findViewById(R.id.terms);
        terms.getSettings().setJavaScriptEnabled(true);
        // The terms are inline HTML from the location in the registration info, loaded with an
        // empty base URL and history URL rather than fetched from an address.
        terms.loadDataWithBaseURL("", mInfo.location.terms, "text/html", "UTF-8", "");

        mAgree = (CheckBox) v.findViewById(R.id.agree);
        mAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkEnableNext();
            }
        });
        mName = (EditText) v.findViewById(R.id.tap_here);
        mName.addTextChangedListener(this);
        mLicense = (Button) v.findViewById(R.id.next);
        mLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenseManager.attemptGetLicense(TermsFragment.this);
            }
        });

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == LicenseManager.PERMISSION_REQUEST) {
            // The permission state is checked again instead of being read from grantResults. Once
            // granted, the license attempt starts over from the beginning.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.permissions_denied, Toast.LENGTH_SHORT).show();
            } else {
                licenseManager.attemptGetLicense(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture continues. A cancelled camera leaves the user on this screen
        // with Next still enabled.
        if (requestCode == LicenseManager.REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            licenseManager.onPictureTaken(getActivity(), this);
        }
    }

    @Override
    public void openCreditCardFragment(String uri) {
        // The signature is whatever the name field holds at the moment the photo arrives.
        mInfo.signature = mName.getText().toString();
        mInfo.licensePhotoUri = uri;
        activityCallback.setFragment(RentUnitFragment.getInstance(mInfo), true, TAG);
    }

    private void checkEnableNext() {
        // Runs on every checkbox change and every text change, so the button follows both inputs.
        // A name made only of spaces still counts as non-empty.
        mLicense.setEnabled(mAgree.isChecked() && !TextUtils.isEmpty(mName.getText()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkEnableNext();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
