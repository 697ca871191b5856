/*
 * Handles the keyboard's Done action on the login code field. It clears stored data and
 * preferences but keeps the first-dialog flag, hides the soft keyboard, and then passes the
 * entered text to LoginFragment.getLocation or LoginFragment.getCustomer. All storage and lookups
 * go through the LoginFragment passed to the constructor, which must have created its view so that
 * getActivity() is non-null.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.drasavel.storage.models.User;
import com.drasavel.storage.utils.OneSignalService;

class CodeEditorActionListener implements TextView.OnEditorActionListener {

    final LoginFragment loginFragment;

    CodeEditorActionListener(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done triggers the reset and lookup; every other action skips straight to the return
        // below.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginFragment.storageManager.clearAsync();

            // The user and the map-warning flag are read before prefsHelper.clear(), so both come
            // from the settings as they were before the reset.
            User user = loginFragment.prefsHelper.getUser();
            if (user != null) {
                OneSignalService.removeUserTag(user.id);
            }

            boolean hasShownMapWarning = loginFragment.prefsHelper.seenFirstDialog();
            loginFragment.prefsHelper.clear();

            // keep the first-dialog flag across the reset
            if (hasShownMapWarning) {
                loginFragment.prefsHelper.setSeenFirstDialogDialog();
            }

            v.clearFocus();
            // getCurrentFocus() can be null right after v.clearFocus(); the fresh View stands in
            // so that getWindowToken() is never called on null.
            InputMethodManager in = (InputMethodManager) loginFragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = loginFragment.getActivity().getCurrentFocus();
            if (view == null) {
                view = new View(loginFragment.getActivity());
            }
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
            final String enteredText = v.getText().toString();
            // An empty entry gives an empty indicator, so substring(0, 1) never runs on an empty
            // string. Empty text then goes to getCustomer("").
            String indicator = enteredText.isEmpty() ? "" : enteredText.toLowerCase().substring(0, 1);
            // a leading "l" marks a location code, anything else is a customer code
            if (indicator.equals("l")) {
                // Drops the prefix character: "L42" and "l42" both send "42".
                String code = enteredText.substring(1, enteredText.length());
                loginFragment.getLocation(code);
            } else {
                loginFragment.getCustomer(enteredText);
            }
        }
        // Returns true for every action, so the editor's default handling never runs.
        return true;
    }
}
