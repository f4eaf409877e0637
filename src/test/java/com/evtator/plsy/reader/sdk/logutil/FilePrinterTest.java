/*
 * Tests FilePrinter in a temporary folder, with the file-name generator and clean strategy each
 * test picks, and reads the files back line by line. The lines checked have the form date
 * time|level letter|tag|message. The last test checks that ReaderLog appends to its file in
 * FilePrinter.DEFAULT_FOLDER.
 */
package com.evtator.plsy.reader.sdk.logutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.logutil.clean.*;
import com.evtator.plsy.reader.sdk.logutil.naming.*;
import com.evtator.plsy.reader.sdk.logutil.writer.SimpleWriter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePrinterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FilePrinter printer(FileNameGenerator names, CleanStrategy clean) {
		return new FilePrinter(new FilePrinter.Builder(tmp.getRoot().getPath())
				.fileNameGenerator(names).cleanStrategy(clean)
				.flattener(new DefaultFlattener()).writer(new SimpleWriter()));
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
	}

	@Test
	public void writesFlattenedLinesToTheFileOfTheDay() throws Exception {
		FilePrinter p = printer(new DateFileNameGenerator(), new NeverCleanStrategy());
		p.i("TAG", "hello");
		p.e("TAG", "bad");
		// DateFileNameGenerator names the file after today's date in yyyy-MM-dd.
		List<String> l = lines(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
		assertEquals(2, l.size());
		assertTrue(l.get(0), l.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|I\\|TAG\\|hello"));
		assertTrue(l.get(1), l.get(1).endsWith("|E|TAG|bad"));
	}

	@Test
	public void levelNamesSwitchFilesAndAppendOnReopen() throws Exception {
		FilePrinter p = printer(new LevelFileNameGenerator(), new NeverCleanStrategy());
		p.d("T", "one");
		p.e("T", "two");
		p.d("T", "three");
		// DEBUG holds both debug lines though an error went to ERROR in between, so going back to
		// a file appends to it.
		assertEquals(2, lines("DEBUG").size());
		assertTrue(lines("DEBUG").get(1).endsWith("|D|T|three"));
		assertEquals(1, lines("ERROR").size());
	}

	@Test
	public void cleanStrategiesDecideWhichOldFilesGo() throws Exception {
		// Ten days in milliseconds, well past the one-day age used below.
		long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		File old = tmp.newFile("old.log");
		File fresh = tmp.newFile("fresh.log");
		File current = tmp.newFile("cur.log");
		old.setLastModified(tenDaysAgo);
		current.setLastModified(tenDaysAgo);

		printer(new ChangelessFileNameGenerator("cur.log"), new NeverCleanStrategy()).i("T", "a");
		assertTrue(old.exists());

		// With a one-day limit, old.log goes and fresh.log stays; cur.log is backdated too but
		// survives and holds both lines.
		printer(new ChangelessFileNameGenerator("cur.log"),
				new FileLastModifiedCleanStrategy(24L * 3600 * 1000)).i("T", "b");
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertEquals(2, lines("cur.log").size());   // the file being opened is never cleaned
	}

	@Test
	public void readerLogWritesALine() throws Exception {
		// The random text finds this run's line even when the shared log already holds older
		// lines.
		String text = "line " + UUID.randomUUID();
		ReaderLog.getInstance().writeLog(text);
		File log = new File(FilePrinter.DEFAULT_FOLDER, ReaderLog.LOG_FILE_NAME);
		List<String> l = Files.readAllLines(log.toPath());
		assertTrue(l.get(l.size() - 1).endsWith("|I|ReaderLog|" + text));
	}
}
