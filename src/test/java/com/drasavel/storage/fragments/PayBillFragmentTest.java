/*
 * Tests PayBillFragment reached from HomeActivity's Pay Bill row. It covers adding a card that is
 * stored encrypted, and paying one month's rent, the current balance or a typed partial amount. It
 * also covers a Luhn-failing card, a server decline, and a screen destroyed while a payment is in
 * flight. Each payment is checked twice: through the request body the stub recorded and through
 * the unit's balance in server state. openPayBill signs in with unit A102 at 501, builds
 * PayBillActivity from Home's intent, and keeps the controller in payBill so a test can destroy
 * it.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.utils.StorageManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import keystore.AndroidKeyStoreStandIn;

public class PayBillFragmentTest extends AppTestBase {

    /**
     * The keystore is installed before each test, since cards are stored encrypted through
     * StorageManager.
     */
    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Reads the unit's balance from server state as a double, for comparisons with a tolerance.
     */
    private double balance(String unitId) {
        return serverItem("units", unitId).get("balance").getAsDouble();
    }

    private ActivityController<PayBillActivity> payBill;

    /**
     * Returns the body of the most recent recorded request. Right after a payment, this is the
     * payment call.
     */
    private JsonObject lastBody() {
        return server.requests().get(server.requests().size() - 1).getAsJsonObject("body");
    }

    /** Home for A102 (balance 120.50), then its "Pay Bill" row: the PayBillActivity the app starts. */
    private PayBillActivity openPayBill() {
        signInWithUnit("A102", 501);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        clickRow(home.getWindow().getDecorView(), "Pay Bill");
        // Robolectric only records the started activity, so the test builds PayBillActivity from
        // that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PayBillActivity.class.getName(), intent.getComponent().getClassName());
        payBill = Robolectric.buildActivity(PayBillActivity.class, intent).setup();
        return payBill.get();
    }

    /** The fragment's own views (the floating nav has a pay_bill too). */
    private static View screen(Activity activity, int id) {
        return activity.findViewById(R.id.fragment).findViewById(id);
    }

    private void addCard(Activity activity, String number) {
        screen(activity, R.id.add_card).performClick();
        // add_card opens the card form; the wait lasts until its input widget exists.
        waitFor(() -> screen(activity, R.id.card_input_widget) != null);
        enterCard(activity.findViewById(R.id.fragment), number);
    }

    private void pay(Activity activity, int button) {
        // pay_bill opens an alert of amount choices. Here the negative button pays one month's
        // rent and the neutral button pays the current balance.
        screen(activity, R.id.pay_bill).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void addCardAndPayOneMonth() {
        PayBillActivity activity = openPayBill();
        // A balance of 120.50 is shown as "$120.5". Pay stays disabled until a card is added.
        assertEquals("$120.5", ((TextView) screen(activity, R.id.balance)).getText().toString());
        assertFalse(screen(activity, R.id.pay_bill).isEnabled());

        addCard(activity, "4242 4242 4242 4242");
        assertEquals("Use card ending in 4242", ((TextView) screen(activity, R.id.use_card)).getText().toString());
        // The card is saved in the "prefs" SharedPreferences under its last four digits. The saved
        // value never holds the plain number, and its decrypted form holds no cvc.
        String stored = app.getSharedPreferences("prefs", 0).getString("4242", null);
        assertNotNull(stored);
        assertFalse(stored.contains("4242424242424242"));
        assertFalse(new StorageManager(prefs).decrypt("4242").contains("cvc"));

        // the choice dismissed with back: the button comes back
        screen(activity, R.id.pay_bill).performClick();
        // Cancelling the amount choice must re-enable the button.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity, R.id.pay_bill).isEnabled());

        // one month is A102's rent of 99.00, paid with the stored card and no security code
        pay(activity, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "Payment successful.".equals(ShadowToast.getTextOfLatestToast()));
        // One month is 99.00, so the balance goes from 120.50 to 21.50.
        assertEquals(21.5, balance("1002"), 0.001);
        assertEquals("99.00", lastBody().get("payment_amount").getAsString());
        assertEquals("4242424242424242", lastBody().get("cc_number").getAsString());
        // The 12/39 expiry comes from the card data that enterCard types.
        assertEquals("12/39", lastBody().get("expiration_date").getAsString());
        assertFalse(lastBody().has("cvv"));
    }

    @Test
    public void badCardsCurrentBalanceAndPartialAmount() {
        PayBillActivity activity = openPayBill();
        // Luhn-failing: the app refuses it and stays on the card screen
        addCard(activity, "4242 4242 4242 4241");
        // The final digit 1 makes the Luhn checksum fail, so nothing is saved under 4241 and the
        // back stack is popped to the bill screen.
        assertEquals("Card is in-valid.", dialogMessage());
        assertNull(app.getSharedPreferences("prefs", 0).getString("4241", null));
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> screen(activity, R.id.add_card) != null);

        // declined by the server: its message is shown, the balance stays
        addCard(activity, "4000000000000002");
        // Counts requests before paying so the wait knows the decline came from this payment.
        int before = server.requests().size();
        pay(activity, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> server.requests().size() > before && "Your card was declined.".equals(dialogMessage()));
        // The neutral choice sends the full balance of 120.5. The decline leaves that balance
        // unchanged and re-enables the button.
        assertEquals("120.5", lastBody().get("payment_amount").getAsString());
        assertEquals(120.5, balance("1002"), 0.001);
        assertTrue(screen(activity, R.id.pay_bill).isEnabled());

        // partial amount (location 501 allows it) replaces the chosen one
        addCard(activity, "4242424242424242");
        assertEquals("Use card ending in 4242", ((TextView) screen(activity, R.id.use_card)).getText().toString());
        ((EditText) screen(activity, R.id.amount_field)).setText("20.50");
        pay(activity, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> "Payment successful.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("20.50", lastBody().get("payment_amount").getAsString());
        assertEquals(100.0, balance("1002"), 0.001);

        // the screen left while the server holds the answer: the payment stands, the answer is dropped
        Dialog paying;
        // Holding the state lock keeps the payment unanswered while its progress dialog shows and
        // the activity is destroyed.
        synchronized (server.state()) {
            pay(activity, DialogInterface.BUTTON_NEUTRAL);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            paying = ShadowDialog.getLatestDialog();
            payBill.pause().stop().destroy();
        }
        // After release the server still applies the payment (100.00 − 20.50 = 79.50), and the
        // progress dialog is no longer showing.
        waitFor(() -> !paying.isShowing());
        assertEquals(79.5, balance("1002"), 0.001);
    }
}
