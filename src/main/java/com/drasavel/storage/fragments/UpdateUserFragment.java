/*
 * Shows the stored user's account details in the registration layout, lets the user edit address
 * and phones when allowed, and sends the edits to the server. onCreateView reads the location,
 * user and current unit from prefsHelper, hides registration-only sections, enables editing only
 * when the location allows profile edits and the current unit is primary, then fills the fields
 * through setUserData. A Save click runs canUpdate, builds a request body from the fields, and on
 * success writes the edited values back into the stored user. Name and email are shown disabled
 * but are still validated and sent.
 */
package com.drasavel.storage.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.TextLayoutUtils;

import java.util.HashMap;

public class UpdateUserFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "UpdateUserFragment";

	private TextInputLayout mName;
	private TextInputLayout mStreetLayout;
	private TextInputLayout mCity;
	private TextInputLayout mState;
	private TextInputLayout mZip;
	private TextInputLayout mCellPhone;
	private TextInputLayout mHomePhone;
	private TextInputLayout mEmail;
	private TextInputLayout mCompany;
	private TextInputLayout mDriversLicense;
	private Button mSave;
	/**
	 * Filled by setUserData during onCreateView; onClick takes the unit id for the request from
	 * here rather than from the current unit.
	 */
	private ServiceData userData;

	public static UpdateUserFragment getInstance() {
		UpdateUserFragment fragment = new UpdateUserFragment();
		return fragment;
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuses the registration layout, so the password, driver's license and military sections
		// are hidden below because an account update doesn't use them.
		View view = inflater.inflate(R.layout.register_fragment, container, false);
		final Location location = prefsHelper.getLocation();
		User user = prefsHelper.getUser();
		Unit unit = prefsHelper.getCurrentUnit();

		view.findViewById(R.id.password).setVisibility(View.GONE);
		mName = (TextInputLayout) view.findViewById(R.id.name);
		mStreetLayout = (TextInputLayout) view.findViewById(R.id.street);
		mCity = (TextInputLayout) view.findViewById(R.id.city);
		mState = (TextInputLayout) view.findViewById(R.id.state);
		mZip = (TextInputLayout) view.findViewById(R.id.zip);
		mCompany = (TextInputLayout) view.findViewById(R.id.company);
		mCellPhone = (TextInputLayout) view.findViewById(R.id.cell_phone);
		// The watcher inserts formatting characters as the user types; canUpdate strips separators
		// before validating the number.
		mCellPhone.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mHomePhone = (TextInputLayout) view.findViewById(R.id.alt_phone);
		mHomePhone.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mEmail = (TextInputLayout) view.findViewById(R.id.email);
		// Email is disabled on both the EditText and its layout, so it can't be edited, yet
		// canUpdate still checks it and onClick still sends it.
		mEmail.getEditText().setEnabled(false);
		mEmail.setEnabled(false);
		mDriversLicense = (TextInputLayout) view.findViewById(R.id.drivers_license);
		mDriversLicense.setVisibility(View.GONE);

		mSave = (Button)view.findViewById(R.id.save);
		mSave.setOnClickListener(this);
		// Save stays disabled until setUserData has filled the fields and enables it at its end.
		mSave.setEnabled(false);

		mName.setEnabled(false);
		// Editing needs both the location flag and a primary unit. For example, allowEditProfile
		// true with a non-primary unit leaves every field disabled and Save hidden, and the dialog
		// below explains why.
		boolean editableData = unit.primary;
		mStreetLayout.setEnabled(location.allowEditProfile && editableData);
		mCity.setEnabled(location.allowEditProfile && editableData);
		mState.setEnabled(location.allowEditProfile && editableData);
		mZip.setEnabled(location.allowEditProfile && editableData);
		mCellPhone.setEnabled(location.allowEditProfile && editableData);
		mHomePhone.setEnabled(location.allowEditProfile && editableData);
		mSave.setVisibility(location.allowEditProfile && editableData ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.save_space).setVisibility(View.VISIBLE);
		view.findViewById(R.id.military_container).setVisibility(View.GONE);

		setUserData(user);

		// The dialog appears only when the location allows edits but the unit isn't primary; when
		// the location forbids edits, nothing is shown.
		if(location.allowEditProfile && !editableData) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_name)
					.setMessage(R.string.edit_profile_dialog)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		activityCallback.setActionBarTitle(getString(R.string.account_info), true);
	}

	private void setUserData(User user) {
		userData = user.serviceData;
		// Name is shown as "first last"; onClick splits it back with TextLayoutUtils.getFirstName
		// and getLastName.
		TextLayoutUtils.setText(mName, userData.firstName + " " + userData.lastName);
		TextLayoutUtils.setText(mStreetLayout, userData.street);
		TextLayoutUtils.setText(mCity, userData.city);
		TextLayoutUtils.setText(mState, userData.state);
		TextLayoutUtils.setText(mZip, userData.zip);
		TextLayoutUtils.setText(mCompany, userData.company);
		TextLayoutUtils.setText(mCellPhone, userData.cellPhone);
		// Home phone is set only when non-empty, so an empty value leaves the field as inflated,
		// while the other fields are set unconditionally.
		if (!TextUtils.isEmpty(userData.homePhone)) {
			TextLayoutUtils.setText(mHomePhone, userData.homePhone);
		}
		TextLayoutUtils.setText(mEmail, userData.email);

		mSave.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// On failure the errors stay on the fields and nothing is sent.
		if (!canUpdate()) {
			return;
		}

		prefsHelper.getLocation();
		final User user = prefsHelper.getUser();

		HashMap<String, Object> body = new HashMap<>();
		body.put("unit", userData.unitId);
		body.put("first_name", TextLayoutUtils.getFirstName(mName));
		body.put("last_name", TextLayoutUtils.getLastName(mName));
		body.put("email", TextLayoutUtils.getText(mEmail));
		body.put("cell_phone", TextLayoutUtils.getText(mCellPhone));
		body.put("home_phone", TextLayoutUtils.getText(mHomePhone));
		body.put("address", TextLayoutUtils.getText(mStreetLayout));
		body.put("city", TextLayoutUtils.getText(mCity));
		body.put("state", TextLayoutUtils.getText(mState));
		body.put("zip", TextLayoutUtils.getText(mZip));
		body.put("company", TextLayoutUtils.getText(mCompany));

		// The dialog is dismissed in the callback on both outcomes.
		final ProgressDialog loading = new ProgressDialog(getActivity());
		loading.setMessage("Updating data...");
		loading.show();
		ApiService.updateUserAccount(body, (success, error) -> {
			loading.dismiss();
			if (success) {
				// Values are read from the fields again at callback time rather than from the
				// body, then saved into the stored user with setUser. Email isn't written back
				// because it can't be edited here.
				user.serviceData.firstName = TextLayoutUtils.getFirstName(mName);
				user.serviceData.lastName = TextLayoutUtils.getLastName(mName);
				user.serviceData.cellPhone = TextLayoutUtils.getText(mCellPhone);
				user.serviceData.homePhone = TextLayoutUtils.getText(mHomePhone);
				user.serviceData.street = TextLayoutUtils.getText(mStreetLayout);
				user.serviceData.city = TextLayoutUtils.getText(mCity);
				user.serviceData.state = TextLayoutUtils.getText(mState);
				user.serviceData.zip = TextLayoutUtils.getText(mZip);
				user.serviceData.company = TextLayoutUtils.getText(mCompany);
				prefsHelper.setUser(user);
				Toast.makeText(getActivity(), R.string.update_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	public boolean canUpdate() {
		// Errors from an earlier attempt are cleared first. Every check then runs even after one
		// fails, so all invalid fields are flagged at once. Home phone and company are never
		// checked, so they may be empty.
		mName.setError(null);
		mStreetLayout.setError(null);
		mCity.setError(null);
		mState.setError(null);
		mZip.setError(null);
		mDriversLicense.setError(null);
		mCellPhone.setError(null);
		mEmail.setError(null);

		boolean isValid = true;

		if (TextUtils.isEmpty(TextLayoutUtils.getText(mName))) {
			mName.setError(getString(R.string.required_field));
			isValid = false;
		}

		if (TextUtils.isEmpty(TextLayoutUtils.getText(mStreetLayout))) {
			mStreetLayout.setError(getString(R.string.required_field));
			isValid = false;
		}

		if (TextUtils.isEmpty(TextLayoutUtils.getText(mCity))) {
			mCity.setError(getString(R.string.required_field));
			isValid = false;
		}

		if (TextUtils.isEmpty(TextLayoutUtils.getText(mState))) {
			mState.setError(getString(R.string.required_field));
			isValid = false;
		}

		if (TextUtils.isEmpty(TextLayoutUtils.getText(mZip))) {
			mZip.setError(getString(R.string.required_field));
			isValid = false;
		}

		String phone = TextLayoutUtils.getText(mCellPhone);
		if (TextUtils.isEmpty(phone)) {
			mCellPhone.setError(getString(R.string.required_field));
			isValid = false;
		} else {
			// Separators added by the formatting watcher, such as spaces and dashes, are removed
			// before the number is tested.
			if (!PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(phone))) {
				mCellPhone.setError(getString(R.string.validate_phone_number));
				isValid = false;
			}
		}

		String email = TextLayoutUtils.getText(mEmail);
		if (TextUtils.isEmpty(email)) {
			mEmail.setError(getString(R.string.required_field));
			isValid = false;
		} else {
			// Checks only the address format against Android's built-in email pattern.
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				mEmail.setError(getString(R.string.validate_email_address));
				isValid = false;
			}
		}

		return isValid;
	}

}
