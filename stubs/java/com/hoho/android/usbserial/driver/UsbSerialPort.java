// Stand-in for usb-serial-for-android (UsbSerialPort): only what the SDK's USB-serial reader uses.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;
    boolean isOpen();
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    void write(byte[] src, int timeout) throws IOException;
    /** 0 when nothing came within timeout (0 = no limit). */
    int read(byte[] dest, int timeout) throws IOException;
}
