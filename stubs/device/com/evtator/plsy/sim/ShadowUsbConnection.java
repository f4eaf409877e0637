// Stand-in for the USB device link: a Robolectric shadow of UsbDeviceConnection that hands every
// bulk and control transfer to the UsbPeer attached for the connection's device (Robolectric's own
// shadow only records what the host writes). Register it with @Config(shadows = ...).
package com.evtator.plsy.sim;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
	/** Peers by device name; UsbManager.openDevice builds the connection with its UsbDevice. */
	private static final Map<String, UsbPeer> peers = new ConcurrentHashMap<>();

	@RealObject
	private UsbDeviceConnection real;
	private volatile boolean closed;

	/** Connections to device talk to peer from now on (it replaces any peer attached before). */
	public static void attach(UsbDevice device, UsbPeer peer) {
		peers.put(device.getDeviceName(), peer);
	}

	/** The peer of this connection's device, or null when none is attached or it was closed. */
	private UsbPeer peer() {
		UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
		return closed || device == null ? null : peers.get(device.getDeviceName());
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return !closed;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return !closed;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		UsbPeer p = peer();
		return p == null ? -1 : p.bulkTransfer(endpoint, buffer, offset, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		UsbPeer p = peer();
		return p == null ? -1 : p.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
	}
}
