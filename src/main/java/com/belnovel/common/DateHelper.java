package com.belnovel.common;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

    private DateHelper() {
    }

    /**
     * A new ISO-8601 formatter in UTC, e.g. "2024-03-01T09:30:00Z". A new one each call, since
     * SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat generateUTCDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
