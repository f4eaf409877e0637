package com.evtator.plsy.reader.sdk.logutil;

/**
 * Turns a log record into a single line of text.
 */
public interface  Flattener {
	/**
	 * timeMillis is epoch milliseconds, and logLevel is a LogLevel value used to look up the level
	 * name.
	 */
	CharSequence flatten(long timeMillis, int logLevel, String tag, String message);
}
