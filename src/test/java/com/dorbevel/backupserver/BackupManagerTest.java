/*
 * Runs BackupManager.main end to end: one test makes dated directories in a temporary folder,
 * prunes with "1d 1w 1m" and compares what remains; the other checks the exception messages for
 * too few arguments and for a missing directory.
 */
package com.dorbevel.backupserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void prunesByKeepIntervals() throws Exception {
		String pattern = "yyyy-MM-dd_HH-mm";
		DateTimeFormatter df = DateTimeFormat.forPattern(pattern);
		LocalDateTime now = new LocalDateTime();
		File dir = tmp.getRoot();
		Set<String> expected = new HashSet<>();
		// Traced through the keep rule, day 0 is the newest, 3 is the oldest in the 1d–1w window,
		// 10 the only one in 1w–1m, while 2 loses to 3 and 40 lies past every window.
		for(int daysAgo : new int[] { 0, 2, 3, 10, 40 }) {
			String name = df.print(now.minusDays(daysAgo));
			assertTrue(new File(dir, name).mkdir());
			if(daysAgo != 2 && daysAgo != 40) {
				expected.add(name);
			}
		}
		// The test expects old.delete to be gone afterwards, while a name that does not match the
		// pattern stays untouched.
		assertTrue(new File(dir, "old.delete").mkdir());
		assertTrue(new File(dir, "not-a-backup").mkdir());
		expected.add("not-a-backup");
		
		BackupManager.main(new String[] { dir.getPath(), pattern, "1d 1w 1m" });
		
		assertEquals(expected, new HashSet<>(Arrays.asList(dir.list())));
	}
	
	@Test
	public void refusesBadArguments() {
		RuntimeException usage = assertThrows(RuntimeException.class, () -> BackupManager.main(new String[] { "a", "b" }));
		assertTrue(usage.getMessage().startsWith("USAGE"));
		File missing = new File(tmp.getRoot(), "missing");
		RuntimeException noDir = assertThrows(RuntimeException.class, () -> BackupManager.main(new String[] { missing.getPath(), "yyyy", "1d" }));
		assertEquals("No such directory: " + missing.getAbsolutePath(), noDir.getMessage());
	}
}
