/*
 * Wraps a native serial-port library behind a small Java object. openPort asks the native side to
 * open a named port at a baud rate; on a positive handle it keeps that handle and builds input and
 * output streams over the file descriptor the native side returns for it. The isOpened flag gates
 * clearPort, readPort and writePort, which pass the stored handle to native calls and return -2
 * when no port is open. closePort releases the handle and both streams and resets the state, so
 * openPort can run again. The timeout setters pass no handle and do not depend on the open state.
 */
package com.evtator.idr.comm.serial;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonSerialPort {
	static {
		// Every native method here needs this library, so it loads once when the class is
		// initialised; a missing library makes class initialisation fail.
		System.loadLibrary("serialport-jni");
	}
	
	private int mFileID = -1;
	private FileDescriptor mFileDesc;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private boolean isOpened = false;
	
	private native int open(String portName, int baudrate);
	private native void close(int fileId);
	private native void clear(int fileId);
	private native int read(int fileId, byte[] data, int dataLen);
	private native int write(int fileId, byte[] data, int dataLen);
	private native void SetReadTimeout(int timeout);
	private native void SetWriteTimeout(int timeout);
	private native FileDescriptor getFileDescriptor(int fileId);
	
	public int openPort(String portName, int baudrate) {
		int ret = open(portName, baudrate);

		// Only a positive native result counts as success. Zero or negative results are returned
		// unchanged as the error code, and the fields keep their previous values. Example: a
		// native result of 5 stores handle 5 and returns 0.
		if (ret > 0) {
			mFileID = ret;
			mFileDesc = getFileDescriptor(mFileID);
			mFileInputStream = new FileInputStream(mFileDesc);
			mFileOutputStream = new FileOutputStream(mFileDesc);
			isOpened = true;
			
			return 0;
		}
		
		return ret;
	}
	
	public void closePort() {
		if (isOpened) {
			// The native handle is released first, then the Java streams over the same descriptor
			// are closed.
			close(mFileID);
			mFileID = -1;
			mFileDesc = null;
			try {
				mFileInputStream.close();
				mFileOutputStream.close();
			} catch (IOException e) {
				// A failure while closing a stream is only printed; the fields below are still
				// reset.
				e.printStackTrace();
			}
			mFileInputStream = null;
			mFileOutputStream = null;
			isOpened = false;
		}
	}
	
	public void clearPort() {
		if (isOpened) {
			clear(mFileID);
		}
	}
	
	public int readPort(byte[] data, int dataLen) {

		if (!isOpened) {
			return -2;
		}

		return read(mFileID, data, dataLen);
	}
	
	public int writePort(byte[] data, int dataLen) {

		if (!isOpened) {
			return -2;
		}

		return write(mFileID, data, dataLen);
	}
	
	public void setReadTimeout(int read_timeout) {
		SetReadTimeout(read_timeout);
	}
	
	public void setWriteTimeout(int write_timeout) {
		SetWriteTimeout(write_timeout);
	}

	public int getFileID() {
		return mFileID;
	}

	public void setFileID(int fileID) {
		mFileID = fileID;
	}

	public FileInputStream getFileInputStream() {
		return mFileInputStream;
	}

	public void setFileInputStream(FileInputStream fileInputStream) {
		mFileInputStream = fileInputStream;
	}

	public FileOutputStream getFileOutputStream() {
		return mFileOutputStream;
	}

	public void setFileOutputStream(FileOutputStream fileOutputStream) {
		mFileOutputStream = fileOutputStream;
	}
	
	
}
