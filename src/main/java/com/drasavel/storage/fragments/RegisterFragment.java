/*
 * Collects a visitor's contact, address, login and license details for a move-in, checks them, and
 * copies them into the RegistrationInfo it was created with. The layout's button runs onClick,
 * which validates with canRegister before anything is copied. At an e-sign location the next step
 * goes through licenseManager. A captured license photo comes back through onActivityResult and
 * then openCreditCardFragment, which pushes RentUnitFragment. Elsewhere the next step is
 * TermsFragment. Each next screen goes on the back stack under TAG and is built from mInfo.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.drasavel.storage.R;
import com.drasavel.storage.license.LicenseManager;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.utils.TextLayoutUtils;

/**
 * Sign-up step of a move-in for a visitor without an account. It takes the details that the
 * move-in sends on the registration layout, then goes on as UnitDetailFragment does for a
 * signed-in user: license capture at an e-sign location, otherwise the terms.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener, LicenseManager.LicenseManagerCallback {
    /**
     * The back-stack name for every screen this step pushes.
     */
    private static final String TAG = "RegisterFragment";

    /**
     * Read from the arguments in onCreate and filled from the form on each Next tap that passes
     * the checks.
     */
    private RegistrationInfo mInfo;
    private TextInputLayout mName;
    private TextInputLayout mStreetLayout;
    private TextInputLayout mCity;
    private TextInputLayout mState;
    private TextInputLayout mZip;
    private TextInputLayout mCompany;
    private TextInputLayout mCellPhone;
    private TextInputLayout mHomePhone;
    private TextInputLayout mEmail;
    private TextInputLayout mPassword;
    private TextInputLayout mDriversLicense;
    /**
     * Created once in onCreate, so every Next tap and the later camera result go through the same
     * manager.
     */
    LicenseManager licenseManager;

    /**
     * Stores info under "registration_info", the key that onCreate reads back.
     */
    public static RegisterFragment getInstance(RegistrationInfo info) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putParcelable("registration_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = getArguments().getParcelable("registration_info");
        licenseManager = new LicenseManager();
        // Retained so licenseManager keeps the photo path while the camera is in front.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment, container, false);
        activityCallback.setActionBarTitle(R.string.sign_up, true);

        mName = view.findViewById(R.id.name);
        mStreetLayout = view.findViewById(R.id.street);
        mCity = view.findViewById(R.id.city);
        mState = view.findViewById(R.id.state);
        mZip = view.findViewById(R.id.zip);
        mCompany = view.findViewById(R.id.company);
        mCellPhone = view.findViewById(R.id.cell_phone);
        // Formats the number as it is typed. canRegister strips those separators again before
        // checking it.
        mCellPhone.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mHomePhone = view.findViewById(R.id.alt_phone);
        mHomePhone.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mEmail = view.findViewById(R.id.email);
        mPassword = view.findViewById(R.id.password);
        mDriversLicense = view.findViewById(R.id.drivers_license);
        // The move-in sends no military details from this step.
        view.findViewById(R.id.military_container).setVisibility(View.GONE);

        // The layout's save button serves as Next. This fragment is its only click target, so
        // onClick needs no view id check.
        Button next = view.findViewById(R.id.save);
        next.setText(R.string.register_next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(this);

        // Coming back to this step shows what was entered before.
        if (mInfo.email != null) {
            // The name field shows first and last name joined by one space. onClick splits it
            // again with getFirstName and getLastName.
            TextLayoutUtils.setText(mName, mInfo.firstName + " " + mInfo.lastName);
            TextLayoutUtils.setText(mStreetLayout, mInfo.street);
            TextLayoutUtils.setText(mCity, mInfo.city);
            TextLayoutUtils.setText(mState, mInfo.state);
            TextLayoutUtils.setText(mZip, mInfo.zip);
            TextLayoutUtils.setText(mCompany, mInfo.company);
            TextLayoutUtils.setText(mCellPhone, mInfo.cellPhone);
            TextLayoutUtils.setText(mHomePhone, mInfo.altPhone);
            TextLayoutUtils.setText(mEmail, mInfo.email);
            TextLayoutUtils.setText(mPassword, mInfo.password);
            TextLayoutUtils.setText(mDriversLicense, mInfo.driversLicense);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Nothing is copied into mInfo until every check passes, so a failed tap keeps the values
        // from an earlier pass.
        if (!canRegister()) {
            return;
        }
        mInfo.firstName = TextLayoutUtils.getFirstName(mName);
        mInfo.lastName = TextLayoutUtils.getLastName(mName);
        mInfo.street = TextLayoutUtils.getText(mStreetLayout);
        mInfo.city = TextLayoutUtils.getText(mCity);
        mInfo.state = TextLayoutUtils.getText(mState);
        mInfo.zip = TextLayoutUtils.getText(mZip);
        mInfo.company = TextLayoutUtils.getText(mCompany);
        mInfo.cellPhone = TextLayoutUtils.getText(mCellPhone);
        mInfo.altPhone = TextLayoutUtils.getText(mHomePhone);
        mInfo.email = TextLayoutUtils.getText(mEmail);
        mInfo.password = TextLayoutUtils.getText(mPassword);
        mInfo.driversLicense = TextLayoutUtils.getText(mDriversLicense);

        // The same next steps as UnitDetailFragment.moveToNextFragment for a signed-in user.
        if (mInfo.location.hasEsign) {
            // This fragment is passed as the callback, so a finished license step arrives at
            // openCreditCardFragment.
            licenseManager.attemptGetLicense(this);
        } else {
            activityCallback.setFragment(TermsFragment.getInstance(mInfo), true, TAG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the license camera's request code is handled. A cancelled capture does nothing and
        // leaves the user on this step.
        if (requestCode == LicenseManager.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                licenseManager.onPictureTaken(getActivity(), this);
            }
        }
    }

    @Override
    public void openCreditCardFragment(String licensePhotoUri) {
        // Saves the photo location from the license step before the payment screen is built from
        // mInfo.
        mInfo.licensePhotoUri = licensePhotoUri;
        activityCallback.setFragment(RentUnitFragment.getInstance(mInfo), true, TAG);
    }

    /**
     * Checks every field, as UpdateUserFragment does, so all bad fields show a message at once.
     * Home phone and company are optional.
     */
    private boolean canRegister() {
        boolean isValid = true;
        TextInputLayout[] required = {mName, mStreetLayout, mCity, mState, mZip, mCellPhone, mEmail,
                mPassword, mDriversLicense};
        for (TextInputLayout layout : required) {
            // Each error is cleared before the check, so a field fixed since the last tap loses
            // its old message.
            layout.setError(null);
            if (TextUtils.isEmpty(TextLayoutUtils.getText(layout))) {
                layout.setError(getString(R.string.required_field));
                isValid = false;
            }
        }

        // Checked only when filled, so an empty phone shows only the required message. The
        // formatter's separators are removed first, so "(555) 123-4567" is tested as "5551234567".
        String phone = TextLayoutUtils.getText(mCellPhone);
        if (!TextUtils.isEmpty(phone) && !PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(phone))) {
            mCellPhone.setError(getString(R.string.validate_phone_number));
            isValid = false;
        }

        String email = TextLayoutUtils.getText(mEmail);
        // The pattern must match the whole text, so an address followed by extra text fails.
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.validate_email_address));
            isValid = false;
        }
        return isValid;
    }
}
