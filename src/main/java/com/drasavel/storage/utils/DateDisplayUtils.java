/*
 * Holds a shared date format, fixed to the US locale, that shows month, day and four-digit year.
 */
package com.drasavel.storage.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateDisplayUtils {
    /**
     * Month, day and year, e.g. 07/21/2020.
     */
    public static final DateFormat MONTH_YEAR_DAY_DISPLAY_PATTERN = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
}
