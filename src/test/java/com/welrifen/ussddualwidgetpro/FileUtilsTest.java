/*
 * Checks static helpers of FileUtils and Utils against fixed inputs and exact outputs. The tests
 * run under Robolectric with a plain Application, so the app's own start never runs. They cover
 * date and duration text, answer filtering, job array matching, hex and little-endian decoding,
 * and a zip round trip through temporary folders.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {

	/** Date indicators hold epoch ms and show as dd.MM.yyyy. */
	@Test
	public void dateValueFormat() {
		Calendar cal = Calendar.getInstance();
		// The time of day is set past noon to show that only the date part is printed.
		cal.set(2024, Calendar.MARCH, 5, 13, 30, 0);
		assertEquals("05.03.2024", FileUtils.formatDateValue((double) cal.getTimeInMillis()));
	}

	@Test
	public void durationFormat() {
		// Below an hour, seconds print as m:ss, for example 125 gives 2:05. From an hour up they
		// print as h:mm:ss, for example 3661 gives 1:01:01.
		assertEquals("0:07", FileUtils.formatDuration(7));
		assertEquals("2:05", FileUtils.formatDuration(125));
		assertEquals("1:01:01", FileUtils.formatDuration(3661));
	}

	/** An empty filter passes every answer; otherwise the answer must contain it. */
	@Test
	public void filterMatching() {
		assertTrue(FileUtils.matchesFilter("Balance 5.00", ""));
		assertTrue(FileUtils.matchesFilter("Balance 5.00", null));
		// Matching ignores case, and a null answer never matches a non-empty filter.
		assertTrue(FileUtils.matchesFilter("Balance 5.00", "balance"));
		assertFalse(FileUtils.matchesFilter("Bonus 3", "Balance"));
		assertFalse(FileUtils.matchesFilter(null, "Balance"));
		assertTrue(Utils.matchAddress("Beeline", "BEELINE", ""));
		// parseRatio falls back to 1 both for text that is not a number and for 0, so it never
		// returns zero for these inputs.
		assertEquals(1, Utils.parseRatio("abc"), 0);
		assertEquals(1, Utils.parseRatio("0"), 0);
		assertEquals(100, Utils.parseRatio("100"), 0);
	}

	@Test
	public void jobsAndHex() {
		List<int[]> jobs = new ArrayList<int[]>();
		jobs.add(new int[] { 0, 5, 1 });
		assertTrue(FileUtils.listContainsArray(jobs, new int[] { 0, 5, 1 }));
		assertFalse(FileUtils.listContainsArray(jobs, new int[] { 0, 5, 0 }));
		// listContainsArray needs all three elements equal. arePairsEqual passes when only the
		// third element differs.
		assertTrue(FileUtils.arePairsEqual(jobs.get(0), new int[] { 0, 5, 0 }));
		assertEquals("\u041f\u0440", FileUtils.hexToUtf16("041F0440"));
		assertEquals("ok", FileUtils.hexToUtf8("6F6B"));
		// Little-endian: the byte at the offset is the lowest, so 4, 3, 2, 1 read as 0x01020304.
		assertEquals(0x01020304, FileUtils.readIntLe(new byte[] { 4, 3, 2, 1 }, 0));
	}

	@Test
	public void zipRoundTrip() throws Exception {
		File dir = Files.createTempDirectory("zipsrc").toFile();
		new File(dir, "sub").mkdirs();
		FileWriter w = new FileWriter(new File(dir, "sub/a.txt"));
		w.write("radio log");
		w.close();
		File zip = File.createTempFile("logs", ".zip");
		// The nested sub folder must survive the zip and unzip; the unzip target is passed with a
		// trailing slash.
		FileUtils.zipDirectory(dir.getPath(), zip.getPath());
		File out = Files.createTempDirectory("zipdst").toFile();
		FileUtils.unzip(zip.getPath(), out.getPath() + "/");
		assertEquals("radio log", new String(Files.readAllBytes(new File(out, "sub/a.txt").toPath()), "UTF-8"));
	}
}
