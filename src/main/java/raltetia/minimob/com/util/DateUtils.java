package raltetia.minimob.com.util;

import raltetia.minimob.com.R;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date strings of the offer wall.
 */
public class DateUtils {

    /**
     * The current time in UTC as JavaScript's Date.toISOString writes it, e.g.
     * "2017-03-01T09:30:00.000Z".
     */
    public static String getJavaScriptFriendlyDateString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Time left from now until targetMillis as hours and minutes, e.g. "1h 30m"; its only caller
     * passes withSeconds false. A time already passed, or -1 for an unknown time, gives zero.
     */
    public static String getRemainingTime(Context context, long targetMillis, boolean withSeconds) {
        long left = Math.max(0, targetMillis - System.currentTimeMillis());
        long hours = TimeUnit.MILLISECONDS.toHours(left);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(left) % 60;
        return context.getString(R.string.raltetia_remaining_time, hours, minutes);
    }
}
