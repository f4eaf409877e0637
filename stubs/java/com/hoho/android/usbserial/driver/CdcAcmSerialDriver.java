// Stand-in for usb-serial-for-android (CdcAcmSerialDriver): a CDC-ACM port over bulk transfers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // Always builds exactly one port, unlike the library, which makes one port for each CDC
        // function of a composite device.
        mPorts = Collections.singletonList(new CdcAcmSerialPort(device));
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    static class CdcAcmSerialPort extends CommonUsbSerialPort {
        private static final int REQTYPE_HOST_TO_DEVICE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int CONTROL_DTR_RTS = 0x03;
        private static final int CONTROL_TIMEOUT = 5000;

        private UsbInterface mDataInterface;
        private int mControlIndex;

        CdcAcmSerialPort(UsbDevice device) {
            super(device);
        }

        /** Claims the data interface (two bulk endpoints) and raises DTR/RTS. */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            UsbInterface data = null;
            int control = -1;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface itf = mDevice.getInterface(i);
                if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control < 0) {
                    control = itf.getId();
                }
                if (data == null && bulkEndpoint(itf, UsbConstants.USB_DIR_IN) != null
                        && bulkEndpoint(itf, UsbConstants.USB_DIR_OUT) != null) {
                    data = itf;
                }
            }
            if (data == null && mDevice.getInterfaceCount() == 1) {
                data = mDevice.getInterface(0);
            }
            if (data == null) {
                throw new IOException("no CDC data interface");
            }
            mReadEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_IN);
            mWriteEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_OUT);
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("no bulk endpoints on interface " + data.getId());
            }
            if (!connection.claimInterface(data, true)) {
                throw new IOException("cannot claim data interface " + data.getId());
            }
            mControlIndex = control < 0 ? data.getId() : control;
            mConnection = connection;
            mDataInterface = data;
            try {
                control(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        /** Drops DTR/RTS, releases the interface and closes the connection, as the library does. */
        @Override
        public void close() {
            if (mConnection != null) {
                mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SET_CONTROL_LINE_STATE, 0,
                        mControlIndex, null, 0, CONTROL_TIMEOUT);
                mConnection.releaseInterface(mDataInterface);
                mConnection.close();
                mConnection = null;
                mDataInterface = null;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Anything but one stop bit is rejected here, whereas the library also accepts 1.5 and
            // 2 stop bits.
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4 || stopBits != STOPBITS_1) {
                throw new IllegalArgumentException("unsupported line parameters");
            }
            // dwDTERate (little-endian), bCharFormat 0 = 1 stop bit, bParityType, bDataBits
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), 0, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, lineCoding);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            int len = data == null ? 0 : data.length;
            int ret = checkOpen().controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value,
                    mControlIndex, data, len, CONTROL_TIMEOUT);
            if (ret < 0) {
                throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        private static UsbEndpoint bulkEndpoint(UsbInterface itf, int direction) {
            for (int i = 0; i < itf.getEndpointCount(); i++) {
                UsbEndpoint ep = itf.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                    return ep;
                }
            }
            return null;
        }
    }
}
