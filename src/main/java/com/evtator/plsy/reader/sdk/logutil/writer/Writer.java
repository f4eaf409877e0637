/*
 * Abstract contract for a log sink: subclasses open a file, report whether it is open and which
 * file it is, append log text, and close it.
 */
package com.evtator.plsy.reader.sdk.logutil.writer;

import java.io.File;

public abstract class Writer {
	
	public abstract boolean  open(File file);
	
	public abstract boolean  isOpened();

	public abstract File getOpenedFile();
	
	public abstract String  getOpenedFileName();

	public abstract void appendLog(String logstr);

	public abstract boolean  close();

}
