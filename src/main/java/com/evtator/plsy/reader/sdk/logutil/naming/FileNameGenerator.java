/*
 * Chooses a log file name from a record's level and timestamp, and reports whether that name can
 * vary.
 */
package com.evtator.plsy.reader.sdk.logutil.naming;

public interface FileNameGenerator {
	boolean isFileNameChangeable();
	String generateFileName(int logLevel, long timestamp);
}
