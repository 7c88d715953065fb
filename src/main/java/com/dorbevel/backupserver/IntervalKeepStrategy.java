/*
 * Selects backups to keep by age: the constructor turns a space-separated age list into periods,
 * and getBackupsToKeep uses neighbouring pairs of those periods as windows measured back from the
 * given time.
 */
package com.dorbevel.backupserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class IntervalKeepStrategy {
	/**
	 * Tokens are a number with suffix h, d, w or m (hours, days, weeks, months); parsePeriod
	 * throws on anything else.
	 */
	static PeriodFormatter FORMAT = new PeriodFormatterBuilder()
		.appendHours().appendSuffix("h")
		.appendDays().appendSuffix("d")
		.appendWeeks().appendSuffix("w")
		.appendMonths().appendSuffix("m")
		.toFormatter();
	
	List<Period> intervals = new ArrayList<>();
	
	// keepIntervals: ascending ages such as "1d 1w 1m"
	public IntervalKeepStrategy(String keepIntervals) {
		for(String interval : keepIntervals.trim().split("\\s+")) {
			intervals.add(FORMAT.parsePeriod(interval));
		}
	}
	
	// Keeps the newest backup, and the oldest one in each interval between two neighbouring ages.
	public List<LocalDateTime> getBackupsToKeep(LocalDateTime now, List<LocalDateTime> backups) {
		List<LocalDateTime> keep = new ArrayList<>();
		if(backups.isEmpty()) {
			return keep;
		}
		keep.add(Collections.max(backups));
		for(int i = 1; i < intervals.size(); i++) {
			LocalDateTime start = now.minus(intervals.get(i - 1));
			LocalDateTime end = now.minus(intervals.get(i));
			LocalDateTime oldest = null;
			for(LocalDateTime backup : backups) {
				// A backup falls in the window when its age is at least the younger age and below
				// the older one; for 1d and 1w, a 3-day-old backup qualifies, a 1w-old one does
				// not.
				if(!backup.isAfter(start) && backup.isAfter(end) && (oldest == null || backup.isBefore(oldest))) {
					oldest = backup;
				}
			}
			if(oldest != null) {
				keep.add(oldest);
			}
		}
		return keep;
	}
}
