package com.drasavel.storage.models;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's own copy of a card, stored as JSON (encrypted by StorageManager) under its last four
 * digits. The cvc is transient, so it is never stored and a payment with a stored card has none.
 * The name comes from a separate field, so callers set it after createFromStripeCard.
 */
public class Card {
    public String name;
    public String number;
    public transient String cvc;
    public String lastFourDigits;
    public Integer expMonth;
    public Integer expYear;

    public static Card createFromStripeCard(com.stripe.android.model.Card stripeCard) {
        Card card = new Card();
        card.number = stripeCard.getNumber();
        card.cvc = stripeCard.getCVC();
        card.lastFourDigits = stripeCard.getLast4();
        card.expMonth = stripeCard.getExpMonth();
        card.expYear = stripeCard.getExpYear();
        return card;
    }

    /**
     * A card needs a name, a number, a cvc and an expiry month (1 to 12) and year.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(number) && !TextUtils.isEmpty(cvc)
                && expMonth != null && expMonth >= 1 && expMonth <= 12 && expYear != null;
    }

    /**
     * MM/YY, e.g. month 3 of 2027 gives "03/27".
     */
    public String formattedExpiration() {
        return String.format(Locale.US, "%02d/%02d", expMonth, expYear % 100);
    }
}
