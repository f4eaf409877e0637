package com.evtator.plsy.reader.sdk.common;

import com.evtator.plsy.reader.sdk.logutil.DefaultFlattener;
import com.evtator.plsy.reader.sdk.logutil.FilePrinter;
import com.evtator.plsy.reader.sdk.logutil.clean.NeverCleanStrategy;
import com.evtator.plsy.reader.sdk.logutil.naming.ChangelessFileNameGenerator;
import com.evtator.plsy.reader.sdk.logutil.writer.SimpleWriter;

/**
 * The SDK's debug log: every line goes to reader.log in the default log folder of FilePrinter.
 */
public class ReaderLog {
	private static final String TAG = "ReaderLog";
	public static final String LOG_FILE_NAME = "reader.log";

	private static ReaderLog instance;

	private final FilePrinter mPrinter = new FilePrinter(new FilePrinter.Builder(null)
			.fileNameGenerator(new ChangelessFileNameGenerator(LOG_FILE_NAME))
			.cleanStrategy(new NeverCleanStrategy())
			.flattener(new DefaultFlattener())
			.writer(new SimpleWriter()));

	private ReaderLog() {
	}

	public static synchronized ReaderLog getInstance() {
		if (instance == null) {
			instance = new ReaderLog();
		}
		return instance;
	}

	public void writeLog(String text) {
		mPrinter.i(TAG, text);
	}

	/**
	 * The first len bytes of data as upper-case hex pairs separated by spaces; len is capped at
	 * data.length.
	 */
	public static String toHexString(byte[] data, int len) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
