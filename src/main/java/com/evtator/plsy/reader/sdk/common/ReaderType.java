package com.evtator.plsy.reader.sdk.common;

/**
 * How the reader is attached to the terminal (see Common.getReaderType).
 */
public enum ReaderType {
	USBHID,
	USBCCID,
	SERIAL
}
