/*
 * Checks the triggers that the launch sets up. A repeating alarm, a connectivity broadcast and the
 * charging broadcasts each start the transfer run only while online, and a watch on the source
 * folder logs file changes. triggered fires the triggers one by one, running the main looper after
 * each and draining the started services in between. That way each label names the one trigger
 * that started the run.
 */
package com.bradelio.android.mobecg.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static com.bradelio.android.mobecg.TestSupport.app;
import static com.bradelio.android.mobecg.TestSupport.launch;
import static com.bradelio.android.mobecg.TestSupport.setNetwork;
import static com.bradelio.android.mobecg.TestSupport.sourceFolder;
import static com.bradelio.android.mobecg.TestSupport.transferStarted;
import static com.bradelio.android.mobecg.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    private static Intent battery(int plugged) {
        // A charging battery broadcast with the given plug type, sent sticky in the same way the
        // system sends battery state.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /** Sends each trigger the way the system does and tells which of them started the run. */
    private static String triggered() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        String started = "";
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        started += transferStarted() ? "alarm " : "";
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        started += transferStarted() ? "network " : "";
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_USB));
        ShadowLooper.idleMainLooper();
        started += transferStarted() ? "usb " : "";
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        started += transferStarted() ? "ac" : "";
        return started.trim();
    }

    @Test
    public void afterTheStartEachTriggerStartsTheTransferRunOnlyWhenOnline() {
        setNetwork(null);
        launch();
        // Drains anything the launch itself started, so the first triggered call sees only the
        // triggers.
        transferStarted();
        assertEquals("", triggered());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Online, the alarm, the network change and USB charging each start the run, but charging
        // from AC does not.
        assertEquals("alarm network usb", triggered());
    }

    @Test
    public void afterTheStartTheFolderWatchLogsAChangedFile() throws Exception {
        String source = sourceFolder();
        launch();
        try (FileOutputStream out = new FileOutputStream(source + "recording.s2")) {
            out.write(new byte[]{1, 2, 3});
        }
        // The watch reports from another thread, so the log is polled until the MODIFY line for
        // the new file appears.
        waitFor(() -> ShadowLog.getLogsForTag("CHANGED").stream()
                .anyMatch(log -> log.msg.equals("PATH: recording.s2 has MODIFY event!")));
    }
}
