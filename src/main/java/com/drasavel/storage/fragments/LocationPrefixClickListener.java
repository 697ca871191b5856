/*
 * Click handler that replaces the fragment's code field text with "L", the prefix
 * CodeEditorActionListener reads as a location code, and puts the cursor after it.
 */
package com.drasavel.storage.fragments;

import android.view.View;

class LocationPrefixClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    LocationPrefixClickListener(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void onClick(View v) {
        loginFragment.codeField.setText("L");
        loginFragment.codeField.setSelection(loginFragment.codeField.getText().length());
    }
}
