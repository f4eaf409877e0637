/*
 * Formats a log record as one pipe-separated line of timestamp, short level name, tag and message.
 * The timestamp uses the default locale and time zone, down to milliseconds.
 */
package com.evtator.plsy.reader.sdk.logutil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DefaultFlattener implements Flattener {
	
	private final SimpleDateFormat dateFormat;
	
	public DefaultFlattener() {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	}

	@Override
	public CharSequence flatten(long timeMillis, int logLevel, String tag, String message) {
		// A record tagged Reader with message opened becomes timestamp|level|Reader|opened.
		return dateFormat.format(timeMillis)
				+ '|'
				+ LogLevel.getShortLevelName(logLevel)
				+ '|'
				+ tag
				+ '|'
				+ message;
	}
}
