/*
 * Runs once per start intent on the IntentService worker thread. It builds the tap intent, wraps
 * it in a PendingIntent, posts one notification and records in RalteTiaConfig that the reminder
 * was sent. The incoming intent carries nothing that this service reads.
 */
package raltetia.minimob.com.service;

import raltetia.minimob.com.R;
import raltetia.minimob.com.util.RalteTiaConfig;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Started by the daily alarm that RalteTiaUtils schedules; posts the reminder to collect the daily
 * reward. A tap opens the activity configured for notifications, or the app's launcher activity.
 */
public class DailyRewardsNotificationIntentService extends IntentService {
    private static final String TAG = "DailyRewardsNotifSrv";
    /**
     * A fixed id, so a new reminder replaces any earlier one still showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1234;

    public DailyRewardsNotificationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RalteTiaConfig config = RalteTiaConfig.getInstance(getApplicationContext());
        String activity = config.getActivityForGcmNotificationIntent();
        // With setClassName(this, ...) the class is looked up in this app's own package, so a
        // configured value must be a full class name inside it.
        Intent tapIntent = activity.isEmpty()
                ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent().setClassName(this, activity);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the new
        // intent's extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.daily_rewards_notification_title))
                .setContentText(getString(R.string.daily_rewards_notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
        // Set only after notify returns, so the flag marks a reminder that was actually posted.
        config.setDailyRewardsNotificationSent(true);
    }
}
