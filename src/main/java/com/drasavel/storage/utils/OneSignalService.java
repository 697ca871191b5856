package com.drasavel.storage.utils;

import com.onesignal.OneSignal;

/**
 * Push tags that let the server target notifications at a user and at a location.
 */
public class OneSignalService {
    private static final String USER_TAG = "user_id";
    private static final String LOCATION_TAG = "location_id";

    public static void setUserTag(int userId) {
        OneSignal.sendTag(USER_TAG, String.valueOf(userId));
    }

    /**
     * The tag holds one user id at a time, so removing it drops whichever id is set.
     */
    public static void removeUserTag(int userId) {
        OneSignal.deleteTag(USER_TAG);
    }

    public static void setLocationTag(int locationId) {
        OneSignal.sendTag(LOCATION_TAG, String.valueOf(locationId));
    }
}
