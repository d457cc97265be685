/*
 * Checks two things PreferencesUtils decides or stores. The first is whether the active network
 * counts as online, which for mobile data depends on the stored mobile-transfer setting. The
 * second is the round trip of the sent-files and sending-files maps through the preferences.
 */
package com.bradelio.android.mobecg.utils;

import android.net.ConnectivityManager;

import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;

import static com.bradelio.android.mobecg.TestSupport.app;
import static com.bradelio.android.mobecg.TestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilsTest {

    private static void allowMobileData(int mobileTransfer) {
        // Only the fourth argument, the mobile-transfer value, changes between calls.
        PreferencesUtils.setProfileSettings(app(), new Settings("", app().getString(R.string.version), "10",
                app().getString(mobileTransfer), "", "", "80", "", "", "300", "", "60", ""));
    }

    @Test
    public void mobileDataCountsAsOnlineOnlyWhenTheSettingsAllowIt() {
        // No settings stored yet
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // With no settings stored, mobile data is refused just as when the setting says no, while
        // Wi-Fi is accepted.
        assertTrue(PreferencesUtils.isOnline(app()));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(PreferencesUtils.isOnline(app()));

        allowMobileData(R.string.mobile_no_value);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(PreferencesUtils.isOnline(app()));
        // Ethernet counts as online without mobile data being allowed, while Bluetooth does not.
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        assertTrue(PreferencesUtils.isOnline(app()));
        setNetwork(ConnectivityManager.TYPE_BLUETOOTH);
        assertFalse(PreferencesUtils.isOnline(app()));

        allowMobileData(R.string.mobile_yes_value);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(PreferencesUtils.isOnline(app()));
    }

    @Test
    public void theSentAndSendingMapsKeepTheirDatesAndBlockCounts() {
        HashMap<String, Date> sent = new HashMap<>();
        sent.put("sent.s2", new Date(1714557600000L));
        PreferencesUtils.setTransferredFilesHash(app(), sent);
        HashMap<String, Integer> sending = new HashMap<>();
        sending.put("growing.s2", 4400);
        PreferencesUtils.setCurrentlyTransferringFilesHash(app(), sending);

        // Date.equals compares milliseconds, so an equal map after reading back means each date is
        // stored to the millisecond.
        assertEquals(sent, PreferencesUtils.getTransferredFilesHash(app()));
        // The sending map keeps an Integer count per file, here 4400.
        assertEquals(Integer.valueOf(4400), PreferencesUtils.getCurrentlyTransferringFilesHash(app()).get("growing.s2"));
    }
}
