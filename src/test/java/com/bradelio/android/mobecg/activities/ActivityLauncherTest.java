/*
 * Checks what launching ActivityLauncher does with the stored settings, the folder-check alarm and
 * the transfer run, each test starting from Robolectric's fresh app state. A launch either stores
 * the default Settings or keeps stored ones of the current version with the busy flag reset. It
 * then schedules a repeating alarm for RegularFolderCheckService, starts MainActivity and finishes
 * itself. The transfer service is started only when a network counts as online.
 */
package com.bradelio.android.mobecg.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.service.RegularFolderCheckService;
import com.bradelio.android.mobecg.utils.PreferencesUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.bradelio.android.mobecg.TestSupport.app;
import static com.bradelio.android.mobecg.TestSupport.launch;
import static com.bradelio.android.mobecg.TestSupport.setNetwork;
import static com.bradelio.android.mobecg.TestSupport.transferStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void firstStartStoresTheDefaultsSchedulesTheCheckAndOpensMainActivity() {
        ActivityLauncher launcher = launch();

        Settings expected = new Settings(app().getString(R.string.delete_def_value),
                app().getString(R.string.version), app().getString(R.string.def_file_size_limit),
                app().getString(R.string.mobile_def_value), app().getString(R.string.socket_address),
                app().getString(R.string.socket_port), app().getString(R.string.def_delete_threshold),
                "", "", app().getString(R.string.def_sync_per_limit), app().getString(R.string.is_not_busy),
                app().getString(R.string.def_file_split_period), app().getString(R.string.save_default_value));
        // Comparing the Gson JSON of both compares every field Gson writes, so a single wrong
        // default fails the test.
        assertEquals(new Gson().toJson(expected), new Gson().toJson(PreferencesUtils.getProfileSettings(app())));

        // The tenth Settings argument is the sync period in seconds, and the alarm repeats every
        // that many times 1000 ms.
        assertEquals(Long.parseLong(app().getString(R.string.def_sync_per_limit)) * 1000, alarm().getIntervalMs());
        assertEquals(RegularFolderCheckService.class.getName(),
                shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());

        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void storedSettingsOfThisVersionAreKeptAndOnlyTheBusyFlagIsReset() {
        // Every value differs from the defaults, including a busy flag set to busy, so the test
        // shows the launch keeps each stored value instead of writing the defaults.
        Settings stored = new Settings(app().getString(R.string.delete_yes_value), app().getString(R.string.version),
                "5", app().getString(R.string.mobile_yes_value), "", "", "50", "ann", "secret", "120", "busy", "20",
                app().getString(R.string.save_local_only_value));
        PreferencesUtils.setProfileSettings(app(), stored);

        launch();

        stored.setmIsBusy(app().getString(R.string.is_not_busy));
        assertEquals(new Gson().toJson(stored), new Gson().toJson(PreferencesUtils.getProfileSettings(app())));
        // The stored sync period of 120 seconds gives 120 times 1000 = 120000 ms.
        assertEquals(120000, alarm().getIntervalMs());
    }

    @Test
    public void theTransferRunStartsOnlyWhenOnline() {
        setNetwork(null);
        launch();
        // transferStarted drains the started-service queue, so the later check sees only what the
        // second launch started.
        assertFalse(transferStarted());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        launch();
        assertTrue(transferStarted());
    }
}
