/*
 * Transport contract for reader code: open by serial path, USB device or Bluetooth device,
 * exchange byte buffers with send and recv, then close; results are int codes.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface ITransfer {

    int open(String portNum, int baudRate);

    int open(UsbManager manager, UsbDevice device);

    int open(BluetoothDevice device);

    int close();

    int send(byte[] data);

    int recv(byte[] ack);

    int recv(byte[] ack, int firstFrameSize);

    boolean isDebug();

    void setDebug(boolean debug);
    
    void setTempRecvTimeout(int timeout_ms);

}
