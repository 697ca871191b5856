/*
 * Drives RentActivity's move-in flow under Robolectric against the stub storage API server, then
 * checks both the screens and the server's recorded state and requests. Each test reaches
 * RentActivity either from HomeActivity's rent row after a sign-in or from StartupActivity's price
 * button. It then walks unit type, unit, insurance, terms, licence photo and card through shared
 * helpers that click views, answer dialogs and feed camera and e-sign results back through the
 * activity shadows. The face-detector shadow shares static state with the tests: takeLicencePhoto
 * sets how many faces it reports, and the @Before method empties its record of searched bitmap
 * sizes. Most steps finish asynchronously, so each helper waits for the next screen or dialog
 * before acting.
 */
package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.RegisterFragment;
import com.drasavel.storage.fragments.RentUnitFragment;
import com.drasavel.storage.fragments.TermsFragment;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.StorageManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import keystore.AndroidKeyStoreStandIn;
import stubserver.StorageApiServer;

/**
 * Move-in: unit type, unit, costs, terms, licence photo, card, then e-sign or contract upload. On a
 * phone-sized screen: on Robolectric's default 320x470dp one the unit screen leaves its charges
 * list no height.
 */
@Config(shadows = RentActivityTest.ShadowFaceDetector.class, qualifiers = "w411dp-h891dp")
public class RentActivityTest extends AppTestBase {

    /**
     * Stand-in for the device's native face finder behind android.media.FaceDetector (Robolectric
     * has none: unshadowed, it finds no face in any photo). It finds the faces that the test's
     * camera put in the photo, and notes the size of each bitmap it is asked about.
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Set by takeLicencePhoto before the camera result is delivered. Every detection call
         * returns it whatever the pixels are, so 0 makes every attempt fail and 1 makes the first
         * attempt pass.
         */
        static int facesInPhoto;
        /**
         * One "WxH" entry per detection call, in call order. It is static, so it carries over
         * between tests unless it is cleared.
         */
        static final List<String> searched = new ArrayList<>();

