/*
 * Maps the transport contract onto CommonSerialPort. open passes the path and baud rate through,
 * send clears the port and then writes, and recv does one read whose result becomes the shared
 * status codes. setTempRecvTimeout also pushes the effective timeout into the port, so the port's
 * read timeout follows the base class value.
 */
package com.evtator.plsy.reader.sdk.transfer.serial;

import android.util.Log;

import com.evtator.idr.comm.serial.CommonSerialPort;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.io.FileWriter;

public class SerialTransferImpl extends TransferImpl {
	private static final String TAG = "SerialTransferImpl";

	private CommonSerialPort mSerial = new CommonSerialPort();
	private FileWriter mLogWriter = null;

	@Override
	public int open(String devPath, int baudrate) {
		int ret = mSerial.openPort(devPath, baudrate);
		if(isDebug()) {
			Log.d(TAG, "To openDevice(" + devPath + "," + baudrate +
					"),ret=" + ret);
		}

		// Port errors pass through unchanged; any non-negative result becomes 0.
		if(ret < 0)
			return ret;
		else
			return 0;
	}

	@Override
	public int close() {
		mSerial.closePort();
		return 0;
	}

	@Override
	public int send(byte[] buffer) {
		if(mSerial != null) {
			mSerial.clearPort();
			int ret = mSerial.writePort(buffer, buffer.length);
			if(ret > 0) {
				if(isDebug()) {
					mReadCardTimes = 0;
					printBytesArr("send", buffer, ret);
				}
			}

			return ret;
		}else {
			return -1;
		}
	}

	@Override
	public int recv(byte[] rbuffer) {
		int ret = 0;
		if(mSerial != null) {
			ret = mSerial.readPort(rbuffer, rbuffer.length);

			// A read of 0 bytes is returned as -3 and a negative one as -25.
			if(ret > 0) {
				if (isDebug()) {
					printBytesArr("recv", rbuffer, ret);
				}
			} else if(ret == 0) {
				ret = -3;
			} else {
				ret = -25;
			}
		}else {
			ret = -1;
		}

		return ret;
	}

	@Override
	public int recv(byte[] ack, int firstFrameSize) {
		return recv(ack);
	}

	@Override
	public void setTempRecvTimeout(int timeout_ms) {
		super.setTempRecvTimeout(timeout_ms);

		if(mSerial != null) {
			mSerial.setReadTimeout(getRecvTimeout());
		}
	}

}
