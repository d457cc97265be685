package com.bradelio.android.mobecg;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.bradelio.android.mobecg.activities.ActivityLauncher;
import com.bradelio.android.mobecg.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's start as the system runs it, the network, and .s2 files. */
public final class TestSupport {

    public static final String HEADER_DATE = "2024-05-01";
    public static final String HEADER_TIME = "10:00:00.000";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app with the launcher intent that the manifest gives. */
    public static ActivityLauncher launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(ActivityLauncher.class, intent).setup().get();
    }

    /** Launches the app and follows the launcher into MainActivity. */
    public static MainActivity startMainActivity() {
        Intent next = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The active network's type, or null for none. */
    public static void setNetwork(Integer type) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Whether the transfer run was started since the last call. */
    public static boolean transferStarted() {
        boolean started = false;
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started |= service.getComponent().getClassName().endsWith(".TransferFilesService");
        }
        return started;
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    public static String folder(int resource) {
        return Environment.getExternalStorageDirectory().toString() + app().getString(resource);
    }

    /** The source folder that the recorder writes to, made when missing. */
    public static String sourceFolder() {
        new File(folder(R.string.default_source_folder)).mkdirs();
        return folder(R.string.default_source_folder);
    }

    /** The 14 ten-bit values of a test block. */
    public static int[] values(int block) {
        int[] values = new int[14];
        for (int k = 0; k < 14; k++) {
            values[k] = (block * 131 + k * 71 + 900) % 1024;
        }
        return values;
    }

    /** A block: 3 leading bytes, the 14 values packed low bits first into 18 bytes, then 10, 0, 22. */
    public static byte[] block(int block) {
        int[] values = values(block);
        byte[] bytes = new byte[24];
        bytes[0] = 1;
        bytes[1] = 2;
        bytes[2] = 3;
        for (int group = 0; group < 4; group++) {
            long word = 0;
            for (int k = 0; k < (group < 3 ? 4 : 2); k++) {
                word |= (long) values[group * 4 + k] << (10 * k);
            }
            for (int i = 0; i < (group < 3 ? 5 : 3); i++) {
                bytes[3 + group * 5 + i] = (byte) (word >> (8 * i));
            }
        }
        bytes[21] = 10;
        bytes[22] = 0;
        bytes[23] = 22;
        return bytes;
    }

    /**
     * A header with a date and a time entry, the last one ending with its own 10 before the
     * 10, 0, 22 that closes the header; or one without them.
     */
    public static byte[] header(boolean withDateAndTime) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("S2 recording\n".getBytes("US-ASCII"));
        if (withDateAndTime) {
            header.write(new byte[]{37, 15});
            header.write(("Date=" + HEADER_DATE + "\n").getBytes("US-ASCII"));
            header.write(new byte[]{37, 17});
            header.write(("Time=" + HEADER_TIME + "\n").getBytes("US-ASCII"));
        }
        header.write(new byte[]{10, 0, 22});
        return header.toByteArray();
    }

    /** The bytes of an .s2 file: the header, then the given test blocks. */
    public static byte[] s2(byte[] header, int firstBlock, int blocks) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header);
        for (int b = firstBlock; b < firstBlock + blocks; b++) {
            file.write(block(b));
        }
        return file.toByteArray();
    }

    /** Writes an .s2 file of the first blocks and returns its bytes. */
    public static byte[] writeS2(String folder, String name, boolean withDateAndTime, int blocks) throws IOException {
        byte[] bytes = s2(header(withDateAndTime), 0, blocks);
        try (FileOutputStream out = new FileOutputStream(folder + name)) {
            out.write(bytes);
        }
        return bytes;
    }
}
