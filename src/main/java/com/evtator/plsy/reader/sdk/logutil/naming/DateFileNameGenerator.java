package com.evtator.plsy.reader.sdk.logutil.naming;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One file per day, named yyyy-MM-dd; the level is ignored.
 */
public class DateFileNameGenerator implements FileNameGenerator {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	@Override
	public boolean isFileNameChangeable() {
		return true;
	}

	@Override
	public synchronized String generateFileName(int logLevel, long timestamp) {
		return dateFormat.format(timestamp);
	}
}
