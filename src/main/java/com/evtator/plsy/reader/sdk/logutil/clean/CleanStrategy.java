/*
 * Decides, for a given file, whether it is due for cleaning.
 */
package com.evtator.plsy.reader.sdk.logutil.clean;

import java.io.File;

public interface CleanStrategy {
	public boolean shouldClean(File file);
}
