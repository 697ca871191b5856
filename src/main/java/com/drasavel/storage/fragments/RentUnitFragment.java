/*
 * Collects a card and cardholder name for a chosen storage unit and runs the move-in: card checks,
 * optional account registration, the move-in payment request, unit selection, license and contract
 * uploads, and an optional e-signature step. Control runs from rentClicked to moveIn, which goes
 * through registerNewUser when no user is stored and then calls itself again. A successful move-in
 * either opens e-signing with selectUnit(false), finishing later in onActivityResult, or calls
 * selectUnit(true), which reaches completeRent through uploadContract. mInfo carries the
 * registration data and the server's rentResponse used by every later step, and card holds the
 * card read when the button was pressed.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.EsignActivity;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.models.Card;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ActivityManager;
import com.drasavel.storage.utils.FileUtils;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.TextLayoutUtils;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomEditText;
import com.stripe.android.view.CardInputWidget;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RentUnitFragment extends BaseFragment {

    private static final String TAG = "RentUnitFragment";

    private CustomButton actionButton;
    private CardInputWidget cardInputWidget;
    /**
     * Read from the arguments in onCreate. Its rentResponse is set only after a successful
     * move-in, and selectUnit, startEsignActivity and completeRent all read it, so they must run
     * after that point.
     */
    private RegistrationInfo mInfo;
    /**
     * Set in rentClicked from the widget and the name field. rentParameters reads it, and it is
     * saved in encrypted form after a successful move-in.
     */
    private Card card;
    private CustomEditText nameEditText;

    /**
     * Stores info under "registration_info", the same key onCreate reads. Keeping it in the
     * arguments means the data is still there when the fragment is recreated.
     */
    public static RentUnitFragment getInstance(RegistrationInfo info) {
        RentUnitFragment frag = new RentUnitFragment();
        Bundle args = new Bundle();
        args.putParcelable("registration_info", info);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to have been built by getInstance. Without that key mInfo is null,
        // and onCreateView fails when it reads mInfo.unit.
        this.mInfo = getArguments().getParcelable("registration_info");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard that the focused name field opened, so it does not stay over the
        // next screen.
        hideSoftKeyboard();
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_fragment, container, false);

        activityCallback.setActionBarTitle(getString(R.string.move_in), true);
        // The rent_space section is shown only when service data is already stored.
        if (prefsHelper.hasServiceData()) {
            View rentView = view.findViewById(R.id.rent_space);
            rentView.setVisibility(View.VISIBLE);
        }
        cardInputWidget = view.findViewById(R.id.card_input_widget);
        actionButton = view.findViewById(R.id.action_button);
        nameEditText = view.findViewById(R.id.name);
        // Puts the cursor in the name field, because rentClicked uses that name for the card and
        // for the cc_ name fields.
        nameEditText.requestFocus();
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rentClicked();
            }
        });

        ((TextView) view.findViewById(R.id.sqr_foot))
                .setText(getString(R.string.sqr_foot, mInfo.unit.getSqrFoot()));

        ((TextView) view.findViewById(R.id.price))
                .setText(getString(R.string.price, Float.parseFloat(mInfo.unit.rent)));

        TextView size = view.findViewById(R.id.size);
        size.setText(getString(R.string.size, mInfo.unit.width, mInfo.unit.length));

        return view;
    }

    /**
     * ESIGN_REQUEST_CODE must match the request code used in startEsignActivity. Any result other
     * than OK shows a toast and reopens signing, so the rent completes only after a successful
     * signature.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == EsignActivity.ESIGN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                completeRent();
            } else {
                Toast.makeText(getActivity(), R.string.sign_in_failure, Toast.LENGTH_LONG).show();
                startEsignActivity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showInvalidCardAlert() {
        showAlertDialog("Card is in-valid.");
    }

    private void rentClicked() {
        // The Stripe widget returns null while the card it shows is incomplete or invalid, so the
        // null case shows the same alert as a failed isValid.
        com.stripe.android.model.Card stripeCard = cardInputWidget.getCard();
        if (stripeCard == null) {
            showInvalidCardAlert();
            return;
        }
        // The typed name is attached before isValid runs, so the check sees the card exactly as it
        // will be sent and saved.
        this.card = Card.createFromStripeCard(stripeCard);
        this.card.name = nameEditText.getText().toString();
        if (!this.card.isValid()) {
            showInvalidCardAlert();
        } else {
            moveIn();
        }
    }

    private void moveIn() {
        // Disabled to block a second submission. Only the failure paths enable it again, so after
        // a successful move-in it stays disabled while selection, upload and signing finish.
        actionButton.setEnabled(false);
        // With no stored user an account is created first. registerNewUser stores the user and
        // then calls moveIn again, so the second pass takes the else branch.
        if (prefsHelper.getUser() == null) {
            registerNewUser();
        } else {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.processing));
            dialog.show();
            ApiService.postMoveIn(mInfo.unit, rentParameters(), (response, error) -> {
                dialog.dismiss();
                // A null response means the request itself failed. A response with result false is
                // a rejection by the server, and its message is shown to the user.
                if (response != null) {
                    if (response.result) {
                        mInfo.rentResponse = response;
                        // The callback can arrive after the fragment has left its activity. The
                        // analytics event is then skipped instead of calling getInstance with
                        // null.
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            FirebaseAnalytics.getInstance(getActivity()).logEvent("New_Rental_Success", bundle);
                        }
                        // A non-empty eSignUrl means a contract must be signed. Selection then
                        // runs without the contract upload, and completeRent waits for
                        // onActivityResult. With no URL, selectUnit(true) uploads the contract and
                        // completes the rent.
                        if (!TextUtils.isEmpty(mInfo.rentResponse.eSignUrl)) {
                            uploadLicense();
                            selectUnit(false);
                            startEsignActivity();
                        } else {
                            selectUnit(true);
                        }
                        // Runs on both branches after a successful move-in. The card is saved as
                        // JSON, encrypted under its last four digits.
                        storageManager.encrypt(getActivity(), card.lastFourDigits, GsonHelper.toJson(card));
                    } else {
                        showAlertDialog(getString(R.string.rent_error), response.message, "OK", null);
                        actionButton.setEnabled(true);
                    }
                } else {
                    showAlertDialog(getString(R.string.rent_error), "Rent Failed", "OK", null);
                    actionButton.setEnabled(true);
                }
            });
        }
    }

    private void registerNewUser() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.registering));
        dialog.show();
        // Uses the email and password collected earlier in the registration flow. The callback's
        // errors and support fields are not used here.
        ApiService.register(mInfo.email, mInfo.password, null, (user, errors, supportUrl, supportTitle, error) -> {
            dialog.dismiss();
            if (user != null) {
                // The user and token are stored before moveIn is called again, so its getUser()
                // check is non-null and registration does not repeat.
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                moveIn();
            } else {
                showAlertDialog("There was an issue creating your account. Your unit has not been rented yet.");
                actionButton.setEnabled(true);
            }
        });
    }

    /**
     * Builds the move-in request. Identity and billing fields come from mInfo, while cc_first_name
     * and cc_last_name come from splitting the typed card name, so the two can differ.
     * payment_amount and total_charge both carry moveInTotal.
     */
    private JSONObject rentParameters() {
        String fullName = nameEditText.getText().toString();
        String firstName = TextLayoutUtils.getFirstName(fullName);
        String lastName = TextLayoutUtils.getLastName(fullName);

        JSONObject object = new JSONObject();
        try {
            object.put("first_name", mInfo.firstName);
            object.put("last_name", mInfo.lastName);
            object.put("driver_license_number", mInfo.driversLicense);
            if (!TextUtils.isEmpty(mInfo.insuranceId)) {
                object.put("insurance_id", mInfo.insuranceId);
            }
            object.put("email", mInfo.email);
            // Rent is sent as a string, the same value onCreateView parses as a float for display.
            object.put("rent", String.valueOf(mInfo.unit.rent));
            object.put("unit", mInfo.unit.unitId);
            object.put("state", mInfo.state);
            object.put("city", mInfo.city);
            object.put("address", mInfo.street);
            object.put("zip", mInfo.zip);
            object.put("company", mInfo.company);
            object.put("home_phone", mInfo.altPhone);
            object.put("cell_phone", mInfo.cellPhone);
            object.put("payment_amount", mInfo.moveInTotal);
            object.put("payment_method", "CREDITCARD");
            object.put("billing_f_name", mInfo.firstName);
            object.put("billing_l_name", mInfo.lastName);
            object.put("billing_state", mInfo.state);
            object.put("billing_zip", mInfo.zip);
            object.put("billing_city", mInfo.city);
            object.put("billing_address", mInfo.street);
            object.put("total_charge", mInfo.moveInTotal);
            object.put("cc_number", card.number);
            object.put("cc_first_name", firstName);
            object.put("cc_last_name", lastName);
            object.put("cc_expiration_date", card.formattedExpiration());
            object.put("cc_cvv", card.cvc);
            // Filling in an SSN also marks the renter as military. Without an SSN neither key is
            // sent.
            if (!TextUtils.isEmpty(mInfo.ssn)) {
                object.put("ssn", mInfo.ssn);
                object.put("military", "true");
            }

        } catch (JSONException e) {
            // On a JSONException the fields added so far are still returned and sent.
            e.printStackTrace();
        }
        return object;
    }

    private void startEsignActivity() {
        // Needs mInfo.rentResponse, so this runs only after a successful move-in, and again each
        // time signing fails.
        Intent intent = EsignActivity.createIntent(getActivity(), mInfo.rentResponse.eSignUrl);
        // onActivityResult matches this request code, so completion or a retry happens there.
        startActivityForResult(intent, EsignActivity.ESIGN_REQUEST_CODE);
    }

    private void completeRent() {
        // The dialog shows the access code and server message. Its dismiss listener runs for both
        // OK and back, so either one ends the flow on the home screen.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.move_in_success, mInfo.rentResponse.accessCode, mInfo.rentResponse.message))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startActivity(HomeActivity.createIntent(getActivity(), true));
                        // This activity finishes first, then ActivityManager.finishActivities
                        // closes the others, so the home screen is left on top.
                        getActivity().finish();
                        ActivityManager.finishActivities();
                    }
                })
                .show();
    }

    /**
     * On success, the returned service data is saved and, if requested, the contract is uploaded.
     * On failure the move-in still stands, so the button stays disabled and a requested contract is
     * still uploaded.
     */
    private void selectUnit(final Boolean shouldUploadContract) {
        ApiService.unitSelect(mInfo.unit.unitId, mInfo.rentResponse.accessCode, String.valueOf(mInfo.location.id),
                (data, error) -> {
                    if (data != null) {
                        prefsHelper.setServiceData(data, true);
                        // The access code from the move-in response is copied onto the unit before
                        // it is stored as the current unit, so the stored unit carries it.
                        mInfo.unit.accessCode = mInfo.rentResponse.accessCode;
                        prefsHelper.setCurrentUnit(mInfo.unit);
                        if (shouldUploadContract) {
                            uploadContract();
                        }
                    } else if (shouldUploadContract) {
                        uploadContract();
                    }
                });
    }

    private void uploadLicense() {
        // Runs without waiting, alongside selection and e-signing. Nothing is sent when there is
        // no photo URI or the image does not decode, and the local photo is deleted only after the
        // server reports success.
        if (!TextUtils.isEmpty(mInfo.licensePhotoUri)) {
            Bitmap bitmap = FileUtils.compressImage(mInfo.licensePhotoUri);
            if (bitmap != null) {
                JSONObject object = new JSONObject();
                try {
                    object.put("unit_name", mInfo.unit.unitName);
                    // Convert Bitmap to Base64 String
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The already compressed bitmap is encoded as JPEG at quality 100.
                    // Base64.DEFAULT breaks the text into lines, and that text is sent as the file
                    // field.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    object.put("file", encoded);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiService.uploadLicense(object, (result, error) -> {
                    if (result) {
                        FileUtils.deleteFile(mInfo.licensePhotoUri);
                    }
                });
            }
        }
    }

    /**
     * Uploads only when a license photo exists and decodes. Without one the rent completes with no
     * upload.
     */
    private void uploadContract() {
        if (!TextUtils.isEmpty(mInfo.licensePhotoUri)) {
            Bitmap bitmap = FileUtils.compressImage(mInfo.licensePhotoUri);
            if (bitmap != null) {
                JSONObject object = new JSONObject();
                try {
                    object.put("signature", mInfo.signature);
                    object.put("unit_id", mInfo.unit.unitId);
                    // The contract carries the unit type, the move-in date and the signature
                    // collected earlier, along with the license image.
                    object.put("unit_type_id", mInfo.type.id);
                    object.put("move_in_date", mInfo.startDate);
                    // Convert Bitmap to Base64 String
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    object.put("license", encoded);
                    if (!TextUtils.isEmpty(mInfo.insuranceId)) {
                        object.put("insurance_id", mInfo.insuranceId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiService.uploadContract(object, (result, error) -> {
                    // The photo is deleted and the rent completed only when the server accepts the
                    // contract. On failure the button is enabled again and no completion dialog
                    // appears.
                    if (result) {
                        FileUtils.deleteFile(mInfo.licensePhotoUri);
                        completeRent();
                    } else {
                        actionButton.setEnabled(true);
                    }
                });
            } else {
                completeRent();
            }
        } else {
            completeRent();
        }
    }

}
