// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal), which the registry does not
// serve. Only the members the app calls. No notifications arrive here, so the opened handler is
// only kept by the builder. Tags are kept in memory (read them with getTags()).
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final Map<String, String> tags = new HashMap<>();

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;
        private NotificationOpenedHandler handler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            Log.d(TAG, "init: inFocusDisplaying=" + displayOption
                    + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenDisabled
                    + " openedHandler=" + handler);
        }
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            tags.put(key, value);
        }
        Log.d(TAG, "sendTag " + key + "=" + value);
    }

    public static void deleteTag(String key) {
        synchronized (tags) {
            tags.remove(key);
        }
        Log.d(TAG, "deleteTag " + key);
    }

    /** The tags currently set (a copy). */
    public static Map<String, String> getTags() {
        synchronized (tags) {
            return new HashMap<>(tags);
        }
    }
}
