package com.torvidor.freedialer.view;

import android.text.Spanned;
import android.text.method.DialerKeyListener;

/**
 * A {@link DialerKeyListener} that also accepts digits of other scripts (Arabic-Indic, Devanagari,
 * full-width...) and turns them into ASCII digits before the usual dial-character filtering.
 */
public class UnicodeDialerKeyListener extends DialerKeyListener {

    public static final UnicodeDialerKeyListener INSTANCE = new UnicodeDialerKeyListener();

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder converted = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Character.digit gives the value of any Unicode decimal digit, e.g. 3 for U+0663.
            if (Character.isDigit(c) && (c < '0' || c > '9')) {
                c = Character.forDigit(Character.digit(c, 10), 10);
                changed = true;
            }
            converted.append(c);
        }
        if (!changed) {
            return super.filter(source, start, end, dest, dstart, dend);
        }
        CharSequence filtered = super.filter(converted, 0, converted.length(), dest, dstart, dend);
        // null from the parent means "keep the input as it is": here that is the converted text.
        return filtered != null ? filtered : converted.toString();
    }
}
