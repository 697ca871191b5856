/*
 * Lets the user pay a unit's bill with the first saved card. The Balance arrives in the arguments
 * of getInstance and is read once in onCreate. onCreateView shows the balance and paid-through
 * date and wires the pay button, whose dialog offers different amounts depending on whether an
 * advance payment with a future due date applies. onResume refreshes the card buttons from
 * storageManager's aliases, which also sets cardAlias and enables paying only when a card exists.
 * makePayment blocks repeat submits with makingPayment, builds the request through getBaseParams
 * and ApiService.postPayment, and on success either asks for a review or closes the activity.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Card;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.MoveInCost;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.TextLayoutUtils;
import com.drasavel.storage.views.CustomEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PayBillFragment extends BaseFragment {

    public static final String TAG = "PayBillFragment";

    public static final String BALANCE_ARG = "balance_arg";

    /**
     * Parses timestamps with milliseconds and a numeric zone offset; with SimpleDateFormat, Z
     * matches a form like "-0500".
     */
    private static final SimpleDateFormat IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Prints the paid-through date as month/day/year.
     */
    private static final SimpleDateFormat OUT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * A plain date parses to midnight at the start of that day in the default time zone. So
     * after(new Date()) is true only when the due date is tomorrow or later; a due date of today
     * is already in the past.
     */
    private static final SimpleDateFormat BALANCE_DUE_DATE = new SimpleDateFormat("yyyy-MM-dd");

    private Balance balance;
    private Button addCard;
    private TextView useCard;
    private Button payBill;

    // used to track alias for card
    private String cardAlias;
    /**
     * True from the moment a payment is sent until its response arrives; while it is true, any
     * further makePayment call returns at once.
     */
    private boolean makingPayment = false;

    public static PayBillFragment getInstance(Balance balance) {
        PayBillFragment frag = new PayBillFragment();
        Bundle args = new Bundle();
        args.putParcelable(BALANCE_ARG, balance);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Read once. Because the instance is retained, the value survives rotation without being
        // read again.
        balance = getArguments().getParcelable(BALANCE_ARG);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pay_bill, container, false);
        final Location location = prefsHelper.getLocation();
        addCard = root.findViewById(R.id.add_card);
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user comes back from AddCardFragment, onResume runs updateCardButtons,
                // so a newly added card is picked up.
                activityCallback.setFragment(new AddCardFragment(), true, TAG);
            }
        });
        useCard = root.findViewById(R.id.use_card);
        payBill = root.findViewById(R.id.pay_bill);
        payBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Stays disabled while the choice dialog is up. Cancel (or back, or a tap outside),
                // a date parse failure or the payment response enables it again.
                view.setEnabled(false);
                final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.setEnabled(true);
                    }
                };
                try {
                    // A null advancePayment counts as false, and the due date is parsed only when
                    // advancePayment is true. In this case the dialog offers only the total
                    // balance, and a ParseException lands in the catch below.
                    if(balance.advancePayment != null && balance.advancePayment && (BALANCE_DUE_DATE.parse(balance.balanceDueDate).after(new Date()))) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.make_payment)
                                .setMessage(R.string.select_payment)
                                .setPositiveButton(android.R.string.cancel, cancelListener)
                                .setOnCancelListener(dialog -> view.setEnabled(true))
                                .setNegativeButton(getString(R.string.advance_payment, balance.totalBalance), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // pay the balance amount
                                        makePayment(String.valueOf(balance.totalBalance));
                                    }
                                })
                                .show();
                    } else {
                        // The one-month rent choice is always offered; the current balance choice
                        // is added only when totalBalance > 0. For example, a totalBalance of 0
                        // leaves just rent and cancel.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.make_payment)
                                .setMessage(R.string.select_payment)
                                .setPositiveButton(android.R.string.cancel, cancelListener)
                                .setOnCancelListener(dialog -> view.setEnabled(true))
                                .setNegativeButton(R.string.one_month_rent, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // pay one month's rent of the unit
                                        makePayment(prefsHelper.getCurrentUnit().rent);
                                    }
                                });
                        if (balance.totalBalance > 0) {
                            alert.setNeutralButton(R.string.current_balance, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // pay the full balance
                                    makePayment(String.valueOf(balance.totalBalance));
                                }
                            });
                        }
                        alert.show();
                    }
                } catch (ParseException e) {
                    // No dialog appeared, so nothing else would enable the button again.
                    view.setEnabled(true);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.rent_error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
        final TextView balanceTextView =  root.findViewById(R.id.balance);
        // With an advance payment the shown balance is zero, in CAD for a Canadian location and
        // USD otherwise.
        if(balance.advancePayment != null && balance.advancePayment) {
            balanceTextView.setText(MoveInCost.formatAmount(0d, 0, prefsHelper.isCanadianLocation() ? "CAD" : "USD"));
        } else {
            balanceTextView.setText(MoveInCost.formatAmount(balance.totalBalance, 0, prefsHelper.isCanadianLocation() ? "CAD" : "USD"));
        }
        try {
            // If a date fails to parse, control jumps to the catch and skips the rest of this
            // block.
            if(balance.advancePayment != null && balance.advancePayment && (BALANCE_DUE_DATE.parse(balance.balanceDueDate).after(new Date()))) {
                TextView textView = (TextView) root.findViewById(R.id.current_paid_date_text);
                textView.setText(R.string.will_be_paid_to);
            }
            /************* set the paid through date */
            final CustomEditText editText = root.findViewById(R.id.amount_field);
            // getBaseParams checks the same flag, so a hidden field is never read as the amount.
            if(!location.allowPartialPayments) {
                editText.setVisibility(View.GONE);
            }
            final TextView paidThroughDate = (TextView) root.findViewById(R.id.current_paid_date);
            paidThroughDate.setText(OUT_FORMAT.format(IN_FORMAT.parse(balance.paidThroughDate)));
        } catch (ParseException e) {
            // leave the date fields as they are
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityCallback.setActionBarTitle(getString(R.string.pay_bill), true);
        // Runs on every resume, so a card added on another screen enables the pay button when the
        // user returns here.
        updateCardButtons();
    }

    private void makePayment(final String amount) {
        if(makingPayment) {
            // prevent from executing multiple times
            return;
        }
        // Set before the request starts, so taps made while it is running are ignored; the
        // callback clears it.
        makingPayment = true;
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.paying));
        dialog.show();
        // getBaseParams reads cardAlias, which updateCardButtons sets. The pay button is enabled
        // only when a card exists, so the alias is set by the time this runs.
        ApiService.postPayment(prefsHelper.getCurrentUnit(), getBaseParams(amount), (paymentResponse, anError) -> {
            dialog.dismiss();
            makingPayment = false;
            // The dialog, the flag and the button are reset before the activity check, so they are
            // restored even when the screen was left meanwhile.
            payBill.setEnabled(true);
            // Every outcome below needs the activity, which is gone if the user left meanwhile.
            if(getActivity() == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // There are three outcomes: status true is a success; a response with status false
            // shows the server's message; a null response shows a general failure toast.
            if(paymentResponse != null && paymentResponse.status) {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("Pay_Bill_Success", bundle);
                Toast.makeText(getActivity(), R.string.payment_success, Toast.LENGTH_LONG).show();
                // If the review prompt appears, its "Not Now" button closes the activity, while
                // "Review App" opens the store and leaves this screen up.
                if(prefsHelper.shouldShowReviewPrompt()) {
                    showReviewDialog();
                } else {
                    getActivity().finish();
                }
            } else if(paymentResponse != null) {
                showAlertDialog(paymentResponse.message);
                FirebaseAnalytics.getInstance(getActivity()).logEvent("Pay_Bill_Failure", bundle);
            } else {
                if(getActivity() == null) {
                    return;
                }
                payBill.setEnabled(true);
                Toast.makeText(getActivity(), R.string.payment_failure, Toast.LENGTH_LONG).show();
                makingPayment = false;
            }
        });
    }

    private void showReviewDialog() {
        // Stored before the dialog appears, so the prompt counts as shown whatever the user picks.
        prefsHelper.updateLastVersionPrompted();
        showConfirmDialog("Leave A Review",
                "Are you happy with the app? If so, please leave a review or rating on the Google Play Store.",
                "Review App", "Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store out of the activity history. NEW_DOCUMENT
                        // with MULTIPLE_TASK opens it in its own task, separate from this app's.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                });
    }

    private void updateCardButtons() {
        if (hasCard()) {
            // Only the first alias is used; with several saved cards, the others are never offered
            // here.
            cardAlias = storageManager.getAliases().get(0);
            useCard.setVisibility(View.VISIBLE);
            useCard.setText(getString(R.string.use_card_ending, cardAlias));
            addCard.setText(R.string.change_payment_method);
            payBill.setEnabled(true);
        } else {
            useCard.setVisibility(View.GONE);
            addCard.setText(R.string.add_payment_method);
            // Disabled when there is no card, so makePayment cannot run without a cardAlias.
            payBill.setEnabled(false);
        }
    }

    private JSONObject getBaseParams(String amount) {
        User user = prefsHelper.getUser();
        // Decrypts the stored JSON for the chosen alias and maps it to a Card.
        Card card = GsonHelper.fromJson(storageManager.decrypt(cardAlias), Card.class);
        JSONObject payment = new JSONObject();
        try {
            // The address fields come from the user's serviceData, not from the card.
            payment.put("unit_id", user.serviceData.unitId);
            payment.put("cc_street_address", user.serviceData.street);
            payment.put("city", user.serviceData.city);
            payment.put("state", user.serviceData.state);
            payment.put("cc_zip", user.serviceData.zip);
            // TextLayoutUtils splits the cardholder name into the first-name and last-name fields.
            payment.put("f_name", TextLayoutUtils.getFirstName(card.name));
            payment.put("l_name", TextLayoutUtils.getLastName(card.name));
            payment.put("cc_number", card.number);
            // A stored card has no cvc (Card.cvc is transient), so this puts no cvv.
            payment.put("cvv", card.cvc);
            payment.put("expiration_date", card.formattedExpiration());
            // With partial payments allowed, an amount typed in amount_field replaces the chosen one.
            CustomEditText amountField = getView().findViewById(R.id.amount_field);
            // For example, with partial payments allowed and "25" typed in the field, "25" is
            // sent; if the field is empty, the chosen amount is sent.
            payment.put("payment_amount", prefsHelper.getLocation().allowPartialPayments && amountField.length() > 0 ? amountField.getText().toString() : amount);
            payment.put("payment_method", "CREDITCARD");
        } catch (JSONException e) {
            // The error is only printed; the object is still returned, holding the fields put
            // before the failure.
            e.printStackTrace();
        }
        return payment;
    }

    private boolean hasCard() {
        // True when at least one card alias is stored.
        return !storageManager.getAliases().isEmpty();
    }
}
