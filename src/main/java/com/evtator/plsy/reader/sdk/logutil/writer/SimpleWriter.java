/*
 * Keeps at most one appending file open at a time. open first closes any earlier file, and
 * isOpened and getOpenedFileName report whichever file is current.
 */
package com.evtator.plsy.reader.sdk.logutil.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each log line to the file and flushes it at once.
 */
public class SimpleWriter extends Writer {

	private File file;
	private BufferedWriter out;

	@Override
	public boolean open(File file) {
		close();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		try {
			// The true argument appends, so reopening an existing file keeps its earlier lines.
			out = new BufferedWriter(new FileWriter(file, true));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		this.file = file;
		return true;
	}

	@Override
	public boolean isOpened() {
		return out != null;
	}

	@Override
	public File getOpenedFile() {
		return file;
	}

	@Override
	public String getOpenedFileName() {
		return file == null ? null : file.getName();
	}

	@Override
	public void appendLog(String logstr) {
		if (out == null) {
			return;
		}
		try {
			out.write(logstr);
			out.newLine();
			// Flushing after every line leaves each record on disk even if the process dies later.
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean close() {
		boolean ok = true;
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}
		// The fields are cleared even when close throws, so isOpened turns false and the next open
		// starts fresh.
		out = null;
		file = null;
		return ok;
	}
}
