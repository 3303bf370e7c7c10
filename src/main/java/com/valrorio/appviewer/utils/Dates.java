/*
 * Date helpers: parsing of a few ISO 8601 forms, formatting that tolerates null, and same-day or
 * same-month checks in the device's default calendar and zone.
 */
package com.valrorio.appviewer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Dates {

    /**
     * Order matters. SimpleDateFormat.parse need not consume the whole string, so the zoned form
     * comes first to keep a zone from being dropped, and the date-only form comes last.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** Parses an ISO 8601 date and time, with or without its zone, or a date alone. */
    public static Date parseDate(String date) throws ParseException {
        for (String pattern : PATTERNS) {
            try {
                // Parsing uses Locale.US so digits and separators read the same on every device; a
                // date-only string fails both time forms and matches the last one.
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        throw new ParseException("Unparseable date: " + date, 0);
    }

    public static String formatDate(Date date, String pattern) {
        // Formatting uses the default locale, so month and day names come out in the user's
        // language; null gives an empty string.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = calendar(a), cb = calendar(b);
        // Year and month are checked first, so the same day number in different months is not the
        // same day.
        return isSameMonth(a, b) && ca.get(Calendar.DAY_OF_MONTH) == cb.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameMonth(Date a, Date b) {
        Calendar ca = calendar(a), cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
