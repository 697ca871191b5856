/*
 * Takes payment for one past-due unit's rent balance. onCreate reads the unit from the arguments
 * and fetches its balance, which fills in the amount shown. The single button either takes a new
 * card from the Stripe widget, validates it and encrypts it as JSON in storageManager before
 * paying, or pays straight away when a stored alias already exists. Payment decrypts the first
 * stored card, builds form parameters including the loaded balance and posts them. Success pops
 * the back stack, and failure shows an alert.
 */
package com.drasavel.storage.gates;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.fragments.BaseFragment;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.PaymentResponse;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.TextLayoutUtils;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomEditText;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import java.text.NumberFormat;
import java.util.HashMap;

public class PayUnitFragment extends BaseFragment {

    private CustomButton actionButton;
    private TextView balanceView;
    private CardInputWidget cardInputWidget;
    private CustomEditText nameEditText;
    private Unit unit;
    private Balance balance;

    public static PayUnitFragment newInstance(Unit unit) {
        final PayUnitFragment fragment = new PayUnitFragment();
        // Kept in the arguments, which are restored with the fragment, so the unit survives recreation.
        final Bundle args = new Bundle();
        args.putParcelable("unit", unit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "unit" matches newInstance. The balance request starts here, before the view
        // exists, and its callback writes to balanceView, which onCreateView assigns.
        unit = getArguments().getParcelable("unit");
        loadBalance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pay_unit, container, false);
        actionButton = view.findViewById(R.id.action_button);
        balanceView = view.findViewById(R.id.amount_due);
        cardInputWidget = view.findViewById(R.id.card_input_widget);
        nameEditText = view.findViewById(R.id.name);

        nameEditText.requestFocus();

        // With at least one stored alias, the label formats R.string.pay_with_card with the first
        // alias; otherwise it reads "Submit Payment". This runs only in onCreateView.
        updateActionButton();

        // The button chooses between two paths: save a new card and then pay, or pay with the card
        // already stored.
        actionButton.setOnClickListener((View v) -> {
            if (!hasCard()) {
                saveCard();
            } else {
                payUnit();
            }
        });
        return view;
    }

    private void saveCard() {
        final Card stripeCard = cardInputWidget.getCard();
        // Stripe's CardInputWidget returns null when it does not hold a complete, valid card, so
        // nothing is stored in that case.
        if (stripeCard == null) {
            showInvalidCardAlert();
            return;
        }
        storeCardInfo(stripeCard);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it comes back after a screen pushed above this one
        // is popped.
        activityCallback.setActionBarTitle(String.format("Pay Unit %s", unit.unitName), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    private void storeCardInfo(Card stripeCard) {
        final com.drasavel.storage.models.Card card = com.drasavel.storage.models.Card.createFromStripeCard(stripeCard);
        // The cardholder name comes from the text field and is set before isValid runs.
        card.name = nameEditText.getText().toString();
        if (card.isValid()) {
            // The card is saved as encrypted JSON, with lastFourDigits passed as the key. payUnit
            // then reads whichever card is first in getAliases().
            storageManager.encrypt(getActivity(), card.lastFourDigits, GsonHelper.toJson(card));
            payUnit();
        } else {
            showInvalidCardAlert();
        }
    }

    private void showInvalidCardAlert() {
        showAlertDialog("Card is in-valid.");
    }

    private void loadBalance() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // If the balance cannot be loaded, the user is sent to StartupActivity and this activity
        // is finished.
        ApiService.getUnitBalance(unit, (Balance balance, ANError error) -> {
            // Dismiss the progress dialog
            progressDialog.dismiss();
            if(balance != null) {
                this.balance = balance;
                // The amount is formatted as currency for the default locale; in a US locale,
                // 125.5 becomes $125.50.
                final NumberFormat format = NumberFormat.getCurrencyInstance();
                balanceView.setText(format.format(this.balance.rentBalance));
            } else {
                startActivity(new Intent(getActivity(), StartupActivity.class));
                getActivity().finish();
            }
        });
    }

    private void payUnit() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.paying));
        progressDialog.show();

        // The parameter map becomes the JSON body. getParameters needs the balance from
        // loadBalance and at least one stored alias.
        ApiService.postPayment(unit, new org.json.JSONObject(getParameters()), (PaymentResponse paymentResponse, ANError error) -> {
            // Dismiss the progress dialog
            progressDialog.dismiss();
            if(paymentResponse != null) {
                // A response with status false keeps this screen open and shows the server's
                // message, so the user can try again. Success pops back to the previous screen.
                if (paymentResponse.status) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    showAlertDialog(paymentResponse.message);
                }
            } else {
                showAlertDialog("Payment failed");
            }
        });
    }

    private void updateActionButton() {
        if (hasCard()) {
            final String alias = storageManager.getAliases().get(0);
            actionButton.setText(getString(R.string.pay_with_card, alias));
        } else {
            actionButton.setText("Submit Payment");
        }
    }
    /**
     * Decrypts the first stored alias, parses its JSON as the app's Card, and splits the name into
     * first and last with TextLayoutUtils. The expiration is formatted by the model, and the full
     * rent balance is sent as payment_amount.
     */
    private HashMap<String, Object> getParameters() {
        final HashMap<String, Object> params = new HashMap<>();
        final String alias = storageManager.getAliases().get(0);
        final String jsonString = storageManager.decrypt(alias);
        final com.drasavel.storage.models.Card card = GsonHelper.fromJson(jsonString, com.drasavel.storage.models.Card.class);
        params.put("unit_id", unit.id);
        params.put("f_name", TextLayoutUtils.getFirstName(card.name));
        params.put("l_name", TextLayoutUtils.getLastName(card.name));
        params.put("cc_number", card.number);
        params.put("cvv", card.cvc);
        params.put("expiration_date", card.formattedExpiration());
        params.put("payment_method","CREDITCARD");
        params.put("payment_amount", balance.rentBalance);
        return params;
    }

    /**
     * A card counts as present whenever storageManager holds any alias at all.
     */
    private boolean hasCard() {
        return !storageManager.getAliases().isEmpty();
    }
}
