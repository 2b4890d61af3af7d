package raltetia.minimob.com.listener;

/**
 * Optional for a host with a drawer layout: it opens its own daily rewards notification settings.
 */
public interface RalteTiaDailyRewardsNotificationSettingsLaunchListener {

    void onLaunchDailyRewardsNotificationSettings();
}
