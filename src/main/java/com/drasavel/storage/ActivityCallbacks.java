package com.drasavel.storage;

import androidx.fragment.app.Fragment;

/**
 * What a hosting activity offers its fragments: the toolbar title, the floating nav and the
 * fragment container.
 */
public interface ActivityCallbacks {
    void setFabVisibility(boolean visible);

    void setFragment(Fragment fragment);

    void setFragment(Fragment fragment, boolean addToBackStack, String backStackName);

    void setActionBarTitle(String title, boolean displayBackButton);

    void setActionBarTitle(int resId, boolean displayBackButton);
}
