/*
 * Cleaning rule that keeps every file by answering false for any input.
 */
package com.evtator.plsy.reader.sdk.logutil.clean;

import java.io.File;

public class NeverCleanStrategy implements CleanStrategy {

  @Override
  public boolean shouldClean(File file) {
    return false;
  }
}
