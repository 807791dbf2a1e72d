/*
 * Enumerates calendar granularities from day to era. Each unit can truncate a time to the start of
 * its period, step by whole periods, and format a time. Truncation walks sCalendarFields from the
 * finest field upward and resets every field finer than the unit's own. Display formats are built
 * per locale from the skeletons, and format rebuilds them when the default locale changes.
 */
package com.teltario.gallery.util;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum TimeUnit {
    DAY(Calendar.DATE, "MMMdEEEE", "yyyyMMMdEEEE"),
    MONTH(Calendar.MONTH, "MMMM", "yyyyMMMM"),
    YEAR(Calendar.YEAR, "yyyy"),
    ERA(Calendar.ERA, "yyyyMMMdEEEE");


    /**
     * Ordered from finest to coarsest. truncate relies on this order and on Calendar field
     * constants getting smaller as fields get coarser.
     */
    private static final List<Integer> sCalendarFields =
            Collections.unmodifiableList(
                    Arrays.asList(
                            Calendar.MILLISECOND,
                            Calendar.SECOND,
                            Calendar.MINUTE,
                            Calendar.HOUR_OF_DAY,
                            Calendar.DATE,
                            Calendar.MONTH,
                            Calendar.YEAR,
                            Calendar.ERA));
    private static Locale sCachedLocale = null;

    /**
     * Update {@link #mDisplayFormatters} if needed for new Locale.
     *
     * @return whether {@link #mDisplayFormatters} was updated.
     */
    public static synchronized boolean updateFormatters() {
        // Compares by reference, so a new but equal Locale object still triggers a rebuild.
        final boolean localeChanged = sCachedLocale != Locale.getDefault();
        if (localeChanged) {
            sCachedLocale = Locale.getDefault();
            for (final TimeUnit timeUnit : TimeUnit.values()) {
                final List<SimpleDateFormat> tmp =
                        new ArrayList<>(timeUnit.kFormatSkeletons.size());
                for (final String skeleton : timeUnit.kFormatSkeletons) {
                    tmp.add(
                            new SimpleDateFormat(
                                    DateFormat.getBestDateTimePattern(sCachedLocale, skeleton),
                                    sCachedLocale));
                }
                // Each list is locked during the swap, so format never sees it half filled.
                synchronized (timeUnit.mDisplayFormatters) {
                    timeUnit.mDisplayFormatters.clear();
                    timeUnit.mDisplayFormatters.addAll(tmp);
                }
            }
        }
        return localeChanged;
    }

    /**
     * Returns the finest unit whose period contains both times. For example, two times in the same
     * month but on different days truncate to different values under DAY and to the same value
     * under MONTH, so MONTH is returned. Equal times return DAY, and times in different eras fall
     * through to ERA.
     */
    public static TimeUnit findMinCommonUnit(long fromTime, long toTime) {
        if (fromTime == toTime) {
            return values()[0];
        }

        TimeUnit minUnit = TimeUnit.ERA;
        final TimeUnit units[] = TimeUnit.values();
        for (TimeUnit unit : units) {
            final long t1 = unit.truncate(fromTime);
            final long t2 = unit.truncate(toTime);
            if (t1 == t2) {
                minUnit = unit;
                break;
            }
        }
        return minUnit;
    }

    private final int kCalendarField;
    private final List<String> kFormatSkeletons;

    /**
     * For DAY and MONTH, index 0 omits the year and index 1 includes it. YEAR and ERA have one
     * entry each.
     */
    private final List<SimpleDateFormat> mDisplayFormatters = new ArrayList<>();

    TimeUnit(int calendarField, String... formatSkeletons) {
        kCalendarField = calendarField;
        kFormatSkeletons = Collections.unmodifiableList(Arrays.asList(formatSkeletons));
    }

    public String format(long time) {
        final long curTime = System.currentTimeMillis();

        // 2 days before today - one day after today
        if ((this == DAY) &&
                (DAY.addOffset(DAY.truncate(curTime), -2) <= time) &&
                (time < DAY.addOffset(DAY.truncate(curTime), 1))) {

            // Inside that window, the result is a relative day phrase from DateUtils, rounded to
            // whole days.
            return (String) DateUtils.getRelativeTimeSpanString(
                    time,
                    curTime,
                    DateUtils.DAY_IN_MILLIS);
        }
        updateFormatters();
        synchronized (mDisplayFormatters) {
            final int idx;
            // The year-free format is used for times in the current year. For example, MONTH
            // formats a time from last year with index 1, which includes the year.
            if (mDisplayFormatters.size() <= 1 || (YEAR.truncate(System.currentTimeMillis()) == YEAR.truncate(time))) {
                idx = 0;
            } else {
                idx = 1;
            }
            return mDisplayFormatters.get(idx).format(time);
        }
    }

    /**
     * Steps by whole units of this field in the default calendar and time zone. offset may be
     * negative.
     */
    public long addOffset(long time, int offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(kCalendarField, offset);
        return calendar.getTimeInMillis();
    }

    public long truncate(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // For MONTH, this zeroes milliseconds through hour of day, sets the date to 1 and stops at
        // MONTH, giving midnight on the first of the month. The date is set to 1 because it counts
        // from 1; the other fields, including month and year, are set to 0.
        for (int field : sCalendarFields) {
            if (field <= kCalendarField) {
                break;
            }
            calendar.set(field, field == Calendar.DATE ? 1 : 0);
        }
        return calendar.getTimeInMillis();
    }
}
