/*
 * Text and number helpers: UTF-8 encoding, lenient parsing that turns bad input into 0,
 * fixed-decimal formatting and scaling by screen density.
 */
package com.ktool;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ByteUtils {
    private ByteUtils() {
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A blank or unreadable value counts as 0. */
    public static double toDouble(String s) {
        try {
            // A null s makes trim throw, and the catch turns that into 0 as well.
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Takes decimal text such as "2.000"; the fraction is dropped. */
    public static int toInt(String s) {
        // The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2; values beyond int
        // range clamp to Integer.MAX_VALUE or MIN_VALUE.
        return (int) toDouble(s);
    }

    public static String format(double value, int decimals) {
        // Locale.US keeps a dot as the decimal separator, so format(3.14159, 2) gives "3.14"; a
        // negative decimals makes an invalid format.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** Text that is not a number is returned trimmed, as it is. */
    public static String format(String value, int decimals) {
        try {
            return format(Double.parseDouble(value.trim()), decimals);
        } catch (RuntimeException e) {
            return value == null ? "" : value.trim();
        }
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
