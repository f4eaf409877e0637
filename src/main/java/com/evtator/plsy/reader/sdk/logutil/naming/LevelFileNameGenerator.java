/*
 * Names log files by level alone through LogLevel.getLevelName, ignoring the timestamp, and
 * reports names as changeable.
 */
package com.evtator.plsy.reader.sdk.logutil.naming;

import com.evtator.plsy.reader.sdk.logutil.LogLevel;

public class LevelFileNameGenerator implements FileNameGenerator {

	@Override
	public boolean isFileNameChangeable() {
		return true;
	}

	@Override
	public String generateFileName(int logLevel, long timestamp) {
		return LogLevel.getLevelName(logLevel);
	}
}
