/*
 * Marks a file for cleaning once its age exceeds maxTimeMillis, where age is the current time
 * minus the last-modified time.
 */
package com.evtator.plsy.reader.sdk.logutil.clean;

import java.io.File;

public class FileLastModifiedCleanStrategy implements CleanStrategy {

  private long maxTimeMillis;

  public FileLastModifiedCleanStrategy(long maxTimeMillis) {
    this.maxTimeMillis = maxTimeMillis;
  }

  @Override
  public boolean shouldClean(File file) {
    long currentTimeMillis = System.currentTimeMillis();
    long lastModifiedTimeMillis = file.lastModified();
    // The comparison is strictly greater, so a file exactly maxTimeMillis old is kept.
    // File.lastModified gives 0 for a missing file, which makes it count as very old.
    return currentTimeMillis - lastModifiedTimeMillis > maxTimeMillis;
  }
}
