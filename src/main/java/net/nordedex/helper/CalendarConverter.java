package net.nordedex.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.schema.ElementType;

/**
 * Reads the profile's stored dates ("dd-MM-yyyy") and month-years ("MM-yyyy"), months 1-based in
 * the text, and formats them for display.
 */
public final class CalendarConverter {

    private static final Pattern DATE = Pattern.compile("(\\d{1,2})-(\\d{1,2})-(\\d{4})");
    private static final Pattern MONTH_YEAR = Pattern.compile("(\\d{1,2})-(\\d{4})");

    private CalendarConverter() {
    }

    /**
     * Local midnight of the date, or null for null or text that is not a real date.
     */
    public static Calendar from(String ddMMyyyy) {
        Matcher m = match(DATE, ddMMyyyy);
        return m == null ? null : calendar(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /**
     * The first day of the month, or null.
     */
    public static Calendar fromMonthYear(String MMyyyy) {
        Matcher m = match(MONTH_YEAR, MMyyyy);
        return m == null ? null : calendar(1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    public static Calendar fromMonthYearString(String value) {
        return fromMonthYear(value);
    }

    /**
     * Dates and month-years in the device's format; any other type, and values that do not parse,
     * are returned unchanged.
     */
    public static String getLocaleFormattedDate(String value, ElementType type, Context ctx) {
        if (type == null || value == null) {
            return value;
        }
        if (type.type == ElementType.Type.DATE) {
            Calendar date = from(value);
            if (date != null) {
                return DateFormat.getDateFormat(ctx).format(date.getTime());
            }
        } else if (type.type == ElementType.Type.MONTHYEAR) {
            Calendar monthYear = fromMonthYear(value);
            if (monthYear != null) {
                Locale locale = Locale.getDefault();
                return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMyyyy"), locale).format(monthYear.getTime());
            }
        }
        return value;
    }

    private static Matcher match(Pattern pattern, String value) {
        if (value == null) {
            return null;
        }
        Matcher m = pattern.matcher(value.trim());
        return m.matches() ? m : null;
    }

    private static Calendar calendar(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setLenient(false);
        c.set(year, month - 1, day);
        try {
            c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        c.setLenient(true);
        return c;
    }
}
