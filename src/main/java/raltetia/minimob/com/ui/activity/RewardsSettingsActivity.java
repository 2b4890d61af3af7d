/*
 * Keeps the stored setting and the alarm in step. Each change of the switch, and the optional
 * activation at launch, writes the flag to RalteTiaConfig and then either schedules or cancels the
 * daily alarm through RalteTiaUtils.
 */
package raltetia.minimob.com.ui.activity;

import raltetia.minimob.com.R;
import raltetia.minimob.com.ui.fragment.DailyRewardsFragment;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaUtils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

/**
 * Switches the daily rewards notifications on or off. Opened with ACTIVATE_REWARD set to true, it
 * switches them on at once.
 */
public class RewardsSettingsActivity extends AppCompatActivity {

    private CompoundButton mDailyRewardsSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_settings);
        setTitle(R.string.rewards_settings_title);

        // Only on a fresh start: after a rotation the saved state is non-null, so this does not
        // switch notifications back on after the user turned them off.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra(DailyRewardsFragment.ACTIVATE_REWARD, false)) {
            setDailyRewardsNotificationsEnabled(true);
        }

        // Read after the possible activation above, so the switch shows the value that was just
        // stored.
        mDailyRewardsSwitch = (CompoundButton) findViewById(R.id.rewards_settings_daily_switch);
        mDailyRewardsSwitch.setChecked(RalteTiaConfig.getInstance(this).areDailyRewardsNotificationsEnabled());
        // Attached after setChecked, so setting the initial state does not fire the listener and
        // reschedule the alarm.
        mDailyRewardsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDailyRewardsNotificationsEnabled(isChecked);
            }
        });
    }

    private void setDailyRewardsNotificationsEnabled(boolean enabled) {
        RalteTiaConfig.getInstance(this).setDailyRewardsNotificationsEnabled(enabled);
        if (enabled) {
            RalteTiaUtils.initDailyRewardsNotificationScheduler(this);
        } else {
            RalteTiaUtils.cancelDailyRewardsScheduler(this);
        }
    }
}
