/*
 * Opens a date picker that starts on today's date and, once the user sets a date, sends a move-out
 * request for the given unit with that date. The server's answer is shown as one of two fixed
 * toasts, so the caller gets no result back.
 */
package com.drasavel.storage.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.Toast;

import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;

import java.util.Calendar;

/**
 * Schedules a move-out: the user picks the date, and the answer is shown in a toast.
 */
public class MoveOutUtils {

    public static void doMoveOut(final Context context, final Unit unit) {
        Calendar today = Calendar.getInstance();
        // The picker's month is zero-based, like Calendar.MONTH, so it goes straight into
        // Calendar.set without any adjustment.
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            // A fresh Calendar keeps the current time of day; only the year, month and day are
            // replaced.
            Calendar moveOutDate = Calendar.getInstance();
            moveOutDate.set(year, month, dayOfMonth);
            ApiService.moveOut(unit, moveOutDate.getTime(), (success, error) -> {
                // Boolean.TRUE.equals counts a null success, which a failed call may send, as a
                // failure instead of unboxing null.
                if (Boolean.TRUE.equals(success)) {
                    Toast.makeText(context, "Your move-out has been scheduled.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Move-out failed. Please contact the office.", Toast.LENGTH_LONG).show();
                }
            });
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("Move-Out Date");
        dialog.show();
    }
}
