/*
 * Declares the framing layer used over a transport. A connection opens from a serial path and baud
 * rate, a UsbManager with a UsbDevice, or a BluetoothDevice. Frames are then sent and received in
 * type A, B or C form. getTrans exposes the underlying ITransfer, and close ends the connection.
 */
package com.evtator.plsy.reader.sdk.frame.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

public interface IFrame {
	public int open(String path, int baudrate);
	public int open(UsbManager mUsbManager, UsbDevice usbDevice);
	public int open(BluetoothDevice device);
	public int close();
	public int typeBRecvFrame(byte [] data, boolean useCrcFlag);
	public int typeBRecvFrame(byte [] data);
	public int typeBSendFrame(byte [] data);
	public int typeARecvFrame(byte [] data);
	public int typeASendFrame(byte [] data);
	public int typeASendFrame(byte [] data, boolean hasRecv);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public ITransfer getTrans();
	int setReadPackInterval(int ms);
	
	public int typeCRecvFrame(byte[] outdata) ;
	public int typeCSendFrame(byte[] senddata);
}
