/*
 * Follows the daily reward reminder from switch to notification. Toggling the switch in
 * RewardsSettingsActivity writes the flag in RalteTiaConfig and sets or cancels a repeating alarm.
 * The alarm's PendingIntent starts DailyRewardsNotificationIntentService, which posts a
 * notification that opens MainActivity. The second test reaches the same on state through the
 * ACTIVATE_REWARD extra instead of a tap.
 */
package raltetia.minimob.com.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import raltetia.minimob.com.R;
import raltetia.minimob.com.service.DailyRewardsNotificationIntentService;
import raltetia.minimob.com.ui.fragment.DailyRewardsFragment;
import raltetia.minimob.com.util.RalteTiaConfig;

/** The rewards settings switch the daily reward reminder on and off. */
@RunWith(RobolectricTestRunner.class)
public class RewardsSettingsActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void switchOnSchedulesDailyReminderThatPostsNotificationAndSwitchOffCancelsIt() {
        RewardsSettingsActivity activity = Robolectric.buildActivity(RewardsSettingsActivity.class).setup().get();
        CompoundButton toggle = (CompoundButton) activity.findViewById(R.id.rewards_settings_daily_switch);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The switch starts off, so the first click turns it on.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(RalteTiaConfig.getInstance(activity).areDailyRewardsNotificationsEnabled());
        // Exactly one alarm, repeating every day, which TimeUnit converts to 86400000 ms.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.interval);

        // The alarm goes off: its service posts the reminder, whose tap opens the launcher activity.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DailyRewardsNotificationIntentService.class.getName(), fired.getComponent().getClassName());
        // The shadow alarm manager does not fire alarms on its own, so the alarm's saved intent is
        // run by hand through the service, as the alarm would deliver it.
        Robolectric.buildIntentService(DailyRewardsNotificationIntentService.class, fired).create().handleIntent();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification, from the single service run above.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.daily_rewards_notification_title),
                shadowOf(notification).getContentTitle().toString());
        // The tap target is read from the contentIntent's saved intent rather than by sending it.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second click turns the switch back off, which must both clear the flag and cancel
        // the alarm, leaving none scheduled.
        toggle.performClick();
        assertFalse(RalteTiaConfig.getInstance(activity).areDailyRewardsNotificationsEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void openedFromTheDailyRewardsPromptItSwitchesTheReminderOn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardsSettingsActivity.class)
                .putExtra(DailyRewardsFragment.ACTIVATE_REWARD, true);
        // setup runs the lifecycle with the extra already in the launching intent, so the switch
        // is on without any click.
        RewardsSettingsActivity activity = Robolectric.buildActivity(RewardsSettingsActivity.class, intent).setup().get();

        assertTrue(((CompoundButton) activity.findViewById(R.id.rewards_settings_daily_switch)).isChecked());
        // One alarm, as after a tap, so the extra schedules the reminder and does not only check
        // the switch.
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }
}
