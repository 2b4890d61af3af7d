/*
 * Static helpers used across the app: reading a device identifier, filling a shared empty-state
 * layout, checking whether usage-stats access was granted, and scheduling or cancelling a daily
 * repeating alarm that starts DailyRewardsNotificationIntentService. The scheduling pair builds
 * the same intent with the same request code, so the cancel call matches the PendingIntent the
 * scheduler created. Both record the new state through RalteTiaConfig.
 */
package raltetia.minimob.com.util;

import raltetia.minimob.com.R;
import raltetia.minimob.com.service.DailyRewardsNotificationIntentService;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class RalteTiaUtils {
    public final static String TAG = "ralteTiaUtils";

    /**
     * Any exception from the telephony lookup, such as a denied permission or a null id, falls
     * through to the ANDROID_ID from secure settings instead.
     */
    public static String getDeviceId(Context ctx) {
        String deviceId;

        try {
            final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId().isEmpty() ? "" : telephonyManager.getDeviceId();

        } catch (Exception e) {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    /**
     * parentView must contain the four empty_view ids used below; otherwise findViewById returns
     * null and the setters throw.
     */
    public static void initEmptyView(View parentView, int objectsColor, int image, String title,
                                     String upperText, String lowerText) {
        ImageView imageView = (ImageView) parentView.findViewById(R.id.empty_view_image);
        TextView titleText = (TextView) parentView.findViewById(R.id.empty_view_title);
        TextView upperInfo = (TextView) parentView.findViewById(R.id.empty_view_message_above);
        TextView lowerInfo = (TextView) parentView.findViewById(R.id.empty_view_message_below);
        imageView.setImageResource(image);
        titleText.setText(title);
        upperInfo.setText(upperText);
        lowerInfo.setText(lowerText);
        // -1 means keep the layout's own colors; since opaque white is also -1 as an int color,
        // white cannot be applied through this path.
        if (objectsColor != -1) {
            imageView.setColorFilter(objectsColor);
            titleText.setTextColor(objectsColor);
            upperInfo.setTextColor(objectsColor);
            lowerInfo.setTextColor(objectsColor);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkIfAppHasAccessPermission(Context context) {
        boolean hasAccessPermission = false;
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED or a failed lookup of the app's
            // own package all give false.
            hasAccessPermission = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return hasAccessPermission;
    }

    public static void initDailyRewardsNotificationScheduler(Context ctx) {
        Intent intent = new Intent(ctx, DailyRewardsNotificationIntentService.class);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Request code 1234 with the same intent yields the same PendingIntent each time, and
        // setRepeating then replaces any earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger comes 24 hours after now, so an alarm scheduled at 09:00 first fires
        // at 09:00 the next day and then every 24 hours; RTC_WAKEUP wakes the device for it.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24),
                TimeUnit.HOURS.toMillis(24), pendingIntent);
        RalteTiaConfig.getInstance(ctx).setDailyRewardsNotificationSent(true);
    }

    public static void cancelDailyRewardsScheduler(Context ctx) {
        Intent intent = new Intent(ctx, DailyRewardsNotificationIntentService.class);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Flags 0 still match the scheduler's PendingIntent, because matching depends on the
        // intent and request code, not on the flags.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 1234, intent, 0);
        mgr.cancel(pendingIntent);
        RalteTiaConfig.getInstance(ctx).setDailyRewardsNotificationSent(false);
    }
}
