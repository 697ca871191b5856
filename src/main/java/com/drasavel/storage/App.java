/*
 * Sets up process-wide services once, when the application starts and before any activity runs. It
 * hands the application to the API service singleton, creates the Branch deep-link instance with
 * instant deep linking turned off, and configures OneSignal push notifications so that opening a
 * notification only writes a log line.
 */
package com.drasavel.storage;

import android.app.Application;
import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.drasavel.storage.services.DrasaVelApiService;

import io.branch.referral.Branch;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DrasaVelApiService.getInstance().setApplication(this);
        Branch.getAutoInstance(getApplicationContext());
        Branch.disableInstantDeepLinking(true);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new NotificationHandler())
                .init();
    }

    /**
     * Opening a notification launches no screen from here; the result is only logged under the
     * "NotificationHandler" tag.
     */
    private class NotificationHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            Log.d("NotificationHandler", "result = " + result.toString());
        }
    }
}
