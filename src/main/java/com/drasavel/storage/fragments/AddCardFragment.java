/*
 * Collects a payment card through Stripe's CardInputWidget along with a cardholder name. saveCard
 * converts the Stripe card into the app's own Card model, and storeCardInfo hands its last four
 * digits and JSON form to storageManager.encrypt. The fragment is popped off the back stack only
 * after that call. If either the widget or the model rejects the input, the same alert is shown
 * and the screen stays open.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasavel.storage.R;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomEditText;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

public class AddCardFragment extends BaseFragment {
    
    private CustomButton actionButton;
    private CardInputWidget cardInputWidget;
    private CustomEditText nameEditText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_card_fragment, container, false);
        actionButton = v.findViewById(R.id.action_button);
        cardInputWidget = v.findViewById(R.id.card_input_widget);
        nameEditText = v.findViewById(R.id.name);
        nameEditText.requestFocus();
        actionButton.setOnClickListener(v1 -> saveCard());
        return v;
    }

    private void saveCard() {
        Card card = cardInputWidget.getCard();
        // getCard returns null when the widget's input is incomplete or fails its own checks.
        if(card == null) {
            // Card was not validated
            showInvalidCardAlert();
        } else {
            // Card exists at this point but is not yet validated, so check the following
            storeCardInfo(card);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityCallback.setActionBarTitle(getString(R.string.enter_payment_method), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard on pause stops it from staying open over the next screen.
        hideSoftKeyboard();
    }

    private void storeCardInfo(Card stripeCard) {
        com.drasavel.storage.models.Card card =
                com.drasavel.storage.models.Card.createFromStripeCard(stripeCard);

        card.name = nameEditText.getText().toString();
        // The model's own validity check runs only after the typed name has been set, so the name
        // takes part in it.
        if (card.isValid()) {
            storageManager.encrypt(
                    getActivity(),
                    card.lastFourDigits,
                    GsonHelper.toJson(card));
            // Popping back only after the card is stored means a failed validation keeps the user
            // on this screen.
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            showInvalidCardAlert();
        }
    }

    private void showInvalidCardAlert() {
        showAlertDialog("Card is in-valid.");
    }
}
