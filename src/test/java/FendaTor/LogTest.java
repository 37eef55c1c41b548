/*
 * Checks file logging. A driver call made before any port is open must leave its error line in
 * today's yyyy-MM-dd.log file in the folder passed to setlog. ttce_log.init with a limit of 2 must
 * leave only the two newest log files.
 */
package FendaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callBeforeOpenLeavesItsLineInTodaysFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File folder = tmp.newFolder("logs");
		K720_Serial.setlog(context, true, folder.getPath());

		// On a driver that was never opened, K720_Query returns -101 and logs the "k7x0 port not
		// open" line checked below.
		assertEquals(-101, new K720_Serial().K720_Query((byte) 0, new byte[40], new String[2]));

		File today = new File(folder, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		String log = new String(Files.readAllBytes(today.toPath()), "UTF-8");
		assertTrue(log, log.contains("/" + context.getPackageName() + " ERROR/k7x0 port not open"));
	}

	@Test
	public void initKeepsTheNewestFiles() throws Exception {
		File folder = tmp.newFolder("old");
		// Names and modification times both rise one day (86,400,000 ms) per file. The two newest
		// are 01-03 and 01-04 whichever of the two is used.
		for (int i = 0; i < 4; i++) {
			File f = new File(folder, "2026-01-0" + (i + 1) + ".log");
			f.createNewFile();
			f.setLastModified(1_700_000_000_000L + i * 86_400_000L);
		}
		ttce_log.init(RuntimeEnvironment.getApplication(), true, folder.getPath(), 2);

		String[] left = folder.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("2026-01-03.log", "2026-01-04.log"), Arrays.asList(left));
	}
}
