/*
 * Gives every log file the one name set at construction, ignoring level and timestamp, and reports
 * that name as unchangeable.
 */
package com.evtator.plsy.reader.sdk.logutil.naming;

public class ChangelessFileNameGenerator implements FileNameGenerator {

  private final String fileName;

  public ChangelessFileNameGenerator(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public boolean isFileNameChangeable() {
    return false;
  }

  @Override
  public String generateFileName(int logLevel, long timestamp) {
    return fileName;
  }
}
