/*
 * Checks SplitS2BinFile on .s2 files built by TestSupport: one 24-byte block per 14 ten-bit
 * values, after a header that may carry date and time entries. SplitS2BinFile counts whole blocks,
 * copies a block range into a new realtime file, splits a recording by a period in minutes and
 * exports the values as CSV. Where the header has a readable time, each new file's header moves
 * that time by 109.375 ms per block skipped. Where it has none, the header is copied as it is.
 */
package com.bradelio.android.mobecg.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.bradelio.android.mobecg.TestSupport.HEADER_DATE;
import static com.bradelio.android.mobecg.TestSupport.HEADER_TIME;
import static com.bradelio.android.mobecg.TestSupport.header;
import static com.bradelio.android.mobecg.TestSupport.s2;
import static com.bradelio.android.mobecg.TestSupport.values;
import static com.bradelio.android.mobecg.TestSupport.writeS2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplitS2BinFileTest {

    private static String newFolder() throws Exception {
        // Each test gets its own temporary folder, ending in a separator since paths are built as
        // folder + name.
        return Files.createTempDirectory("s2").toString() + "/";
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** The header with its date and time entries set to the given ones, as the tools shift them. */
    private static byte[] shiftedHeader(String date, String time) throws Exception {
        return new String(header(true), "US-ASCII").replace("Date=" + HEADER_DATE, "Date=" + date)
                .replace("Time=" + HEADER_TIME, "Time=" + time).getBytes("US-ASCII");
    }

    @Test
    public void blocksAreCountedWithoutTheHeaderOrATrailingPartOfABlock() throws Exception {
        String folder = newFolder();
        writeS2(folder, "count.s2", true, 7);
        try (FileOutputStream out = new FileOutputStream(folder + "count.s2", true)) {
            out.write(new byte[]{1, 2, 3, 10});
        }
        // The header and the 4 trailing bytes, too few for a 24-byte block, are not counted, so 7
        // blocks remain.
        assertEquals(7, SplitS2BinFile.calculateNumberOfBlocks(folder, "count.s2"));
    }

    @Test
    public void aBlockRangeIsWrittenAsARealtimeFileShiftedByItsStart() throws Exception {
        String folder = newFolder();
        writeS2(folder, "growing.s2", true, 2300);

        // Blocks 2200 to 2299 are copied, and the source keeps all 2300, as the count below shows.
        String name = SplitS2BinFile.splitActualFile(folder, "growing.s2", 2200, 100);

        // 2200 blocks move the clock by 240625 ms
        long start = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS").parse(HEADER_DATE + "_10:00:00.000").getTime();
        // The name keeps the header's starting date and time and appends the part's start in epoch
        // milliseconds, start plus 240625.
        assertEquals("2024-05-01_10.00.00.000-realtime-" + (start + 240625) + ".s2", name);
        assertArrayEquals(s2(shiftedHeader(HEADER_DATE, "10:04:00.625"), 2200, 100), read(folder + name));
        assertEquals(2300, SplitS2BinFile.calculateNumberOfBlocks(folder, "growing.s2"));

        // Blocks past the last whole 2200 move it too, by 109.375 ms each
        name = SplitS2BinFile.splitActualFile(folder, "growing.s2", 1100, 100);
        // 1100 blocks times 109.375 ms is 120312.5 ms, taken as 120312 in the name and as .312 in
        // the header's time.
        assertEquals("2024-05-01_10.00.00.000-realtime-" + (start + 120312) + ".s2", name);
        assertArrayEquals(s2(shiftedHeader(HEADER_DATE, "10:02:00.312"), 1100, 100), read(folder + name));
    }

    @Test
    public void aTimeThatCannotBeReadOverwritesNeitherTheRecordingNorAnotherPart() throws Exception {
        for (boolean withDateAndTime : new boolean[]{true, false}) {
            String folder = newFolder();
            // Two headers whose time can't be read: one whose Time entry is replaced by text, and
            // one with no date or time entries.
            byte[] header = withDateAndTime ? shiftedHeader(HEADER_DATE, "now") : header(false);
            byte[] recording = s2(header, 0, 1200);
            Files.write(new File(folder + "recording.s2").toPath(), recording);

            String name = SplitS2BinFile.splitActualFile(folder, "recording.s2", 1100, 100);
            // Copying a range leaves the recording untouched, and the part keeps the header
            // unchanged.
            assertArrayEquals(recording, read(folder + "recording.s2"));
            assertArrayEquals(s2(header, 1100, 100), read(folder + name));

            assertEquals(true, SplitS2BinFile.splitBinaryFile(folder, "recording.s2", "1"));
            // Without a readable time, the split parts are numbered -2 and -3, and the recording
            // itself is cut down to its first 550 blocks.
            assertArrayEquals(s2(header, 0, 550), read(folder + "recording.s2"));
            assertArrayEquals(s2(header, 550, 550), read(folder + "recording-2.s2"));
            assertArrayEquals(s2(header, 1100, 100), read(folder + "recording-3.s2"));
        }
    }

    @Test
    public void splittingGivesEachPeriodItsOwnFileWithNoDataLost() throws Exception {
        for (boolean withDateAndTime : new boolean[]{true, false}) {
            String folder = newFolder();
            writeS2(folder, "2024-05-01_10.00.00.s2", withDateAndTime, 1200);

            // 1 minute: 550 blocks a file
            assertEquals(true, SplitS2BinFile.splitBinaryFile(folder, "2024-05-01_10.00.00.s2", "1"));

            List<String> names = new ArrayList<>(Arrays.asList(new File(folder).list()));
            names.sort(null);
            // The part names are the same with and without header entries, so here they follow the
            // file name's time moved by 550 and 1100 blocks. The full recording survives with .old
            // appended.
            assertEquals(Arrays.asList("2024-05-01_10.00.00.s2", "2024-05-01_10.00.00.s2.old",
                    "2024-05-01_10.01.00.156.s2", "2024-05-01_10.02.00.312.s2"), names);
            byte[] headerOf2 = withDateAndTime ? shiftedHeader(HEADER_DATE, "10:01:00.156") : header(false);
            byte[] headerOf3 = withDateAndTime ? shiftedHeader(HEADER_DATE, "10:02:00.312") : header(false);
            // The first 550 blocks stay under the original name, with the original header.
            assertArrayEquals(s2(header(withDateAndTime), 0, 550), read(folder + names.get(0)));
            assertArrayEquals(s2(headerOf2, 550, 550), read(folder + names.get(2)));
            assertArrayEquals(s2(headerOf3, 1100, 100), read(folder + names.get(3)));
        }
    }

    @Test
    public void bothCsvExportsGiveTheFourteenValuesOfEachBlockAndNothingMore() throws Exception {
        StringBuilder expected = new StringBuilder();
        for (int b = 0; b < 3; b++) {
            for (int value : values(b)) {
                expected.append(value).append('\n');
            }
        }
        for (boolean withDateAndTime : new boolean[]{true, false}) {
            String folder = newFolder();
            writeS2(folder, "export.s2", withDateAndTime, 3);

            // Both exporters run on the same file and must write the same CSV: one value per line,
            // 14 per block, with no header line and nothing after the last block.
            SplitS2BinFile.exportToCsv(folder, "export.s2");
            assertEquals(expected.toString(), new String(read(folder + "export.s2.csv"), "US-ASCII"));
            SplitS2BinFile.exportToCsvFromC(folder, "export.s2");
            assertEquals(expected.toString(), new String(read(folder + "export.s2.csv"), "US-ASCII"));
        }
    }
}
