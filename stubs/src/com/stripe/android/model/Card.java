// Stand-in for Stripe's card model (com.stripe:stripe-android), which the registry does not serve.
// Holds what CardInputWidget read; the getters are what models.Card.createFromStripeCard reads.
package com.stripe.android.model;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public String getCVC() {
        return cvc;
    }

    /** 1-12. */
    public Integer getExpMonth() {
        return expMonth;
    }

    /** Four-digit year, e.g. 2030. */
    public Integer getExpYear() {
        return expYear;
    }

    public String getLast4() {
        if (number == null || number.length() < 4) {
            return null;
        }
        return number.substring(number.length() - 4);
    }
}
