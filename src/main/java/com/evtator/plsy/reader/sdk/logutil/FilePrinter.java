/*
 * Turns each log call into one line appended to a file in one folder. d, i and e all go through
 * println. println opens a file when none is open, or when the generator allows name changes and
 * gives a name that differs from the open file's. On each such switch, it deletes the other files
 * in the folder that the clean strategy picks. println is synchronized so that the check, close,
 * clean, open and append steps of two records never interleave.
 */
package com.evtator.plsy.reader.sdk.logutil;

import com.evtator.plsy.reader.sdk.logutil.clean.CleanStrategy;
import com.evtator.plsy.reader.sdk.logutil.naming.FileNameGenerator;
import com.evtator.plsy.reader.sdk.logutil.writer.Writer;

import java.io.File;

/**
 * Writes log records to files of one folder: the flattener makes the line, the generator names the
 * file, the writer appends to it. Each time a new file is opened, the other files of the folder
 * that the clean strategy picks are deleted.
 */
public class FilePrinter {

	public static final String DEFAULT_FOLDER = System.getProperty("java.io.tmpdir") + "/reader-log";

	private final File folder;
	private final FileNameGenerator fileNameGenerator;
	private final CleanStrategy cleanStrategy;
	private final Flattener flattener;
	private final Writer writer;

	public FilePrinter(Builder builder) {
		// The folder is not created here; SimpleWriter.open creates missing parent folders.
		folder = new File(builder.folder == null ? DEFAULT_FOLDER : builder.folder);
		// The builder's parts are not checked for null, and println needs every one of them to be
		// set.
		fileNameGenerator = builder.fileNameGenerator;
		cleanStrategy = builder.cleanStrategy;
		flattener = builder.flattener;
		writer = builder.writer;
	}

	public void d(String tag, String msg) {
		println(LogLevel.DEBUG, tag, msg);
	}

	public void i(String tag, String msg) {
		println(LogLevel.INFO, tag, msg);
	}

	public void e(String tag, String msg) {
		println(LogLevel.ERROR, tag, msg);
	}

	public synchronized void println(int logLevel, String tag, String msg) {
		// The same timestamp names the file and stamps the line, so a record is never written
		// under another period's name.
		long time = System.currentTimeMillis();
		String fileName = fileNameGenerator.generateFileName(logLevel, time);
		// With one name per day, for example, the first record after midnight closes yesterday's
		// file and opens a new one.
		if (!writer.isOpened() || (fileNameGenerator.isFileNameChangeable()
				&& !fileName.equals(writer.getOpenedFileName()))) {
			writer.close();
			File file = new File(folder, fileName);
			cleanLogFiles(file);
			// If open fails, the record is dropped, isOpened stays false, and the next call tries
			// again.
			if (!writer.open(file)) {
				return;
			}
		}
		writer.appendLog(flattener.flatten(time, logLevel, tag, msg).toString());
	}

	private void cleanLogFiles(File keep) {
		// listFiles gives null when the folder is missing or unreadable.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Subfolders and the file about to be opened are never deleted, and a failed delete is
			// ignored.
			if (f.isFile() && !f.equals(keep) && cleanStrategy.shouldClean(f)) {
				f.delete();
			}
		}
	}

	public static class Builder {
		String folder;
		FileNameGenerator fileNameGenerator;
		CleanStrategy cleanStrategy;
		Flattener flattener;
		Writer writer;

		/**
		 * A null folder means DEFAULT_FOLDER.
		 */
		public Builder(String folder) {
			this.folder = folder;
		}

		public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
			this.fileNameGenerator = fileNameGenerator;
			return this;
		}

		public Builder cleanStrategy(CleanStrategy cleanStrategy) {
			this.cleanStrategy = cleanStrategy;
			return this;
		}

		public Builder flattener(Flattener flattener) {
			this.flattener = flattener;
			return this;
		}

		public Builder writer(Writer writer) {
			this.writer = writer;
			return this;
		}
	}
}
