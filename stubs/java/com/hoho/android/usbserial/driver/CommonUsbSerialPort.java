// Stand-in for usb-serial-for-android (CommonUsbSerialPort): bulk read/write shared by the ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected final UsbDevice mDevice;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;
    private int mWriteBufferSize = 16 * 1024;

    protected CommonUsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    public void setWriteBufferSize(int size) {
        mWriteBufferSize = Math.max(1, size);
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        long deadline = now() + timeout;
        int offset = 0;
        while (offset < src.length) {
            int wait = timeout == 0 ? 0 : (int) (deadline - now());
            if (timeout != 0 && wait <= 0) {
                throw new SerialTimeoutException("write timed out", offset);
            }
            int len = Math.min(src.length - offset, mWriteBufferSize);
            int sent = connection.bulkTransfer(mWriteEndpoint, src, offset, len, wait);
            // A failed transfer always throws SerialTimeoutException here, even with timeout 0,
            // where the library throws a plain IOException instead.
            if (sent <= 0) {
                throw new SerialTimeoutException("write failed at " + offset + " of " + src.length, offset);
            }
            offset += sent;
        }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        long start = now();
        int n = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        if (n >= 0) {
            return n;
        }
        // -1 after the whole timeout is "no data"; earlier (or with no timeout) the link is gone
        if (timeout != 0 && now() - start >= timeout) {
            return 0;
        }
        throw new IOException("read failed, device lost");
    }

    protected UsbDeviceConnection checkOpen() throws IOException {
        if (mConnection == null) {
            throw new IOException("Connection closed");
        }
        return mConnection;
    }

    /** Wall time, not SystemClock (whose uptime a test host may hold still). */
    private static long now() {
        return System.nanoTime() / 1000000L;
    }
}
