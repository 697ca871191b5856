package com.drasavel.storage.utils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentManagerUtils {
    /**
     * Pops every back-stack entry, leaving the activity's first fragment.
     */
    public static void clearBackStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
