/*
 * Prunes dated backup directories inside one folder. main removes directories ending in ".delete"
 * left by an earlier run, then parses the other subdirectory names with the given date pattern.
 * IntervalKeepStrategy picks which of those dates to keep relative to now. Each other backup is
 * renamed with a ".delete" suffix and then removed by delete, which runs rm -rf and warns if the
 * directory remains.
 */
package com.dorbevel.backupserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupManager {
	static Logger LOG = LoggerFactory.getLogger(BackupManager.class);
	
	public static void main(String[] args) throws Exception {
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "DEBUG");
		
		if(args == null || args.length != 3) {
			throw new RuntimeException("USAGE: BackupManager dir dateFormat keepIntervals");
		}
		File dir = new File(args[0]);
		if(!dir.isDirectory()) {
			throw new RuntimeException("No such directory: " + dir.getAbsolutePath());
		}
		DateTimeFormatter df = DateTimeFormat.forPattern(args[1]);
		IntervalKeepStrategy strategy = new IntervalKeepStrategy(args[2]);
		
		/**
		 * find .delete and parse
		 */
		List<File> oldToDelete = new ArrayList<>();
		// The TreeMap hands the strategy its dates in ascending order; names that parse to the
		// same date keep only the last directory listed.
		Map<LocalDateTime, File> backups = new TreeMap<>();
		for(File f : dir.listFiles()) {
			if(f.isDirectory()) {
				if(f.getName().endsWith(".delete")) {
					oldToDelete.add(f);
				} else {
					try {
						// A name that doesn't fit the pattern throws IllegalArgumentException and
						// is skipped, so unrelated directories are never touched.
						LocalDateTime ld = df.parseLocalDateTime(f.getName());
						backups.put(ld, f);
					} catch(IllegalArgumentException ex) {
						// Non-matching backup
					}
				}
			}
		}
		// clean up old delete from previous run
		for(File backup : oldToDelete) {
			LOG.info("Deleting old backup from previous cleanup: {}", backup.getAbsolutePath());
			delete(backup);
		}
		// apply keep strategy to remaining backups
		List<LocalDateTime> backupToKeep = strategy.getBackupsToKeep( new LocalDateTime(), new ArrayList<>(backups.keySet()) );
		for(Map.Entry<LocalDateTime, File> e : backups.entrySet()) {
			if(!backupToKeep.contains(e.getKey())) {
				File backup = e.getValue();
				// Renaming first means a failed or interrupted rm leaves a ".delete" directory
				// that the next run deletes.
				File backupDeleted = new File(backup.getParentFile(), backup.getName()+".delete");
				LOG.info("Deleting: {}", backup.getAbsolutePath());
				if(!backup.renameTo(backupDeleted)) {
					LOG.warn("Unable to rename {} to {}", backup.getAbsolutePath(), backupDeleted.getName());
					continue;
				}
				delete(backupDeleted);
			}
		}
	}
	// utility functions
	protected static void delete(File dir) {
		Exception error = null;
		if(dir.exists()) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "rm", "-rf", dir.getAbsolutePath() });
				int returnCode = p.waitFor();
				if(returnCode != 0) {
					throw new IOException("'rm -rf' exited with code " + returnCode);
				}
			} catch(Exception ex) {
				error = ex;
			}
		}
		// The warning depends on whether the directory still exists, not on error, so a missing
		// directory never warns.
		if(dir.exists()) {
			LOG.warn("Unable to delete {}", dir.getAbsolutePath(), error);
		}
	}
}
