/*
 * Login screen that brands itself from a customer or location fetched through ApiService, loads
 * that customer's locations, and signs a user in by email and password. onCreateView binds the
 * views and listeners and fetches the default customer when none was passed in. onResume either
 * re-applies the saved location's branding or hides the views and calls updateLocations; that
 * callback fills the `locations` field and shows the views again. Several click handlers and
 * checkEnableLogin read `locations`, which stays null until the callback runs. The saved customer,
 * location, user and flags live in prefsHelper, which the code-field listener also resets.
 */
package com.drasavel.storage.fragments;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.SelectLocationActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ApiUrl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered as the TextWatcher of both the email and password fields, so every edit re-checks
 * whether login is enabled.
 */
public class LoginFragment extends BaseFragment implements TextWatcher {
    private static final String TAG = "LoginFragment";
    private EditText emailField;
    private EditText passwordField;
    private Button moveInButton;
    private ImageView logoView;
    private Button loginButton;
    private TextView createAccountLabel;
    private Button locationButton;
    private TextView forgotLabel;
    /**
     * Set by getInstance or by the getCustomer callback. setupCustomer dereferences it, so it must
     * be non-null before that method runs.
     */
    private Customer customer;
    /**
     * Package-visible so that CodeEditorActionListener and LocationPrefixClickListener can read
     * and set it.
     */
    EditText codeField;
    /**
     * Null until the updateLocations callback assigns it. Null or empty makes onResume hide the
     * views and fetch again.
     */
    private ArrayList<Location> locations;
    private ConstraintLayout constraintLayout;
    private TextView versionLabel;
    private Button locationCodeButton;

    /**
     * A null customer is allowed: onCreateView then fetches the customer with
     * BuildConfig.CUSTOMER_ID.
     */
    public static LoginFragment getInstance(Customer customer) {
        LoginFragment fragment = new LoginFragment();
        fragment.customer = customer;
        return fragment;
    }

    /**
     * codeField is bound in onCreateView, so this must run once the view exists.
     */
    public void showCustomerId(String customerId) {
        codeField.setText(customerId);
        // The lookup result replaces `customer` and re-applies branding, so the field shows the id
        // while the request runs.
        getCustomer(customerId);
    }

    public void showLocationId(String locationId) {
        // The callback checks updateRequired first, then the location. The location is saved to
        // prefsHelper before setupLocation, because allowRentals inside setupLocation reads the
        // saved location, not the argument.
        ApiService.getLocation(locationId, (location, error, updateRequired) -> {
            if (updateRequired) {
                showForceUpdate();
            } else if (location != null) {
                prefsHelper.setLocation(location);
                setupLocation(location);
            } else {
                showAlertDialog("Location code is in-valid.");
            }
        });
    }

    /**
     * Thin wrapper that gives CodeEditorActionListener a package-level entry point to the location
     * lookup.
     */
    final void getLocation(String locationId) {
        showLocationId(locationId);
    }

    final void getCustomer(String customerId) {
        // After a successful fetch, a saved location's branding takes precedence over the
        // customer's. The customer's logo and colors are applied only when no location is stored.
        ApiService.getCustomer(customerId, (fetchedCustomer, error, updateRequired) -> {
            if (updateRequired) {
                showForceUpdate();
            } else if (fetchedCustomer != null) {
                prefsHelper.setCustomer(fetchedCustomer);
                customer = fetchedCustomer;

                if (prefsHelper.hasLocation()) {
                    setupLocation(prefsHelper.getLocation());
                } else {
                    setupCustomer(getView());
                }
            } else {
                showAlertDialog("Location code is in-valid.");
            }
        });
    }

    /**
     * Three chained requests: customer fetch, then location fetch, then loginUser. Each stage
     * stops with an alert if its result is null, and nothing later in the chain runs.
     */
    private void loginAsAppReview() {
        ApiService.getCustomer("1", (customer, error, updateRequired) -> {
            if (customer != null) {
                prefsHelper.setCustomer(customer);
                getAppReviewLocation();
            } else {
                showAlertDialog("Email or password is in-valid");
            }
        });
    }