        /**
         * Replaces the native call that FaceDetector makes for each bitmap. The blank JPEG the
         * test camera writes never matters, only the count the test chose.
         */
        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            searched.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            return facesInPhoto;
        }
    }

    @Before
    public void cameraAndPermission() {
        // A camera app on the device, and the camera permission granted.
        installCamera();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Cleared before each test because the list is static;
        // licenceWithoutFaceAndBadCardsAreRefused compares it against the exact four sizes
        // searched in that test.
        ShadowFaceDetector.searched.clear();
    }

    @Test
    public void signedInTenantRentsAt501WithInsurance() throws Exception {
        // Installed before the flow starts, so the card encryption checked at the end through
        // StorageManager has a key store to use.
        AndroidKeyStoreStandIn.install();
        RentActivity rent = openRentFromHome();
        chooseUnit(rent, "5x10", "Unit #1003");
        android.app.Dialog loading;
        // The server held: rent tapped before the costs load does nothing, and the plans that
        // arrive after back find no screen.
        synchronized (server.state()) {
            waitFor(() -> rent.findViewById(R.id.rent) != null);
            rent.findViewById(R.id.rent).performClick();
            loading = ShadowDialog.getLatestDialog();
            Fragment detail = fragment(rent);
            rent.getSupportFragmentManager().popBackStack();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it slides out and is gone
            // A detached fragment has no activity, which shows that the late answer has no screen
            // to update.
            assertNull(detail.getActivity());
        }
        // Once the lock is gone, the held request completes and its dialog closes. The unit list
        // is shown again, so the unit is tapped a second time.
        waitFor(() -> !loading.isShowing() && row(content(rent), "Unit #1003") != null);
        row(content(rent), "Unit #1003").performClick();
        // The first plan is the default: rent 45.00 + insurance 9.50.
        waitFor(() -> total(rent).equals("$54.50"));
        assertTrue(texts(content(rent)).containsAll(List.of("Rent A103: $45.00",
                "Insurance Covers up to $2,000 of goods: $9.50", "Covers up to $2,000.00")));
        // Declining drops the insurance row, leaving only the rent: 45.00 + 0 = $45.00.
        pickInsurance(rent, "Decline Protection");
        waitFor(() -> total(rent).equals("$45.00"));
        assertFalse(texts(content(rent)).toString().contains("Insurance Covers"));
        // The larger plan replaces the default one: 45.00 + 15.00 = $60.00.
        pickInsurance(rent, "Covers up to $5,000.00");
        waitFor(() -> total(rent).equals("$60.00"));
        assertTrue(texts(content(rent)).contains("Insurance Covers up to $5,000 of goods: $15.00"));

        rent.findViewById(R.id.rent).performClick();
        clickOk(); // 501 locks new units until the first payment clears
        signTerms(rent, "Terry Tenant");
        // One face, so verification passes on the first photo.
        takeLicencePhoto(rent, 1);
        waitFor(() -> fragment(rent) instanceof RentUnitFragment);
        payWithCard(rent, "Terry Tenant", "4242424242424242");
        HomeActivity home = finishRent(rent, "1003");

        // The server's unit record after the move-in: it is tied to the tenant and to the plan
        // picked last, not to the default plan.
        JsonObject unit = unit("1003");
        assertEquals(7, unit.get("tenant_id").getAsInt());
        assertEquals("402", unit.get("insurance_id").getAsString());
        // The charge equals the last total shown, 60.00.
        assertEquals(60.0, last("payments").get("amount").getAsDouble(), 0.001);
        JsonObject contract = last("contracts");
        assertEquals("Terry Tenant", contract.get("signature").getAsString());
        assertTrue(contract.get("license_bytes").getAsInt() > 0);
        // The rent request carries the expiry exactly as typed, and a last name split off the
        // single name field.
        JsonObject sent = lastBody("units/rent");
        assertEquals("03/39", sent.get("cc_expiration_date").getAsString());
        assertEquals("Tenant", sent.get("cc_last_name").getAsString());
        // The access code comes from the server's record, and Home must show that same code.
        String code = unit.get("access_code").getAsString();
        waitFor(() -> texts(content(home)).contains("Unit A103") && texts(content(home)).contains("Access code: " + code));
        // The card is kept for later payments, without its security code.
        String card = new StorageManager(prefs).decrypt("4242");
        assertTrue(card.contains("4242424242424242"));
        assertFalse(card.contains("cvc"));
    }

    @Test
    public void visitorSignsUpAndRentsAt502WithEsign() throws Exception {
        // Set before StartupActivity opens, so its price button belongs to location 502.
        prefs.setLocation(location("502"));
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> startup.findViewById(R.id.price).isShown());
        startup.findViewById(R.id.price).performClick();
        clickOk(); // "you are viewing information for Self Storage Attalla"
        // Robolectric does not launch the next activity itself, so the intent StartupActivity
        // started is built by hand.
        RentActivity rent = Robolectric.buildActivity(RentActivity.class, shadowOf(startup).getNextStartedActivity()).setup().get();
        chooseUnit(rent, "10x10", "Unit #2001");
        // The default plan's total for this unit at 502.
        waitFor(() -> total(rent).equals("$104.50"));
        // 502 requires insurance: no decline row.
        rent.findViewById(R.id.insurance).performClick();
        waitFor(() -> row(content(rent), "Covers up to $5,000.00") != null);
        assertNull(row(content(rent), "Decline Protection"));
        row(content(rent), "Covers up to $5,000.00").performClick();
        waitFor(() -> total(rent).equals("$110.00"));

        rent.findViewById(R.id.rent).performClick();
        // Without a signed-in user, tapping rent leads to the registration form first.
        waitFor(() -> fragment(rent) instanceof RegisterFragment && rent.findViewById(R.id.save) != null);
        String[][] form = {{"name", "Vera Visitor"}, {"street", "4 Elm St"}, {"city", "Attalla"}, {"state", "AL"},
                {"zip", "35954"}, {"cell_phone", "2565550177"}, {"email", "vera@"}, {"password", "secret9"},
                {"drivers_license", "AL7654321"}};
        // Each key is also the resource name of its TextInputLayout, which layout() resolves.
        for (String[] field : form) layout(rent, field[0]).getEditText().setText(field[1]);
        // The first save fails on the incomplete email and shows the error on that field.
        rent.findViewById(R.id.save).performClick();
        assertEquals("Please enter a valid email address.", String.valueOf(layout(rent, "email").getError()));
        layout(rent, "email").getEditText().setText("vera@example.com");
        rent.findViewById(R.id.save).performClick();
        takeLicencePhoto(rent, 1); // 502 signs online, so the licence comes before the card
        waitFor(() -> fragment(rent) instanceof RentUnitFragment);
        payWithCard(rent, "Vera Visitor", "4242424242424242");

        // Peeking leaves the started intent in place; the next line takes it so its result can be
        // returned later.
        waitFor(() -> new ComponentName(app, EsignActivity.class)
                .equals(shadowOf(rent).peekNextStartedActivityForResult().intent.getComponent()));
        ShadowActivity.IntentForResult esign = shadowOf(rent).getNextStartedActivityForResult();
        EsignActivity page = Robolectric.buildActivity(EsignActivity.class, esign.intent).setup().get();
        // Walks the e-sign pages until the app's WebViewClient claims a URL; that page then
        // finishes itself with a result.
        signOnline(page.findViewById(R.id.web_view));
        assertTrue(page.isFinishing());
        // Hands the page's result code and data back to RentActivity, as the system would on
        // return.
        shadowOf(rent).receiveResult(esign.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        HomeActivity home = finishRent(rent, "2001");

        assertEquals("vera@example.com", lastBody("register").getAsJsonObject("user").get("email").getAsString());
        JsonObject sent = lastBody("units/rent");
        String[][] fields = {{"first_name", "Vera"}, {"last_name", "Visitor"}, {"address", "4 Elm St"}, {"city", "Attalla"},
                {"state", "AL"}, {"zip", "35954"}, {"driver_license_number", "AL7654321"}, {"email", "vera@example.com"},
                {"insurance_id", "402"}, {"payment_amount", "110.0"}};
        // The field name is the assertion message. A key missing from the body compares as null,
        // so the failure names the missing field.
        for (String[] field : fields) assertEquals(field[0], field[1], sent.has(field[0]) ? sent.get(field[0]).getAsString() : null);
        // Only the digits are compared, so the app may format the phone number in any way.
        assertEquals("2565550177", sent.get("cell_phone").getAsString().replaceAll("\\D", ""));
        JsonObject user = last("users");
        assertEquals("vera@example.com", user.get("email").getAsString());
        assertEquals("Vera", user.getAsJsonObject("service_data").get("first_name").getAsString());
        // The newly registered user becomes the unit's tenant.
        assertEquals(user.get("id"), unit("2001").get("tenant_id"));
        // The online signature is recorded, and the contract upload is not empty.
        assertTrue(last("esign").get("signed").getAsBoolean());
        assertTrue(last("uploads").get("size").getAsInt() > 0);
        waitFor(() -> texts(content(home)).contains("Unit C201"));
    }

    @Test
    public void licenceWithoutFaceAndBadCardsAreRefused() throws Exception {
        RentActivity rent = openRentFromHome();
        chooseUnit(rent, "10x10", "Unit #1004");
        // This unit's default total at 501.
        waitFor(() -> total(rent).equals("$108.50"));
        rent.findViewById(R.id.rent).performClick();
        clickOk();
        signTerms(rent, "Terry Tenant");

        // No face in any of the four turns of the photo: refused, and the terms stay.
        takeLicencePhoto(rent, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to verify your licence. Please take another picture.", ShadowToast.getTextOfLatestToast());
        // The 640x400 photo is searched four times, each time a quarter turn further, so width and
        // height swap on every try.
        assertEquals(List.of("640x400", "400x640", "640x400", "400x640"), ShadowFaceDetector.searched);
        assertTrue(fragment(rent) instanceof TermsFragment);

        // Next reopens the licence notice that takeLicencePhoto answers with OK.
        rent.findViewById(R.id.next).performClick();
        takeLicencePhoto(rent, 1);
        waitFor(() -> fragment(rent) instanceof RentUnitFragment);
        // The request count before paying; if it is unchanged later, nothing was sent.
        int sent = server.requests().size();
        // A card without the name on it is not valid, and is not sent.
        payWithCard(rent, "", "4242424242424242");
        assertEquals("Card is in-valid.", dialogMessage());
        assertEquals(sent, server.requests().size());
        // Dismisses the invalid-card dialog before the next attempt.
        clickOk();

        // A declined card shows the server's reason, and the unit stays free.
        payWithCard(rent, "Terry Tenant", StorageApiServer.DECLINED_CARD);
        waitFor(() -> "Your card was declined.".equals(dialogMessage()));
        // The pay button is enabled again, so the tenant can retry after a decline.
        assertTrue(rent.findViewById(R.id.action_button).isEnabled());
        assertFalse(unit("1004").has("tenant_id"));
        // A declined card leaves no payment on the server.
        assertEquals(0, server.state().getAsJsonArray("payments").size());
    }

    // ---- helpers ----

    /** Signs the tenant in at 501 with unit A101 selected, stored as the sign-in screens store it, and taps Home's rent row. */
    private RentActivity openRentFromHome() {
        signIn("tenant@example.com", "secret1");
        prefs.setLocation(location("501"));
        AtomicReference<Unit> unit = new AtomicReference<>();
        // Takes the first of the signed-in user's units from the API callback.
        ApiService.getUserUnits((units, e) -> unit.set(units.get(0)));
        waitFor(() -> unit.get() != null);
        AtomicReference<Boolean> selected = new AtomicReference<>();
        // Selects that unit with its access code. The callback stores the result in prefs the way
        // the sign-in screens do, before Home reads it.
        ApiService.unitSelect(unit.get().unitId, unit.get().accessCode, "501", (data, e) -> {
            prefs.setServiceData(data, true);
            prefs.setCurrentUnit(unit.get());
            selected.set(true);
        });
        waitFor(() -> selected.get() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        waitFor(() -> row(content(home), "Rent Unit/Pricing") != null);
        row(content(home), "Rent Unit/Pricing").performClick();
        // The rent row only records a started intent, which is then built into RentActivity by
        // hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RentActivity.class, intent).setup().get();
    }

    private Location location(String id) {
        AtomicReference<Location> result = new AtomicReference<>();
        // The third callback argument is ignored; only the fetched Location is kept.
        ApiService.getLocation(id, (location, e, local) -> result.set(location));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Picks the type, then the unit, which must be the only one of that type offered at the site. */
    private void chooseUnit(FragmentActivity activity, String type, String unit) {
        waitFor(() -> row(content(activity), type) != null);
        row(content(activity), type).performClick();
        waitFor(() -> row(content(activity), unit) != null);
        // Lists every shown "Unit #" row, so any other unit of the same type fails the test.
        assertEquals(List.of(unit), texts(content(activity)).stream().filter(t -> t.startsWith("Unit #")).collect(Collectors.toList()));
        row(content(activity), unit).performClick();
    }

    private void pickInsurance(FragmentActivity activity, String plan) {
        // Opens the plan list, taps the plan, then waits for the insurance button, which means the
        // unit screen is back.
        activity.findViewById(R.id.insurance).performClick();
        waitFor(() -> row(content(activity), plan) != null);
        row(content(activity), plan).performClick();
        waitFor(() -> activity.findViewById(R.id.insurance) != null);
    }

    private void signTerms(FragmentActivity activity, String name) {
        waitFor(() -> fragment(activity) instanceof TermsFragment && activity.findViewById(R.id.agree) != null);
        View next = activity.findViewById(R.id.next);
        ((CheckBox) activity.findViewById(R.id.agree)).setChecked(true);
        // Ticking the box alone leaves Next disabled; the typed name is also required.
        assertFalse(next.isEnabled());
        ((EditText) activity.findViewById(R.id.tap_here)).setText(name);
        assertTrue(next.isEnabled());
        next.performClick();
    }

    /** OK on the notice, then the camera writes a JPEG with the given number of faces into the file the app gave, and answers OK. */
    private void takeLicencePhoto(FragmentActivity activity, int faces) throws Exception {
        // Answers the notice about the licence photo; the app then starts the camera for a result.
        clickOk();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider serves its external Pictures folder as "pictures" (res/xml/file_paths).
        assertEquals("com.drasavel.storage.fileprovider", output.getAuthority());
        assertEquals("pictures", output.getPathSegments().get(0));
        // Maps the content URI's last segment to the file in the app's external Pictures folder.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The app creates the file before starting the camera.
        assertTrue(photo.exists());
        // A blank 640x400 image: its size is what the detector shadow records, and the pixels are
        // never examined.
        ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Set before the result is delivered, because detection runs on receipt.
        ShadowFaceDetector.facesInPhoto = faces;
        // The data intent is null, since the photo was already written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    private void payWithCard(FragmentActivity activity, String name, String number) {
        // The number, expiry and security code are found by tag inside the card widget; expiry and
        // security code are always the same values.
        View card = activity.findViewById(R.id.card_input_widget);
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) card.findViewWithTag("card_number")).setText(number);
        ((EditText) card.findViewWithTag("expiry")).setText("03/39");
        ((EditText) card.findViewWithTag("cvc")).setText("123");
        activity.findViewById(R.id.action_button).performClick();
    }

    /** Acts as the WebView: loads each page and follows its link or refresh, asking the app's client first. */
    private void signOnline(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // At most three page loads; if the app's client never claims a URL in that span, the
        // method throws below.
        for (int page = 0; page < 3; page++) {
            String html;
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Takes the first href value or meta-refresh url= value up to its closing quote; the
            // page HTML is the message if neither is present.
            Matcher next = Pattern.compile("(?:href=\"|url=)([^\"]+)\"").matcher(html);
            assertTrue(html, next.find());
            url = next.group(1);
            // A true return means the app handled this URL itself, which marks the end of the
            // e-sign flow.
            if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) return;
        }
        throw new AssertionError("the e-sign pages never reached the app's end page");
    }

    /** OK on the success dialog, which names the server's access code, leads to Home. */
    private HomeActivity finishRent(FragmentActivity rent, String unitId) {
        // The success message arrives after the server answers, so the test waits for its start
        // before checking the text in full.
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Your move in is complete."));
        assertTrue(dialogMessage().startsWith("Your move in is complete. Your access code is "
                + unit(unitId).get("access_code").getAsString() + ". "));
        clickOk();
        Intent intent = shadowOf(rent).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // RentActivity finishes itself on the way to Home.
        assertTrue(rent.isFinishing());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private void clickOk() {
        waitFor(() -> dialogMessage() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    private static TextInputLayout layout(Activity activity, String id) {
        // Looks up the view id by its resource name, for example "email" resolves to R.id.email.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** The move-in total on the unit screen ("" while it is not shown). */
    private static String total(Activity activity) {
        TextView total = activity.findViewById(R.id.total);
        // Hidden or not yet created counts as "", so waitFor can poll it safely.
        return total == null || !total.isShown() ? "" : total.getText().toString();
    }

    private static Fragment fragment(FragmentActivity activity) {
        // Every screen of the flow sits in the R.id.fragment container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static View content(Activity activity) {
        return activity.findViewById(R.id.fragment);
    }

    /** The shown list row (a RecyclerView child) with a text that starts with the given one. */
    private static View row(View view, String text) {
        // Hidden subtrees are skipped, so rows on screens that are still fading out never match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            // A match outside any list returns null for that branch, and the search goes on
            // through the siblings.
            return row.getParent() instanceof RecyclerView ? row : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JsonObject unit(String id) {
        for (JsonElement u : server.state().getAsJsonArray("units")) {
            if (u.getAsJsonObject().get("id").getAsString().equals(id)) return u.getAsJsonObject();
        }
        // Unit ids are compared as strings; a missing unit fails the test.
        throw new AssertionError("no unit " + id);
    }

    private JsonObject last(String list) {
        JsonArray items = server.state().getAsJsonArray(list);
        // Throws if the list is empty.
        return items.get(items.size() - 1).getAsJsonObject();
    }

    private JsonObject lastBody(String path) {
        JsonObject found = null;
        // Scans every recorded request and keeps the last match; returns null if there is none.
        for (JsonObject r : server.requests()) if (r.get("path").getAsString().equals(path)) found = r.getAsJsonObject("body");
        return found;
    }
}
