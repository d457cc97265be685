/*
 * Drives MainActivity's three views through its buttons: signing in against a local stub server,
 * editing and saving the settings, and listing the files waiting and the files already sent. Each
 * test builds the activity from the launcher's intent, so the launch has already stored default
 * settings. Work that runs on other threads is awaited with waitFor, which polls the main looper.
 * Results are checked in the views and in what PreferencesUtils reads back.
 */
package com.bradelio.android.mobecg.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.utils.ApiUtils;
import com.bradelio.android.mobecg.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import apistub.ApiStubServer;

import static com.bradelio.android.mobecg.TestSupport.app;
import static com.bradelio.android.mobecg.TestSupport.sourceFolder;
import static com.bradelio.android.mobecg.TestSupport.startMainActivity;
import static com.bradelio.android.mobecg.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set only by tests that need a server, and stopped after each test so none outlives the test
     * that made it.
     */
    private ApiStubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInTurnsTheStatusConnectedAndStoresTheCredentials() throws Exception {
        // ApiUtils.SERVER_URL is static, so it has to point at this stub before the activity is
        // built, because opening the activity already sends the stored login.
        server = new ApiStubServer("ann", "secret", 0, Files.createTempDirectory("uploads").toFile());
        ApiUtils.SERVER_URL = server.url();
        MainActivity activity = startMainActivity();
        TextView status = activity.findViewById(R.id.currentConnectedMsg);
        // Waiting for the opening check to fill the status first means the status read after the
        // click comes from the click and not from that earlier check.
        waitFor(() -> status.getText().length() > 0);

        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.loginButton).performClick();
        // The button's text turning to the relogin label marks a successful sign-in; only then are
        // the status and the stored credentials checked.
        waitFor(() -> text(activity, R.id.loginButton).equals(activity.getString(R.string.update_preferences_relogin)));
        assertEquals(activity.getString(R.string.server_connected), status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        Settings stored = PreferencesUtils.getProfileSettings(app());
        assertEquals("ann", stored.getmUserName());
        assertEquals("secret", stored.getmPassWord());

        // On opening, the stored login is checked the same way
        MainActivity reopened = startMainActivity();
        // A second activity sends the credentials the first one stored, so reaching connected here
        // shows they were saved and are read back.
        waitFor(() -> text(reopened, R.id.currentConnectedMsg).equals(activity.getString(R.string.server_connected)));

        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        // A wrong password must turn the same status line to not connected and red, so failure is
        // shown as well as success.
        activity.findViewById(R.id.loginButton).performClick();
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.server_not_connected)));
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void saveStoresEachSettingAndTheAlarmTakesTheNewPeriod() {
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.settings).performClick();
        assertTrue(shown(activity, R.id.saveButtonLayout));
        assertFalse(shown(activity, R.id.usernameLayout));
        // A fresh start shows the defaults that the transfer run applies: keep files, no mobile data
        assertEquals(R.id.manual_mode, ((RadioGroup) activity.findViewById(R.id.operational_mode)).getCheckedRadioButtonId());
        assertEquals(R.id.mobile_transfer_no, ((RadioGroup) activity.findViewById(R.id.mobile_transfer)).getCheckedRadioButtonId());

        // Manual mode is stored as the no-delete value, no mobile transfer as the mobile no value
        // and local mode as the local-only value, as read back below.
        activity.findViewById(R.id.manual_mode).performClick();
        activity.findViewById(R.id.mobile_transfer_no).performClick();
        activity.findViewById(R.id.local_mode).performClick();
        ((SeekBar) activity.findViewById(R.id.deleteThreasholdPercentage)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.seekBarSyncPeriod)).setProgress(60);
        ((SeekBar) activity.findViewById(R.id.seekBarSplitPeriod)).setProgress(2);
        // The labels are not the raw progress: 40 reads 50%, 60 reads 120 seconds and 2 reads 30
        // minutes, and these converted numbers are what save stores.
        assertEquals("(50%)", text(activity, R.id.seekBarDeleteThresholdCurrent));
        assertEquals("(120sec)", text(activity, R.id.seekBarSyncCurrentPeriod));
        assertEquals("(30min)", text(activity, R.id.seekBarCurrentSplitPeriod));
        activity.findViewById(R.id.saveButton).performClick();

        Settings stored = PreferencesUtils.getProfileSettings(app());
        assertEquals(activity.getString(R.string.delete_no_value), stored.getOperationalMode());
        assertEquals(activity.getString(R.string.mobile_no_value), stored.getMobileTransfer());
        assertEquals(activity.getString(R.string.save_local_only_value), stored.getmSaveLocally());
        assertEquals("50", stored.getDefaultDeleteMemLimit());
        assertEquals("120", stored.getmSyncPeriod());
        assertEquals("30", stored.getmSplitPeriod());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Saving reschedules the alarm with the new sync period: 120 s gives 120000 ms.
        assertEquals(120000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(shown(activity, R.id.usernameLayout));
        assertTrue(shown(activity, R.id.loginButtonLayout));
        assertFalse(shown(activity, R.id.saveButtonLayout));
    }

    @Test
    public void filesListsTheQueueAndTheSentFilesAndRefreshesOnTheUpdate() throws Exception {
        String source = sourceFolder();
        try (FileOutputStream out = new FileOutputStream(source + "queued.s2")) {
            // 3 * 1024 * 1024 / 2 = 1572864 bytes, which the list shows as 1.5mb; the empty
            // sent.s2 shows as 0mb.
            out.write(new byte[3 * 1024 * 1024 / 2]);
        }
        new File(source + "sent.s2").createNewFile();
        new File(source + "notes.txt").createNewFile();
        HashMap<String, Date> sent = new HashMap<>();
        sent.put("sent.s2", new Date());
        // Marking sent.s2 as transferred moves it from the queue to the sent list, even though it
        // stays in the source folder.
        PreferencesUtils.setTransferredFilesHash(app(), sent);

        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.files).performClick();
        assertTrue(shown(activity, R.id.listViewFileQueueLayout));
        assertTrue(shown(activity, R.id.refreshButtonLayout));
        assertEquals("1. queued.s2 (1.5mb)", text(activity, R.id.listViewFileQueue));
        assertEquals("1. sent.s2 (0mb)", text(activity, R.id.listViewSentFiles));

        new File(source + "new.s2").createNewFile();
        // The update broadcast, sent through LocalBroadcastManager, makes the open activity
        // rebuild its lists; idling the main looper delivers it before the check.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(PreferencesUtils.UPDATE_ON_FILE_SYSTEM));
        ShadowLooper.idleMainLooper();
        assertTrue(text(activity, R.id.listViewFileQueue).contains(". new.s2 (0mb)"));
        // Only .s2 files are queued, so notes.txt does not appear.
        assertFalse(text(activity, R.id.listViewFileQueue).contains("notes.txt"));
    }
}
