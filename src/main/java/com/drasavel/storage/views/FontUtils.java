package com.drasavel.storage.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drasavel.storage.R;

/**
 * The app's fonts: Metropolis for its own views and for styled parts of a text.
 */
public class FontUtils {

    /**
     * Bold text (textStyle="bold" in the layout) gets Metropolis Bold, all other text Metropolis
     * Regular.
     */
    static void setFont(TextView view) {
        Typeface current = view.getTypeface();
        int font = current != null && current.isBold() ? R.font.metropolis_bold : R.font.metropolis_regular;
        view.setTypeface(ResourcesCompat.getFont(view.getContext(), font));
    }

    /**
     * Returns text with the characters from start to end drawn in the font fontRes, with the
     * Typeface style (e.g. Typeface.BOLD) and at size dp.
     */
    public static SpannableString setStyleSpan(Context context, String text, int start, int end, int fontRes, int size, int style) {
        SpannableString spannable = new SpannableString(text);
        Typeface typeface = Typeface.create(ResourcesCompat.getFont(context, fontRes), style);
        spannable.setSpan(new FontSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
