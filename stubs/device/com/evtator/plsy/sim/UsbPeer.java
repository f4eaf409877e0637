// Stand-in for the USB device at the far end of a UsbDeviceConnection: the Robolectric shadow of
// UsbDeviceConnection (ShadowUsbConnection) hands every transfer to the peer registered for the
// connection's device. Results follow UsbDeviceConnection: a byte count, or -1 on failure/timeout.
package com.evtator.plsy.sim;

import android.hardware.usb.UsbEndpoint;

public interface UsbPeer {
	int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout);

	int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout);
}
