package com.drasavel.storage.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the open screens that must close once a user reaches home. Screens add themselves when
 * set up and remove themselves in onDestroy.
 */
public class ActivityManager {
    private static final Set<Activity> activities = new LinkedHashSet<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Iterates over a copy, since finishing leads to removeActivity.
     */
    public static void finishActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
