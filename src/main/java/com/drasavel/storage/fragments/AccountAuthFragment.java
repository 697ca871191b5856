/*
 * Shows the login screen, branded with the location's logo, gradient colours and address, and
 * enables the login button only while both fields have text. getInstance stores the location in
 * the arguments, and onCreateView reads it back, builds the view and wires the buttons. login()
 * handles the demo/live switch, asks for terms acceptance through showTermsDialog, which calls
 * login() again once accepted, and then sends the credentials to ApiService. On success the user
 * and token go into prefsHelper and fragmentLogicHelper loads the user's units. On failure the
 * user is offered showForgotPassword.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class AccountAuthFragment extends BaseFragment implements TextWatcher {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button accountButton;
    private Button loginButton;
    private TextView forgotLabel;
    private TextView versionLabel;

    private Customer customer;
    private Location location;

    /**
     * The customer is set on a field; the location travels in the arguments so it is still there
     * when the fragment is recreated. location must be non-null before onCreateView reads it.
     */
    public static AccountAuthFragment getInstance(Customer customer, Location location) {
        AccountAuthFragment fragment = new AccountAuthFragment();
        fragment.customer = customer;
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_auth, container, false);
        location = getArguments().getParcelable("location");

        activityCallback.setActionBarTitle(null, false);

        versionLabel = view.findViewById(R.id.version);

        emailEditText = view.findViewById(R.id.email);
        emailEditText.addTextChangedListener(this);

        passwordEditText = view.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(this);

        accountButton = view.findViewById(R.id.create_button);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateAccount();
            }
        });

        loginButton = view.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        forgotLabel = view.findViewById(R.id.forgot);
        forgotLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPassword();
            }
        });

        ImageView logo = view.findViewById(R.id.logo);
        // The logo is loaded into the ImageView asynchronously, so the rest of the view is built
        // without waiting for it.
        Picasso.with(getActivity()).load(location.logo).into(logo);

        // Color.parseColor throws IllegalArgumentException for an unrecognised string, so both
        // location colours must be in a form it accepts, such as "#RRGGBB".
        int topColor = Color.parseColor(location.startColor);
        int bottomColor = Color.parseColor(location.endColor);
        //orientation, colors
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,new int[] {topColor,bottomColor});
        // TOP_BOTTOM puts startColor at the top edge and fades to endColor at the bottom, covering
        // the whole fragment background.
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackground(gd);

        TextView address = view.findViewById(R.id.address);
        // The street address goes on the first line and "city, state zip" on the second.
        address.setText(
                String.format("%s\n%s, %s %s", location.address, location.city, location.state, location.zip));

        // The version label is read from BuildConfig, not from the package info.
        String version = String.format("%s(%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        versionLabel.setText(version);

        return view;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The fragment listens on both fields, so any keystroke in either one re-evaluates the
        // button. Until the first edit, the button keeps whatever state the layout gives it.
        checkEnableLogin();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void checkEnableLogin() {
        // TextUtils.isEmpty only checks length, so a field holding just spaces still counts as
        // filled and enables the button.
        loginButton.setEnabled(
                !TextUtils.isEmpty(emailEditText.getText()) && !TextUtils.isEmpty(passwordEditText.getText()));
        // The cast requires the login button's background to be a GradientDrawable, such as a
        // shape drawable. Any other background type throws ClassCastException here.
        GradientDrawable gradientDrawable = (GradientDrawable) loginButton.getBackground();
        if (loginButton.isEnabled()) {
            // Button is Enabled
            gradientDrawable.setColor(getActivity().getResources().getColor(R.color.orange));
        } else {
            // Button is Disabled
            gradientDrawable.setColor(getActivity().getResources().getColor(R.color.dark_blue));
        }
    }

    /**
     * Accept records acceptance and re-runs login(), which now gets past the terms check and sends
     * the request. View Terms opens the agreement in an external viewer without accepting. Dismiss
     * only closes the dialog, so the next login attempt asks again.
     */
    private void showTermsDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("You must accept the terms and conditions before logging in.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Acceptance must be saved before login() runs, otherwise login() would see terms
                // still unaccepted and open this dialog again.
                prefsHelper.setTermsAccepted();
                login();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "View Terms", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent openPolicyPdf = new Intent(Intent.ACTION_VIEW, Uri.parse("https://storage.example/terms/agreement.pdf"));
                openPolicyPdf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openPolicyPdf);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss
            }
        });

        alertDialog.show();
    }

    /**
     * The checks run in a fixed order: empty email, empty password, then the demo/live switch,
     * then terms, and only then the network call. Because of this order, the mode switch works
     * without accepting the terms and never sends a login request.
     */
    private void login() {

        // Verify email address is valid
        String email = emailEditText.getText().toString();
        if (email.length() == 0) {
            showAlertDialog("E-mail is empty.");
            return;
        }

        // Verify password is valid
        String password = passwordEditText.getText().toString();
        if (password.length() == 0) {
            showAlertDialog("Password is empty.");
            return;
        }

        //Toggle demo/live
        if (email.equals("demo") && password.equals("drasavel")) {
            prefsHelper.setDemoMode(true);
            showAlertDialog("You are now using demo mode");
            return;
        }
        if (email.equals("live") && password.equals("drasavel")) {
            prefsHelper.setDemoMode(false);
            showAlertDialog("You are now using live mode");
            return;
        }

        // Until terms are accepted, every login attempt stops here and the credentials stay in the
        // fields for the retry from the Accept button.
        if(!prefsHelper.termsAccepted()) {
            showTermsDialog();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.show();

        ApiService.login(email, password, (user, error) -> {
            // The progress dialog is dismissed before either branch runs, so it never stays up
            // after the response arrives.
            progressDialog.dismiss();
            if (user != null) {
                // The user object and its auth token are stored separately, and both must be saved
                // before the unit lookup that follows.
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                fragmentLogicHelper.getUserUnits(getActivity(), progressDialog);
            } else {
                // Fail
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.invaild_email_password)
                        .setNegativeButton(R.string.dismiss, null)
                        .setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showForgotPassword();
                            }
                        }).show();
            }
        });
    }

    /**
     * The snackbar appears whenever the callback fires; it reports a failure only when the request
     * itself failed.
     */
    final void showForgotPassword() {
        // The reset dialog builds its own EditText, and whatever is typed is sent as is when Send
        // is pressed.
        final EditText edittext = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.enter_email_reset)
                .setView(edittext)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = edittext.getText().toString();
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        ApiService.forgotPassword(email, (success, error) -> Snackbar.make(getView(), error == null ? R.string.reset_password_success : R.string.reset_password_failed, Snackbar.LENGTH_LONG).show());
                    }
                })
                .show();
    }


    // Go to the CreateAccountFragment.
    private void showCreateAccount() {
        // The location passed on is the one onCreateView read from the arguments, and onCreateView
        // always runs before this button can be clicked.
        activityCallback.setFragment(
                CreateAccountFragment.getInstance(location), true, CreateAccountFragment.class.getSimpleName());
    }
}
