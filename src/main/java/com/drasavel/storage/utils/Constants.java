package com.drasavel.storage.utils;

public class Constants {
    /**
     * Request code for SelectUnitActivity started for a result.
     */
    public static final int SELECT_UNIT_RESULT = 4512;
}
