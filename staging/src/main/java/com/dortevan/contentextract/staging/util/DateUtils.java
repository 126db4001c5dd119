package com.dortevan.contentextract.staging.util;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Date utilities
 *
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Find latest date from two dates
     *
     * @param date1 first date
     * @param date2 second date
     * @return latest date of the inputs
     */
    public static LocalDateTime findLatestDate(LocalDateTime date1, LocalDateTime date2) {
        LocalDateTime result;
        if (date1 == null && date2 != null) {
            result = date2;
        } else if (date1 != null && date2 == null) {
            result = date1;
        } else if (date1 == null) {
            result = null;
        } else {
            // Equal dates return date2, since isAfter is false for equal values.
            result = date1.isAfter(date2) ? date1 : date2;
        }
        return result;
    }

    /**
     * Get the minutes between two dates. (whole minutes only -- not partial minutes).
     *
     * @param start the start date
     * @param end the end date
     * @return minutes between dates
     */
    public static long getMinutesBetween(LocalDateTime start, LocalDateTime end) {
        // Truncates partial minutes and is negative when end precedes start, e.g. 10:00 to
        // 10:59:59 gives 59, reversed gives -59.
        return ChronoUnit.MINUTES.between(start, end);
    }
}
