/*
 * The README's start command: starts the stand-in API server (StorageApiServer) and launches the
 * app's launcher activity, StartupActivity, under Robolectric (the app's host here), pointed at
 * the server through the API_BASE_URL setting. Prints the texts that the first screen shows.
 * Run: mvn -q test -Dtest=RunApp   (not part of the test suite's default includes)
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StorageApiServer server = StorageApiServer.start(Integer.getInteger("port", 0));
        System.out.println("API server: " + server.baseUrl());
        new PrefsHelper(RuntimeEnvironment.getApplication()).setUrl(server.baseUrl());
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("First screen (" + activity.getSupportFragmentManager().getFragments() + "):");
        print(activity.getWindow().getDecorView());
        System.out.println("Requests the server answered:");
        server.requests().forEach(r -> System.out.println("  " + r.get("method").getAsString() + " " + r.get("path").getAsString()));
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