    private void getAppReviewLocation() {
        ApiService.getLocation("1257", (location, error, updateRequired) -> {
            if (updateRequired) {
                showForceUpdate();
            } else if (location != null) {
                prefsHelper.setLocation(location);
                // Signs in with the fixed review account and BuildConfig.REVIEW_PASSWORD only
                // after the location has been saved, so prefsHelper already holds a location when
                // login starts.
                loginUser("appreview@storage-app.example", BuildConfig.REVIEW_PASSWORD);
            } else {
                showAlertDialog("Email or password is in-valid");
            }
        });
    }

    /**
     * The dialog has a single positive button that opens the app's store page. No dismiss path is
     * set up here.
     */
    private void showForceUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Update Required");
        builder.setMessage("There is a new update that needs to be installed before you can continue.");
        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getActivity().getPackageName();
                try {
                    // The market: scheme needs an installed store app. Without one, startActivity
                    // throws ActivityNotFoundException and the catch opens the web listing
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        builder.create().show();
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps this instance, and so `customer` and `locations`, across configuration changes
        // while the views are inflated again.
        setRetainInstance(true);

        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // attachToRoot is false, so the container attaches the returned view itself.
        final View main = inflater.inflate(R.layout.login_fragment, container, false);
        activityCallback.setActionBarTitle(null, false);
        emailField = (EditText) main.findViewById(R.id.email);
        passwordField = (EditText) main.findViewById(R.id.password);
        moveInButton = (Button) main.findViewById(R.id.price);
        loginButton = (Button) main.findViewById(R.id.login);
        logoView = (ImageView) main.findViewById(R.id.logo);
        createAccountLabel = (TextView) main.findViewById(R.id.create_account);
        locationButton = (Button) main.findViewById(R.id.location);
        forgotLabel = (TextView) main.findViewById(R.id.forgot);
        constraintLayout = (ConstraintLayout) main.findViewById(R.id.constraintLayout);
        versionLabel = (TextView) main.findViewById(R.id.version);
        codeField = (EditText) main.findViewById(R.id.code_field);
        locationCodeButton = (Button) main.findViewById(R.id.location_code_button);
        // Both listener objects get this fragment and reach codeField and prefsHelper through it.
        codeField.setOnEditorActionListener(new CodeEditorActionListener(this));
        locationCodeButton.setOnClickListener(new LocationPrefixClickListener(this));
        moveInButton.setOnClickListener(moveInClickedListener());
        createAccountLabel.setOnClickListener(createAccountClickedListener());
        locationButton.setOnClickListener(onLocationClickedListener());
        loginButton.setOnClickListener(onLoginClickListener());
        forgotLabel.setOnClickListener(onForgotClickedListener());
        emailField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);
        // Done on the password field only brings the logo back. Returning false leaves the event
        // unconsumed, so the system still applies its default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    logoView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // the following code checks to see if we should show or hide the logo registration
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass. Example: with a root height of 2000 and r.bottom at 1200,
            // keypadHeight is 800, which is above 300 (0.15 of 2000), so the logo is hidden. With
            // r.bottom at 1950, keypadHeight is 50 and the logo is shown.
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                main.getWindowVisibleDisplayFrame(r);

