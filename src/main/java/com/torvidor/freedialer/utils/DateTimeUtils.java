package com.torvidor.freedialer.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the server's credit history.
 */
public class DateTimeUtils {

    /**
     * Milliseconds of a server timestamp "yyyy-MM-dd HH:mm:ss" in UTC. An unreadable timestamp
     * gives 0.
     */
    public static long getMillsFromTimeStamp(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(timestamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The date and time in the user's locale and 12/24-hour setting.
     */
    public static String getTimestampTransactionDate(Context context, long millis) {
        Date date = new Date(millis);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
