/*
 * Runs one transfer pass of TransferFilesService against a local stub server and checks where its
 * results land. These are the uploaded bytes, the copy folder with a CSV beside each copy, the
 * sent-files map and the source folder after splitting. Once deletion is switched on, the test
 * also checks that sent files are removed. The pass is called directly through onHandleIntent on a
 * created service, so it runs on the test thread and has finished when run returns.
 */
package com.bradelio.android.mobecg.service;

import android.content.Intent;

import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.utils.ApiUtils;
import com.bradelio.android.mobecg.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import apistub.ApiStubServer;

import static com.bradelio.android.mobecg.TestSupport.app;
import static com.bradelio.android.mobecg.TestSupport.folder;
import static com.bradelio.android.mobecg.TestSupport.sourceFolder;
import static com.bradelio.android.mobecg.TestSupport.writeS2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransferFilesServiceTest {

    private ApiStubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Settings as MainActivity stores them, with the given mode and size limit in MB. */
    private static void storeSettings(int mode, String sizeLimit) {
        // The first argument picks whether sent files are deleted, the third is the size limit in
        // MB and the twelfth, "1", is the split period in minutes. Saving to both places makes the
        // pass keep a local copy as well.
        PreferencesUtils.setProfileSettings(app(), new Settings(app().getString(mode),
                app().getString(R.string.version), sizeLimit, app().getString(R.string.mobile_no_value), "", "",
                "80", "ann", "secret", "300", app().getString(R.string.is_not_busy), "1",
                app().getString(R.string.save_both_value)));
    }

    private static byte[] finished(String name, int blocks) throws Exception {
        byte[] bytes = writeS2(sourceFolder(), name, true, blocks);
        // Backdating the file by ten minutes makes it count as a finished recording for the pass.
        new File(sourceFolder() + name).setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
        return bytes;
    }

    private static void run() {
        Robolectric.buildService(TransferFilesService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void finishedFilesAreSentCopiedWithCsvRecordedAndDeletedInAutomaticMode() throws Exception {
        File uploads = Files.createTempDirectory("uploads").toFile();
        server = new ApiStubServer("ann", "secret", 0, uploads);
        ApiUtils.SERVER_URL = server.url();
        byte[] first = finished("first.s2", 3);
        byte[] second = finished("second.s2", 5);
        File other = new File(sourceFolder() + "notes.txt");
        other.createNewFile();
        other.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
        finished("long.s2", 1200);
        // long.s2 holds 1200 blocks of 24 bytes, 28800 bytes plus the header, which is over the
        // 0.01 MB limit; the 3- and 5-block files stay under it.
        storeSettings(R.string.delete_no_value, "0.01");

        run();

        String copies = folder(R.string.default_copy_folder);
        for (String name : new String[]{"first.s2", "second.s2"}) {
            byte[] bytes = name.startsWith("first") ? first : second;
            assertArrayEquals(bytes, Files.readAllBytes(new File(uploads, name).toPath()));
            assertArrayEquals(bytes, Files.readAllBytes(new File(copies + name).toPath()));
            assertTrue(new File(copies + name + ".csv").length() > 0);
            assertNotNull(PreferencesUtils.getTransferredFilesHash(app()).get(name));
            assertTrue(new File(sourceFolder() + name).exists());
        }
        // notes.txt is backdated too, so it is left out only because it is not an .s2 file.
        assertTrue(other.exists());
        assertFalse(new File(uploads, "notes.txt").exists());

        // Over the size limit: split into files of the split period (1 min, 550 blocks)
        assertFalse(new File(sourceFolder() + "long.s2.old").exists());
        // At 550 blocks a minute, long.s2 keeps blocks 0 to 549. The parts holding blocks 550 to
        // 1099 and 1100 to 1199 are named by the start time moved by 550 and 1100 blocks. No .old
        // copy is left in the source folder.
        assertEquals(Arrays.asList("2024-05-01_10.01.00.156.s2", "2024-05-01_10.02.00.312.s2", "first.s2",
                "long.s2", "notes.txt", "second.s2"), sorted(new File(sourceFolder()).list()));

        // With deletion on, a second pass removes the files already sent and drops them from the
        // sent map, while notes.txt stays.
        storeSettings(R.string.delete_yes_value, "0.01");
        run();

        assertFalse(new File(sourceFolder() + "first.s2").exists());
        assertFalse(new File(sourceFolder() + "second.s2").exists());
        assertNull(PreferencesUtils.getTransferredFilesHash(app()).get("first.s2"));
        assertTrue(other.exists());
    }

    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