                int screenHeight = main.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight);

                // Until locations load, the logo is left as hideViews set it instead of flickering
                // with the keyboard.
                if (locations != null) {
                    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                        // keyboard is opened
                        logoView.setVisibility(View.GONE);
                    } else {
                        logoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // load the app's default customer when none was passed in
        if (customer == null) {
            // The fetch is asynchronous; setupCustomer runs from its callback once the customer
            // arrives.
            getCustomer(String.valueOf(BuildConfig.CUSTOMER_ID));
        } else {
            // Passes `main` because getView() still returns null while onCreateView has not
            // returned.
            setupCustomer(main);
        }

        versionLabel.setText(BuildConfig.VERSION_NAME);

        return main;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moving focus to the layout keeps either text field from taking focus and raising the
        // keyboard on resume.
        constraintLayout.requestFocus();

        // With locations loaded and a saved location, branding is re-applied, since the location
        // may have changed in SelectLocationActivity. With locations unloaded or empty, views are
        // hidden and a fetch starts. A loaded list with no saved location changes nothing.
        if (prefsHelper.hasLocation() && locations != null && !locations.isEmpty()) {
            setupLocation(prefsHelper.getLocation());
            updateViews();
        } else if (locations == null || locations.isEmpty()) {
            hideViews();
            updateLocations();
        }


        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.login_top));
            }
            // Clears the light-status-bar flag that onPause sets, so the status bar icons return
            // to the default style on the colored login background.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        emailField.clearFocus();
        passwordField.clearFocus();
        hideSoftKeyboard();

        // A saved user with a selected unit skips login: HomeActivity starts and this activity
        // finishes. This happens after the branding work above has already run.
        if (prefsHelper.hasUser() && prefsHelper.hasSelectedUnit()) {
            startActivity(HomeActivity.createIntent(getActivity(), false));
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus listeners are dropped before clearing focus, so clearFocus triggers none of them
        // while pausing.
        emailField.setOnFocusChangeListener(null);
        passwordField.setOnFocusChangeListener(null);
        emailField.clearFocus();
        passwordField.clearFocus();
        hideSoftKeyboard();

        // onPause turns the status bar white with dark icons for whatever screen follows; onResume
        // restores the login color.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23 (M), hence the separate check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Applies the customer's logo, gradient and text colors to `view`. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, and nothing here catches it.
     */
    private void setupCustomer(View view) {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        Picasso.with(getActivity()).load(customer.logo).into(logoView);

        if (customer.startColor != null && customer.endColor != null) {
            int startColor = Color.parseColor(customer.startColor);
            int endColor = Color.parseColor(customer.endColor);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view.setBackground(gd);
            window.setStatusBarColor(startColor);
            // perceived brightness of the end color, 0..1
            double brightness = (Color.red(endColor) / 255.0 * 299 + Color.green(endColor) / 255.0 * 587 + Color.blue(endColor) / 255.0 * 114) / 1000;
            int textColor = this.getActivity().getResources().getColor(R.color.black);
            if (brightness < 0.5) {
                textColor = this.getActivity().getResources().getColor(R.color.white);
            }
            createAccountLabel.setTextColor(textColor);
            versionLabel.setTextColor(textColor);
        }
    }

    /**
     * Uses getView() for the background, so this must run after onCreateView has returned. Besides
     * colors, it sets the location button's text and the move-in button's visibility.
     */
    private void setupLocation(Location location) {
        if (getActivity() == null) {
            // won't be able to load colors so just skip
            return;
        }

        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (location.logo != null && logoView != null) {
            Picasso.with(getActivity()).load(location.logo).into(logoView);
        }

        // With either color missing, only the gradient and text colors are skipped; the logo, site
        // name and move-in button still update below.
        if (location.startColor == null || location.endColor == null) {
            // no colors configured, keep the current background
        } else {
            int startColor = Color.parseColor(location.startColor);
            int endColor = Color.parseColor(location.endColor);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            getView().setBackground(gd);
            window.setStatusBarColor(startColor);

            // The default here is white text and the brightness test comes from isBrightColor,
            // unlike setupCustomer, which defaults to black and uses its own formula.
            int textColor = this.getActivity().getResources().getColor(R.color.white);
            if (isBrightColor(endColor)) {
                textColor = this.getActivity().getResources().getColor(R.color.black);
            }
            createAccountLabel.setTextColor(textColor);
            versionLabel.setTextColor(textColor);
        }

        locationButton.setText(location.siteName);
        // allowRentals reads the location saved in prefsHelper, not the `location` argument, so
        // callers save the location before calling.
        moveInButton.setVisibility(allowRentals() ? VISIBLE : GONE);
    }

    /**
     * Fully transparent (Color.TRANSPARENT, value 0) counts as bright. Alpha is otherwise ignored.
     */
    public static boolean isBrightColor(int color) {
        boolean rtnValue = false;

        if (Color.TRANSPARENT == color) {
            return true;
        }

        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

        // The weights sum to 1.0, so the result runs from 0 to 255. White gives 255 (bright). Pure
        // green gives sqrt(0.691 × 65025) ≈ 212 (bright). Pure red gives sqrt(0.241 × 65025) ≈ 125
        // (dark).
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // color is dark
        if (brightness < 200) {
            rtnValue = false;
        }
        // color is light
        else {
            rtnValue = true;
        }
        return rtnValue;
    }

    /**
     * GONE frees the views' layout space. Unlike hideViews, this leaves the logo and location
     * button untouched.
     */
    private void removeViews() {
        emailField.setVisibility(GONE);
        passwordField.setVisibility(GONE);
        moveInButton.setVisibility(GONE);
        loginButton.setVisibility(GONE);
        forgotLabel.setVisibility(GONE);
        createAccountLabel.setVisibility(GONE);
    }

    /**
     * INVISIBLE keeps each view's layout space, so the screen does not shift when showViews
     * restores them.
     */
    private void hideViews() {
        emailField.setVisibility(INVISIBLE);
        passwordField.setVisibility(INVISIBLE);
        moveInButton.setVisibility(INVISIBLE);
        loginButton.setVisibility(INVISIBLE);
        logoView.setVisibility(INVISIBLE);
        createAccountLabel.setVisibility(INVISIBLE);
        locationButton.setVisibility(INVISIBLE);
        forgotLabel.setVisibility(INVISIBLE);
    }

    /**
     * Dereferences `locations`, so it runs only after updateLocations has assigned a non-null
     * list. The location button is only ever shown here, never hidden, so with one location it
     * keeps the visibility updateLocations set.
     */
    private void showViews() {
        emailField.setVisibility(VISIBLE);
        passwordField.setVisibility(VISIBLE);
        loginButton.setVisibility(VISIBLE);
        logoView.setVisibility(VISIBLE);
        createAccountLabel.setVisibility(VISIBLE);

        if (locations.size()>1) {
            locationButton.setVisibility(VISIBLE);
        }

        forgotLabel.setVisibility(VISIBLE);

        setupMoveInButton();
    }

    private View.OnClickListener createAccountClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a saved location, the user is sent to choose one first. With more than
                // one location, an alert names the chosen site before account creation; with
                // exactly one, the fragment opens directly.
                if (!prefsHelper.hasLocation()) {
                    showSelectLocationDialog();
                    return;
                }
                if (locations.size() > 1) {
                    Location location = prefsHelper.getLocation();
                    showAlertDialog("ATTENTION", String.format("Note - you are creating an account at %s", location.siteName), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCreateAccount();
                        }
                    });
                } else {
                    showCreateAccount();
                }
            }
        };
    }

    private View.OnClickListener moveInClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and multi-location notice as account creation, but a confirm dialog
                // leads to RentActivity through showMovein.
                if (!prefsHelper.hasLocation()) {
                    showSelectLocationDialog();
                    return;
                }

                if (locations.size() > 1) {
                    Location location = prefsHelper.getLocation();
                    showConfirmDialog("ATTENTION", String.format("Note - you are viewing information for %s", location.siteName), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showMovein();
                        }
                    });
                } else {
                    showMovein();
                }
            }
        };
    }

    private View.OnClickListener onLocationClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens location selection; the new choice is applied in onResume when this
                // fragment returns to the foreground.
                showSelectLocationActivity();
            }
        };
    }

    private View.OnClickListener onForgotClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showForgotPassword();
            }
        };
    }

    private View.OnClickListener onLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed before matching, so surrounding spaces do not affect the
                // special entries or the login request.
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                // hidden shortcuts for switching environment and demo mode
                if (TextUtils.equals(email, "devmenu") && TextUtils.equals(password, "DEV_PASSWORD_PLACEHOLDER")) {
                    emailField.requestFocus();
                    // Clears both fields so the entered shortcut text does not stay on screen.
                    emailField.setText(null);
                    passwordField.setText(null);
                    showEnvironmentDialog();
                } else if (TextUtils.equals(email, "demo") && TextUtils.equals(password, "DEMO_PASSWORD_PLACEHOLDER")) {
                    emailField.requestFocus();
                    emailField.setText(null);
                    passwordField.setText(null);

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Choose Mode")
                            .setPositiveButton(R.string.dismiss, null)
                            .setItems(new String[]{"Demo", "Live"}, (dialog, which) -> {
                                // Index 0 turns demo mode on and index 1 turns it off. Any other
                                // index leaves the setting unchanged.
                                switch (which) {
                                    case 0: {
                                        prefsHelper.setDemoMode(true);
                                        break;
                                    }
                                    case 1: {
                                        prefsHelper.setDemoMode(false);
                                        break;
                                    }
                                    default: {
                                        // do nothing
                                    }
                                }
                            }).show();
                } else if (TextUtils.equals(email, "google@storage-app.example") && TextUtils.equals(password, BuildConfig.REVIEW_PASSWORD)) {
                    loginAsAppReview();
                } else {
                    // The checks run in order: location, then terms, then the loaded list. Each
                    // failure shows a dialog and returns, so the terms prompt appears only once a
                    // location is saved.
                    if (!prefsHelper.hasLocation()) {
                        showSelectLocationDialog();
                        return;
                    }

                    // The terms dialog's Accept button calls loginUser itself, so the user does
                    // not tap login again.
                    if (!prefsHelper.termsAccepted()) {
                        showTermsDialog();
                        return;
                    }

                    // A saved location is not enough: the list must also be loaded and non-empty
                    // before login proceeds.
                    if (locations == null || locations.isEmpty()) {
                        new AlertDialog.Builder(LoginFragment.this.getActivity())
                                .setTitle("Error")
                                .setMessage("Must Select a location before signing in")
                                .show();
                        return;
                    }

                    loginUser(email, password);
                }
            }
        };
    }

    /**
     * getActivity() is null once the fragment is detached, and navigation is skipped in that case.
     */
    private void showStartupActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), StartupActivity.class);
            startActivity(intent);
        }
    }

    private void showSelectLocationActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The entered email is sent as typed, even if empty. The Snackbar shows success when the
     * callback's error is null and failure otherwise, and it needs getView() to still be present.
     */
    final void showForgotPassword() {
        final EditText emailInput = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.forgot_password).setMessage(R.string.enter_email_reset)
                .setView(emailInput)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailInput.getText().toString();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("email", email);
                        ApiService.forgotPassword(email, (data, error) -> Snackbar.make(getView(), error == null ? R.string.reset_password_success : R.string.reset_password_failed, Snackbar.LENGTH_LONG).show());
                    }
                }).show();
    }

    private void showSelectLocationDialog() {
        // The dialog button reuses the location button's click listener, which opens
        // SelectLocationActivity.
        showAlertDialog(getString(R.string.app_name), "You must first select your location.", "Select Location", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                locationButton.performClick();
            }
        });
    }

    private void showMovein() {
        // The registration data carries only the saved location; RentActivity receives nothing
        // else from this screen.
        RegistrationInfo data = new RegistrationInfo();
        data.location = prefsHelper.getLocation();
        Intent intent = RentActivity.createIntent(getActivity(), data);
        startActivity(intent);
    }

    private void showCreateAccount() {
        // Opens account creation for the location saved in prefsHelper, which both callers check
        // exists.
        activityCallback.setFragment(CreateAccountFragment.getInstance(prefsHelper.getLocation()), true, "CreateAccountFragment");
    }

    private void showLocationLogin(Location location) {
        activityCallback.setFragment(LocationLoginFragment.getInstance(location), true, "LOGIN");
    }

    private void loginUser(String email, String password) {
        // The progress dialog is shown before the request and dismissed as soon as the callback
        // arrives. On success, the same dialog object goes to getUserUnits.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.show();
        ApiService.login(email, password, (user, error) -> {
            progressDialog.dismiss();
            if (user != null) {
                // User and auth token are stored before getUserUnits runs, so that step can rely
                // on them in prefsHelper.
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                fragmentLogicHelper.getUserUnits(getActivity(), progressDialog);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.invaild_email_password)
                        .setNegativeButton(R.string.dismiss, null)
                        .setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showForgotPassword();
                            }
                        })
                        .show();
            }
        });
    }

    private void updateLocations() {
        // Requests the locations of the customer id stored in prefsHelper, which getCustomer saves
        // on success.
        ApiService.getLocations(String.valueOf(prefsHelper.getCustomerId()), null, null, (locations, error, updateRequired) -> {
            // Assigned before checking updateRequired. A forced update or failed fetch leaves
            // `locations` as returned, and null or an empty list makes the next onResume fetch
            // again.
            this.locations = locations;
            if (updateRequired) {
                showForceUpdate();
            } else if (this.locations != null && this.locations.size() > 0) {
                // The saved location is replaced by the list entry with the same id, so its fields
                // are refreshed. If no entry matches, the older saved copy is still applied.
                if (prefsHelper.hasLocation()) {
                    Location cached = prefsHelper.getLocation();
                    for (int i = 0; i < this.locations.size(); i++) {
                        if (cached.id == this.locations.get(i).id) {
                            prefsHelper.setLocation(this.locations.get(i));
                            break;
                        }
                    }
                    setupLocation(prefsHelper.getLocation());
                } else if (this.locations.size() == 1) {
                    Location location = this.locations.get(0);
                    prefsHelper.setLocation(location);
                    setupLocation(location);
                    locationButton.setVisibility(View.GONE);
                } else {
                    // With several locations and none saved, the button prompts for a choice.
                    locationButton.setVisibility(View.VISIBLE);
                    locationButton.setText("Select A Location");
                }

                setupMoveInButton();
                // showViews shows the location button only when there is more than one location,
                // so the GONE set above for a single location remains.
                showViews();
                checkEnableLogin();
            } else {
                showAlertDialog("Unable to load locations. Check your internet connection.");
            }
        });
    }

    /**
     * Re-applies the views that depend on `locations`. For example, a list of 1 hides the location
     * button, and a list of 2 or more shows it.
     */
    private void updateViews() {
        checkEnableLogin();
        if (locations == null || locations.size() < 2) {
            locationButton.setVisibility(View.GONE);
        } else {
            locationButton.setVisibility(View.VISIBLE);
        }

        setupMoveInButton();
        // Account creation is enabled only once a non-empty list has loaded.
        createAccountLabel.setEnabled(locations != null && !locations.isEmpty());
        createAccountLabel.setText(R.string.create_drasavel_account);
    }

    private void checkEnableLogin() {
        // Needs both fields non-empty and a non-empty `locations`. Runs from onResume,
        // updateLocations and every keystroke through onTextChanged.
        loginButton.setEnabled(!TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText()) && locations != null && !locations.isEmpty());
    }

    /**
     * A missing saved location and a location with allowRentals false both hide the move-in button
     * with GONE.
     */
    private void setupMoveInButton() {
        Location location = prefsHelper.getLocation();
        if (location == null) {
            moveInButton.setVisibility(GONE);
        } else {
            moveInButton.setVisibility(allowRentals() ? VISIBLE : View.GONE);
        }
    }

    private boolean allowRentals() {
        // Checks hasLocation before getLocation, so a missing location returns false instead of
        // being dereferenced.
        if (!prefsHelper.hasLocation()) {
            return false;
        }
        Location location = prefsHelper.getLocation();
        return location.allowRentals;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only this TextWatcher callback does any work; the other two are empty.
        checkEnableLogin();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void showTermsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("You must accept the terms and conditions before logging in.");
        // Accept stores acceptance, reads both fields again, and calls loginUser directly without
        // going back through the login click checks.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefsHelper.setTermsAccepted();
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                loginUser(email, password);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "View Terms", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.storage-app.example/agreement.pdf"));
                // FLAG_ACTIVITY_NEW_TASK lets the viewer start as its own task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    private void showEnvironmentDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Choose Environment")
                .setItems(new String[]{"Staging", "Production"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                prefsHelper.setUrl(ApiUrl.STAGING_URL);
                                break;
                            }
                            case 1: {
                                prefsHelper.setUrl(ApiUrl.PRODUCTION_URL);
                                break;
                            }
                            default: {
                                // do nothing
                            }
                        }

                        // Runs after every item tap, so the location list reloads right after the
                        // URL is stored.
                        updateLocations();
                    }
                }).show();
    }
}
