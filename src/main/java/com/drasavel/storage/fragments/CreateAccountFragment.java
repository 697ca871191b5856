/*
 * Sign-up screen. getInstance stores a Location in the arguments, onCreate reads it back, and
 * onCreateView wires up the form. Tapping create account runs canRegister, then sends the email,
 * password and a unit object to ApiService.register. On success, the returned user, its auth token
 * and the chosen location are saved through prefsHelper before the user's units are fetched. On
 * failure, the error list is shown, with an extra button that opens a link when the server sends
 * one with a label.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.TextLayoutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountFragment extends BaseFragment {

    public static final String TAG = "CreateAccountFragment";

    public static final String EXTRA_LOCATION = "location";

    private TextInputLayout mEmail;
    private TextInputLayout mPassword;
    private TextInputLayout mUnit;
    private TextInputLayout mAccessCode;

    private Location location;

    public static CreateAccountFragment getInstance(Location location) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOCATION, location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location is used only after a successful registration, when it is saved as the
        // current location.
        location = getArguments().getParcelable(EXTRA_LOCATION);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activityCallback is set in onAttach, which the framework runs before onCreateView.
        activityCallback.setActionBarTitle(R.string.sign_up, true);
        final View view = inflater.inflate(R.layout.create_account_fragment, container, false);
        mEmail = view.findViewById(R.id.email);
        mPassword = view.findViewById(R.id.password);
        mUnit = view.findViewById(R.id.unit);
        mAccessCode = view.findViewById(R.id.access_code);
        view.findViewById(R.id.create_account).setOnClickListener(v -> {
            // canRegister shows its own alert for the first empty field, so a false result needs
            // no further handling here.
            if (canRegister()) {
                final ProgressDialog hud = new ProgressDialog(getActivity());
                hud.setMessage(getString(R.string.logging_in));
                hud.show();
                String email = mEmail.getEditText().getText().toString();
                String password = mPassword.getEditText().getText().toString();
                // The unit name and access code are nested under the keys name and access_code.
                JSONObject unitObject = new JSONObject();
                try {
                    unitObject.put("name", mUnit.getEditText().getText().toString());
                    unitObject.put("access_code", mAccessCode.getEditText().getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiService.register(email, password, unitObject, (user, errors, url, urlLabel, error) -> {
                    hud.dismiss();
                    if (user != null) {
                        prefsHelper.setUser(user);
                        prefsHelper.setAuthToken(user.authToken);
                        prefsHelper.setLocation(location);
                        fragmentLogicHelper.getUserUnits(getActivity(), hud);
                    } else {
                        String errorMessage = "";
                        // Errors are joined one per line. For example, A and B become A, a
                        // newline, then B, and an empty list leaves an empty message.
                        for (int i = 0; i < errors.size(); i++) {
                            String errorText = errors.get(i);
                            if (errorMessage.length() == 0) {
                                errorMessage = errorText;
                            } else {
                                errorMessage = String.format("%s\n%s", errorMessage, errorText);
                            }
                        }
                        // Without a URL, the message is shown plainly, even when it is empty.
                        if (url == null) {
                            showAlertDialog(errorMessage);
                        } else if (urlLabel != null) {
                            // A URL with a label gets a second button that opens the URL with
                            // ACTION_VIEW in a new task.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(errorMessage);
                            builder.setNegativeButton(R.string.dismiss, null);
                            builder.setPositiveButton(urlLabel, (dialog, which) -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            });
                            builder.show();
                        } else if (errorMessage != null && errorMessage.length() > 0) {
                            // This branch is reached when a URL comes with no label, and nothing
                            // is shown when the joined message is empty.
                            showAlertDialog(errorMessage);
                        }
                    }
                });
            }
        });
        return view;
    }

    public boolean canRegister() {
        // Fields are checked in form order and only the first empty one is reported.
        // TextUtils.isEmpty treats null and empty text alike, so input made only of spaces passes.
        if (TextUtils.isEmpty(TextLayoutUtils.getText(mEmail))) {
            showAlertDialog("Email is required.");
            return false;
        }
        if (TextUtils.isEmpty(TextLayoutUtils.getText(mPassword))) {
            showAlertDialog("Password is required.");
            return false;
        }
        if (TextUtils.isEmpty(TextLayoutUtils.getText(mUnit))) {
            showAlertDialog("Unit # is required.");
            return false;
        }
        if (TextUtils.isEmpty(TextLayoutUtils.getText(mAccessCode))) {
            showAlertDialog("Access/Gate Code is required.");
            return false;
        }
        return true;
    }
}
