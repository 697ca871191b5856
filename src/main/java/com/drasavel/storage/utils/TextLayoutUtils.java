package com.drasavel.storage.utils;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Reads and writes the EditText inside a TextInputLayout, and splits one full name at its first
 * space into first and last name ("Mary Ann Lee" gives "Mary" and "Ann Lee").
 */
public class TextLayoutUtils {

    public static String getText(TextInputLayout layout) {
        return layout.getEditText().getText().toString();
    }

    public static void setText(TextInputLayout layout, String text) {
        layout.getEditText().setText(text);
    }

    public static String getFirstName(TextInputLayout layout) {
        return getFirstName(getText(layout));
    }

    public static String getLastName(TextInputLayout layout) {
        return getLastName(getText(layout));
    }

    public static String getFirstName(String fullName) {
        String name = fullName.trim();
        int space = name.indexOf(' ');
        return space < 0 ? name : name.substring(0, space);
    }

    /**
     * "" when the name has no space.
     */
    public static String getLastName(String fullName) {
        String name = fullName.trim();
        int space = name.indexOf(' ');
        return space < 0 ? "" : name.substring(space + 1).trim();
    }
}
