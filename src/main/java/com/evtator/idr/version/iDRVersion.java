/*
 * Holds fixed build identifiers and joins the model, major version and revision into one
 * dash-separated version string.
 */
package com.evtator.idr.version;

public class iDRVersion {
	
	private final String svnUrl = "svn://203.0.113.10/android-app/tags/idr-reader-0100";
	private final String TerminalModel = "IDR-READER";
	private String MajorVersion = "0100";
	private final String svnRevision = "7797";
	private final String BuildTime = "20231116091825";
	
	public String getTerminalModel() {
		return TerminalModel;
	}
	
	public String getMajorVersion() {
		// Takes the last four characters of the repository URL and stores them in MajorVersion.
		// getVersion reads that field directly, whether or not this method has run.
		MajorVersion = svnUrl.substring(svnUrl.length()-4);
		return MajorVersion;
	}
	
	public String getSvnRevision() {
		return svnRevision;
	}
	
	public String getBuildTime() {
		return BuildTime;
	}
	
	public String getVersion() {
		return new StringBuilder(TerminalModel).append("-")
				.append(MajorVersion).append("-")
				.append(svnRevision).toString();
	}
}
