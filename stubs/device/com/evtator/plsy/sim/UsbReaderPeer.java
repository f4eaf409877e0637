// Stand-in for the USB side of the simulated reader: what the host writes (bulk OUT, HID
// SET_REPORT) goes to ReaderDevice.handle(); the replies are queued and each IN (bulk IN, HID
// GET_REPORT) takes at most one 64-byte report of the reply at the head. The old SAM layout reads
// the first 7 bytes of a reply on its header endpoint and the rest on its other IN endpoint.
package com.evtator.plsy.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.Arrays;

public class UsbReaderPeer implements UsbPeer {
	private static final int REPORT_SIZE = 64;
	private static final int HEADER_SIZE = 7;

	private final ReaderDevice reader;
	/** Address of the IN endpoint that gives reply headers, or -1. */
	private final int headerAddress;
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
	/** Bytes of the head reply already handed out. */
	private int taken;

	public UsbReaderPeer(ReaderDevice reader, UsbEndpoint headerIn) {
		this.reader = reader;
		this.headerAddress = headerIn == null ? -1 : headerIn.getAddress();
	}

	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			int max = endpoint.getAddress() == headerAddress ? HEADER_SIZE : REPORT_SIZE;
			return in(buffer, offset, Math.min(length, max), timeout);
		}
		return out(buffer, offset, length);
	}

	@Override
	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		if (requestType == 0x21 && request == 0x09) { // HID SET_REPORT
			return out(buffer, offset, length);
		}
		if (requestType == 0xA1 && request == 0x01) { // HID GET_REPORT
			return in(buffer, offset, Math.min(length, REPORT_SIZE), timeout);
		}
		return -1; // request not supported: stall
	}

	private synchronized int out(byte[] buffer, int offset, int length) {
		byte[] reply = reader.handle(Arrays.copyOfRange(buffer, offset, offset + length), length);
		if (reply.length > 0) {
			replies.add(reply);
			notifyAll();
		}
		return length;
	}

	/** Waits up to timeout ms (0: no limit) for a reply; -1 when none comes. */
	private synchronized int in(byte[] buffer, int offset, int max, int timeout) {
		long deadline = System.nanoTime() + timeout * 1_000_000L;
		while (replies.isEmpty()) {
			long left = (deadline - System.nanoTime()) / 1_000_000L;
			if (timeout > 0 && left <= 0) {
				return -1;
			}
			try {
				wait(timeout > 0 ? left : 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		byte[] head = replies.peek();
		int n = Math.min(max, head.length - taken);
		System.arraycopy(head, taken, buffer, offset, n);
		taken += n;
		if (taken == head.length) {
			replies.poll();
			taken = 0;
		}
		return n;
	}
}
