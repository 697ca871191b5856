// Stand-in for Stripe's CardInputWidget (com.stripe:stripe-android), which the registry does not
// serve. A row of three EditTexts, tagged "card_number", "expiry" (MM/YY) and "cvc" (find them
// with findViewWithTag). getCard() gives null while the input is not a valid card: the number
// must be 12-19 digits (spaces ignored) passing the Luhn check, the month 1-12, the expiry this
// month or later, the CVC 3 or 4 digits.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {
    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "card_number", "Card number", 2f);
        expiryField = addField(context, "expiry", "MM/YY", 1f);
        cvcField = addField(context, "cvc", "CVC", 1f);
        expiryField.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    }

    private EditText addField(Context context, String tag, String hint, float weight) {
        EditText field = new EditText(context);
        field.setTag(tag);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String number = numberField.getText().toString().replace(" ", "");
        String expiry = expiryField.getText().toString().trim();
        String cvc = cvcField.getText().toString().trim();

        if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
            return null;
        }
        if (!expiry.matches("\\d{1,2}/\\d{2}") || !cvc.matches("\\d{3,4}")) {
            return null;
        }
        String[] parts = expiry.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = 2000 + Integer.parseInt(parts[1]);
        if (month < 1 || month > 12) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (year < thisYear || (year == thisYear && month < thisMonth)) {
            return null;
        }
        return new Card(number, month, year, cvc);
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
