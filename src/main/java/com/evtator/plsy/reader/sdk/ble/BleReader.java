/*
 * Drives a Bluetooth card reader through a frame object created in the constructor. openDevice
 * opens the link and then runs checkAuth, and the PSAM and battery calls go through that same
 * frame. Each of those calls builds a request whose first byte counts the bytes filled in,
 * followed by a command byte, 0xFF and a card id, sends it with typeASendFrame and reads the reply
 * with typeARecvFrame. Negative results from the frame layer pass straight through; -7 marks a
 * reply that does not echo the command and 0xFF, -9 a short or failed reply, -12 a caller buffer
 * too small.
 */
package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.CommonImpl;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.frame.ble.BleFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BleReader extends CommonReader {
	private static final String TAG = "BleReader";

	/**
	 * Turns on the Log.d traces in openDevice and the file output of writeLog.
	 */
	private boolean is_debug = true;
	/**
	 * Opened lazily by writeLog on first use and closed by closeDevice.
	 */
	private FileWriter mLogWriter;
	
	public BleReader(Context ctx) {
		mFrame = new BleFrameImpl(ctx);
	}
	public int openDevice(BluetoothDevice device) {
		int ret = 0;
		
		if(is_debug && device != null)
			Log.d(TAG,"To openDevice "+device.getName());
		
		ret = mFrame.open(device);
		if(is_debug)
			Log.d(TAG,"openDevice ret="+ret);

		// A failed open is returned as is, without running the auth check.
		if(ret < 0)
			return ret;

		boolean isCheckMcuver = true;
		String btName = device.getName();
		// A device with no name, or a name starting with IDR230 in any letter case, skips the MCU
		// version check.
		if(btName == null || btName.toUpperCase().startsWith("IDR230"))
			isCheckMcuver = false;//禁车载模块确认MCU版本
		
		// The auth check's result becomes openDevice's result, so an opened link can still report
		// failure here.
		ret = checkAuth(isCheckMcuver);
		return ret;
	}
	
	public int openDevice(BluetoothDevice device,Handler handler){
		// handler must not be null, since its toString is called; it is stored on the frame before
		// the plain openDevice runs.
		Log.i(TAG, "BleReader openDevice handler:"+handler.toString());
		((BleFrameImpl)mFrame).setHandler(handler);
		return openDevice(device);
	}

	public int closeDevice() {
		int ret = mFrame.close();
		if(mLogWriter != null){
			try {
				mLogWriter.close();	
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * On first use opens a file under /sdcard whose name ends with the current time in
	 * yyyyMMdd_HHmmss form; if opening fails the line is dropped and the next call tries again,
	 * and nothing happens when is_debug is false.
	 */
	private void writeLog(String log)
	{
		if(is_debug){
			if(null == mLogWriter){
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String date = sdf.format(new Date(System.currentTimeMillis()));
					mLogWriter = new FileWriter("/sdcard/serialReader.log_"+date);	
				} 
				catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			try {
				mLogWriter.write(log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a six-byte ATR request for cardID and copies the reply's payload into data, returning
	 * its length.
	 */
	public int PSAMReadATR(byte cardID, byte speed, byte type, byte[] data) {
		int ret;
		byte[] message = new byte[32];
		byte[] output = new byte[64];

		message[0] = 0x06;
		message[1] = CommonImpl.CMD_PSAM_ATR;
		message[2] = (byte) 0xFF;
		message[3] = cardID;
		message[4] = speed;
		message[5] = type;

		ret = mFrame.typeASendFrame(message);
		if (ret < 0)
			return ret;

		ret = mFrame.typeARecvFrame(output);
		if (ret < 0)
			return ret;

		if (output[0] != CommonImpl.CMD_PSAM_ATR || output[1] != (byte) 0xFF)
			return -7;

		if (ret <= 4)
			return -9;

		// A reply of ret bytes yields ret - 3 payload bytes starting at output[2]; for example ret
		// = 12 copies 9 bytes, and since ret must exceed 4 at least 2 bytes come back.
		int dataLen = ret - 3;
		if (data.length < dataLen)
			return -12;

		System.arraycopy(output, 2, data, 0, dataLen);

		return dataLen;
	}

	public int PSAMSendCMD(byte cardID, byte[] CMD, byte[] data) {
		int ret;
		// Sized for the 4 leading bytes and CMD, with TypeAHeader.length + 1 bytes left spare.
		byte[] message = new byte[4 + TypeAHeader.length + 1 + CMD.length];
		// Room for the two echo bytes, data.length payload bytes and one byte more.
		byte[] output = new byte[1 + 2 + data.length];

		// Counts the four leading bytes plus CMD, so a 5-byte APDU gives 9; the byte cast wraps
		// totals above 255.
		message[0] = (byte) (4 + CMD.length);
		message[1] = CommonImpl.CMD_PSAM_APDU;
		message[2] = (byte) 0xFF;
		message[3] = cardID;
		System.arraycopy(CMD, 0, message, 4, CMD.length);

		ret = mFrame.typeASendFrame(message);
		if (ret < 0)
			return ret;

		ret = mFrame.typeARecvFrame(output);
		if (ret < 0)
			return ret;

		if (output[0] != CommonImpl.CMD_PSAM_APDU || output[1] != (byte) 0xFF)
			return -7;

		if (ret <= 4)
			return -9;

		int dataLen = ret - 3;
		if (data.length < dataLen)
			return -12;

		System.arraycopy(output, 2, data, 0, dataLen);

		return dataLen;
	}

	/**
	 * Asks the reader to power off cardID; success needs the echoed command and 0xFF plus a 0xFF
	 * status byte in output[2], and then returns 0.
	 */
	public int PSAMPowerOff(byte cardID) {
		int ret;
		byte[] message = new byte[32];
		byte[] output = new byte[64];

		message[0] = 0x04;
		message[1] = CommonImpl.CMD_PSAM_POWEROFF;
		message[2] = (byte) 0xFF;
		message[3] = cardID;

		ret = mFrame.typeASendFrame(message);
		if (ret < 0)
			return ret;

		ret = mFrame.typeARecvFrame(output);
		if (ret < 0)
			return ret;

		if (output[0] != CommonImpl.CMD_PSAM_POWEROFF || output[1] != (byte) 0xFF)
			return -7;

		if (output[2] != (byte) 0xFF)
			return -9;

		return 0;
	}


	/**
	 * Queries the battery with 0xFF in the card-id slot; unlike the PSAM calls, the reply's first
	 * two bytes are not checked, only its length.
	 */
	public int getBatteryLevel() {
		int ret;
		byte[] message = new byte[32];
		byte[] output = new byte[64];

		message[0] = 0x04;
		message[1] = CommonImpl.CMD_BATTERY;
		message[2] = (byte) 0xFF;
		message[3] = (byte) 0xFF;
		
		ret = mFrame.typeASendFrame(message);
		if (ret < 0)
			return ret;

		ret = mFrame.typeARecvFrame(output);
		if (ret < 0)
			return ret;
		
		if (ret < 4)
			return -9;
		
		// Reads output[2] and output[3] as an unsigned big-endian 16-bit value, e.g. 0x01 and 0x2C
		// give 1 * 256 + 44 = 300.
		int level = output[2]&0xFF;
		level *= 256;
		level +=output[3]&0xFF;

		return level;
	}
}
