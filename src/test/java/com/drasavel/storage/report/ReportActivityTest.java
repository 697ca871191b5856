/*
 * Robolectric tests of the issue-report screen, reached from the home list row and from the
 * floating nav button. Each test starts from the home screen built in the @Before method, then
 * uses startedReport to open the ReportActivity that home launched. The tests drive the photo flow
 * by playing the camera app and answering the permission prompt themselves. They check the form
 * rules and the server's refusal, and they confirm that a sent report ends up as the last incident
 * in the server's state.
 */
package com.drasavel.storage.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;


import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ReportActivityTest extends AppTestBase {

    private HomeActivity home;

    /** Signed in with A101 at 501, on the home screen; the device has a camera app. */
    @Before
    public void openHome() throws Exception {
        // The camera app is installed before the home screen is built, so that it is already
        // present when the report screen starts.
        installCamera();
        signInWithUnit("A101", 501);
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
    }

    private ReportActivity startedReport() {
        // This reads the intent that the last click on home started, so it must be called once
        // after each click that opens the report screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    /** The camera app: writes a small JPEG where the app asked (or nothing when cancelled) and answers. */
    private void camera(ReportActivity activity, int result) throws Exception {
        // The capture intent is taken from the activity's queue of results it is waiting for. That
        // queue only holds it after take_photo was clicked with the camera permission granted.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        if (result == Activity.RESULT_OK) {
            Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // the provider's "pictures" root is getExternalFilesDir(DIRECTORY_PICTURES)
            assertEquals("pictures", uri.getPathSegments().get(0));
            // The first path segment, pictures, maps to the external pictures directory, and the
            // last segment is the file name. The JPEG is therefore written exactly where the
            // activity expects to read it.
            File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
            // An 8x8 image is enough to make a real JPEG file. Its headers alone push the recorded
            // size past the 100-byte check in the first test.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        // The result goes back with null data, as a capture app that writes to EXTRA_OUTPUT may
        // do. The activity has to find the photo through the URI it supplied.
        shadowOf(activity).receiveResult(capture.intent, result, null);
    }

    private void send(ReportActivity activity, String message) {
        ((EditText) activity.findViewById(R.id.message)).setText(message);
        activity.findViewById(R.id.send).performClick();
    }

    private JsonObject lastIncident() {
        // The server mutates state under this same lock while it handles a request, so reading it
        // here cannot race a request thread.
        synchronized (server.state()) {
            JsonArray incidents = server.state().getAsJsonArray("incidents");
            // Gives null when no incident exists. Otherwise it returns a deep copy, so later
            // server changes cannot alter what the test inspects after the lock is released.
            return incidents.size() == 0 ? null : incidents.get(incidents.size() - 1).getAsJsonObject().deepCopy();
        }
    }

    @Test
    public void reportWithPhotoFromHomeList() throws Exception {
        clickRow(home.getWindow().getDecorView(), "Report Issue");
        ReportActivity activity = startedReport();
        // The permission is granted before the click, so take_photo goes straight to the capture
        // intent and no permission request comes first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.take_photo).performClick();
        camera(activity, Activity.RESULT_OK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo).getVisibility());

        send(activity, "The door of A101 is jammed.");
        // The reply arrives asynchronously, so the test waits for the success toast before it
        // checks that the screen finished.
        waitFor(() -> "Your report was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        JsonObject incident = lastIncident();
        assertEquals(1001, incident.get("unit_id").getAsInt());
        assertEquals("The door of A101 is jammed.", incident.get("message").getAsString());
        JsonObject file = incident.getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("photo", file.get("part").getAsString());
        assertTrue(file.get("name").getAsString().endsWith(".jpg"));
        assertTrue(file.get("size").getAsInt() > 100);
    }

    @Test
    public void reportRulesFromFloatingNav() throws Exception {
        home.findViewById(R.id.report).performClick();
        ReportActivity activity = startedReport();
        // The request count is taken here so the next check can prove that an empty message sent
        // nothing to the server.
        int requests = server.requests().size();

        // a message is required
        send(activity, "");
        assertEquals("This field is required.", ((EditText) activity.findViewById(R.id.message)).getError().toString());
        assertEquals(requests, server.requests().size());

        // camera permission refused: no capture
        activity.findViewById(R.id.take_photo).performClick();
        // Robolectric records a permission request as a started activity carrying this action,
        // which shows that no capture was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission was denied.", ShadowToast.getTextOfLatestToast());

        // granted, then the capture is cancelled: no photo
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        camera(activity, Activity.RESULT_CANCELED);
        // A cancelled capture leaves the photo view hidden, and the later successful send is
        // expected to carry zero files.
        assertEquals(View.GONE, activity.findViewById(R.id.photo).getVisibility());

        // the server refuses (the unit left the account): the screen stays
        synchronized (server.state()) {
            // Once the unit's tenant is changed, the signed-in user no longer holds it, so the
            // incident route answers with an error and stores nothing.
            server.state().getAsJsonArray("units").get(0).getAsJsonObject().addProperty("tenant_id", 99);
        }
        send(activity, "Light is out");
        waitFor(() -> "The report could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(lastIncident());

        // sent without a photo
        synchronized (server.state()) {
            // The following send only succeeds after tenant_id is set back to 7, so the signed-in
            // user must hold the unit under that id.
            server.state().getAsJsonArray("units").get(0).getAsJsonObject().addProperty("tenant_id", 7);
        }
        send(activity, "Light is out");
        waitFor(activity::isFinishing);
        assertEquals("Light is out", lastIncident().get("message").getAsString());
        assertEquals(0, lastIncident().getAsJsonArray("files").size());
    }
}
