// Stand-in for OneSignal's OSNotificationOpenResult (com.onesignal:OneSignal is not served).
// The app only receives it in its NotificationOpenedHandler and logs it.
package com.onesignal;

public class OSNotificationOpenResult {
}
