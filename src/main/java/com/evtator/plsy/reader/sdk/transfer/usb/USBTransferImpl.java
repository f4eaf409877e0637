/*
 * Drives a card reader through the Android USB host APIs. open reads the vendor and product IDs
 * and the endpoint count of interface 0 to pick a ReaderType, then opens the device and claims
 * that interface. sendFrame and recvFrame then move data with bulk transfers on fixed endpoint
 * indexes or with HID class control transfers, depending on that type. send and recv size and
 * split frames on top of them, and setTempReaderType can override the detected type for both
 * without changing it.
 */
package com.evtator.plsy.reader.sdk.transfer.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;

public class USBTransferImpl extends TransferImpl implements IUSBTransfer {
    private static final String TAG = "USBTransferImpl";

    /**
     * Largest frame handled: send rejects longer data, and recv needs a buffer at least this big.
     */
    private final int REPORT_SIZE = 64;

    private final int USB_VID = 0x0400;
    private final int USB_PID = 0xC35A;

    private final int HID_VID = 0x0425;
    private final int HID_PID = 0x8159;

    private final int DEF_INT_TIMEOUT = 1000;
    /**
     * Receive timeout that open sets for HID_CTRL readers, whose control reads get 2000 ms instead
     * of the 5000 ms default.
     */
    private final int DEF_CTRL_TIMEOUT = 2000;

    /**
     * Timeout in ms for each transfer in sendFrame; this private field, not the inherited
     * mSendTimeout, is the one read there.
     */
    private int mSendTimeout = DEF_INT_TIMEOUT;

    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;

    /**
     * With 1, recvFrame's loop makes a single attempt.
     */
    private final int RETRY_READ_TIMES = 1;

    private ReaderType mReaderType = ReaderType.UNKNOWN;
    /**
     * Used by sendFrame and recvFrame in place of mReaderType while it is not UNKNOWN.
     */
    private ReaderType mTmpReaderType = ReaderType.UNKNOWN;

    /**
     * Returns 1 for the bulk types USB and USB_OLDSAM, 0 for the HID types, -1 for null input,
     * -200 without interfaces, -201 for unrecognised IDs, and -106 when the device cannot be
     * opened or interface 0 cannot be claimed.
     */
    @Override
    public int open(UsbManager manager, UsbDevice device) {

        if (manager == null || device == null) {
            Log.e(TAG, "UsbManager(" + manager + "), \r\nUsbDevice(" + device + ")");
            return -1;
        }

        int interCount = device.getInterfaceCount();
        if (interCount <= 0) {
            Log.e(TAG, "GetInterfaceCount error, count:" + interCount);
            return -200;
        }

        mInterface = device.getInterface(0);
        int vid = device.getVendorId();
        int pid = device.getProductId();
        int edpCount = mInterface.getEndpointCount();

        if (vid == USB_VID        //
                && pid == USB_PID) {
            // The endpoint count separates variants with the same IDs: 2 endpoints mean USB, and 4
            // mean USB_OLDSAM with separate header and body endpoints; other counts leave
            // mReaderType unchanged.
            if (edpCount == 2) {
                mReaderType = ReaderType.USB;
            } else if (edpCount == 4) {
                mReaderType = ReaderType.USB_OLDSAM;
            }
        } else if (vid == HID_VID        //
                && pid == HID_PID) {
            // A single endpoint means reports must go through control transfers on the default
            // control pipe.
            if (edpCount == 1) {
                mReaderType = ReaderType.HID_CTRL;
                mRecvTimeout = DEF_CTRL_TIMEOUT;
            } else if (edpCount == 2) {
                mReaderType = ReaderType.HID_INT;
            }
        } else {
            return -201;
        }

        UsbDeviceConnection connection = manager.openDevice(device);

        // The second claimInterface argument forces the claim, detaching a kernel driver from the
        // interface if needed.
        if ((connection != null) && (connection.claimInterface(mInterface, true))) {
            if (isDebug()) {
                Log.d(TAG, "open SUCCESS:mReaderType is " + mReaderType.toString());
            }
            mConnection = connection;
            // Only USB and USB_OLDSAM have names containing "USB", so the return value tells the
            // caller a bulk reader from a HID reader.
            if (mReaderType.toString().contains("USB")) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (isDebug()) {
                Log.e(TAG, "open FAIL");
            }
            mConnection = null;
            return -106;
        }

    }

    @Override
    public int close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mInterface = null;
            mConnection = null;
        }
        return 0;
    }

    /**
     * Sends one frame with the effective reader type and returns the byte count from the transfer,
     * -1 before open or for null data, or -2 when the transfer fails. isHeader matters only for
     * USB_OLDSAM, where the header goes to endpoint 1 and the body to endpoint 3. An UNKNOWN type
     * sends nothing and returns 0.
     */
    private synchronized int sendFrame(byte[] data, boolean isHeader) {

        if (mInterface == null || data == null) {
            return -1;
        }

        int ret = 0;
        ReaderType readerType = mReaderType;

        if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
            readerType = mTmpReaderType;
        }

        printBytes("toSend", data, data.length);

        String func_name = "";

        switch (readerType) {
            case USB: {
                UsbEndpoint epOut = mInterface.getEndpoint(1);
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                func_name = "bulkTransfer";
                break;
            }
            case USB_OLDSAM: {
                UsbEndpoint epOut = mInterface.getEndpoint(isHeader ? 1 : 3);
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                func_name = "bulkTransfer";
                break;
            }
            case HID_CTRL: {
                // HID class SET_REPORT request from host to interface, for an output report with
                // ID 0.
                ret = mConnection.controlTransfer(0x21, 0x9, 0x0200, 0x00, data, data.length, mSendTimeout);
                func_name = "controlTransfer";
                break;
            }
            case HID_INT: {
                UsbEndpoint epOut = mInterface.getEndpoint(1);
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                func_name = "bulkTransfer";
                break;
            }
            default:
                break;
        }

        if (ret < 0) {
            ret = -2;
            if (isDebug()) {
                Log.e(TAG, "sendFrame call " + func_name + " ret=" + ret);
            }
        }

        return ret;
    }

    /**
     * Reads one frame into ack with the effective type and the effective receive timeout, and
     * returns the byte count, 0, or an error code; for USB_OLDSAM, isHeader selects endpoint 0 for
     * the header reply and endpoint 2 otherwise.
     */
    private synchronized int recvFrame(byte[] ack, boolean isHeader) {
        int ret = 0;

        if (mInterface == null) {
            return -1;
        }

        ReaderType readerType = mReaderType;

        if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
            readerType = mTmpReaderType;
        }

        int recvTimeout = getRecvTimeout();
        String func_name = "";
        int retry_times = 0;

        do {
            switch (readerType) {
                case USB: {
                    UsbEndpoint epIn = mInterface.getEndpoint(0);
                    ret = mConnection.bulkTransfer(epIn, ack, ack.length, recvTimeout);
                    func_name = "bulkTransfer";
                    break;
                }
                case USB_OLDSAM: {
                    UsbEndpoint epIn = mInterface.getEndpoint(isHeader ? 0 : 2);
                    ret = mConnection.bulkTransfer(epIn, ack, ack.length, recvTimeout);
                    func_name = "bulkTransfer";
                    break;
                }

                case HID_CTRL: {
                    if (isHeader) {
                        // Waits 1 ms before polling the first report of a reply.
                        SystemClock.sleep(1);
                    }
                    // HID class GET_REPORT request from interface to host, for an input report
                    // with ID 0.
                    ret = mConnection.controlTransfer(0xA1, 0x1, 0x0100, 0, ack, ack.length, recvTimeout);
                    func_name = "controlTransfer";
                    break;
                }

                case HID_INT: {
                    UsbEndpoint epIn = mInterface.getEndpoint(0);
                    ret = mConnection.bulkTransfer(epIn, ack, ack.length, recvTimeout);
                    func_name = "bulkTransfer";
                    break;
                }
                default:
                    break;
            }

            if (ret > 0) {
                break;
            } else {
                retry_times += 1;

                if (ret < 0) {
                    if (isDebug()) {
                        Log.e(TAG, "recvFrame call " + func_name + " ret=" + ret + ",retry_times=" + retry_times);
                    }

                    // A raw -3 from the transfer becomes -18, any other negative result becomes
                    // -3, and a result of 0 is returned as is.
                    if (ret == -3)
                        ret = -18;
                    else
                        ret = -3;
                }
            }
        } while (retry_times < RETRY_READ_TIMES);

        return ret;
    }

    private int clear() {
        long before_tick = SystemClock.uptimeMillis();
        byte[] p_outdata = new byte[REPORT_SIZE];
        int read_cnt = 0;
        /**
         * 1、clear buffers 2、clear buffers need set a timeout for blocking read
         */
        int last_recv_timeout = mRecvTimeout;
        mRecvTimeout = 10; /* 10ms */

        for (; ; ) {
            int ret = recv(p_outdata, 0);

            if (ret <= 0) {
                /* timeout or error, pass through */
                break;
            }

            read_cnt += ret;
        }

        if (read_cnt > 0) {
            Log.d(TAG, "clear read " + read_cnt + "bytes");
        }

        mRecvTimeout = last_recv_timeout;

        long after_tick = SystemClock.uptimeMillis();
        Log.d(TAG, "clear used " + (after_tick - before_tick) + "ms");

        return 0;
    }

    /**
     * Returns the total number of bytes sent: on USB_OLDSAM a 20-byte command goes out as a 7-byte
     * header, then a 13-byte body, and 20 is returned. Data over 64 bytes gives -24, and a short
     * or failed transfer result is returned as is.
     */
    @Override
    public int send(byte[] data) {
        int len = 0;
        int offset = 0;

        if (data.length > REPORT_SIZE) {
            return -24;
        }

        /* 先发送7字节的头部 */
        if (ReaderType.USB_OLDSAM.compareTo(mReaderType) == 0) {
            // The split follows mReaderType, not the temporary override, and takes the first 7
            // bytes of data as the header, so data must be at least 7 bytes long here.
            byte[] packet = new byte[7];
            System.arraycopy(data, 0, packet, 0, packet.length);
            len = sendFrame(packet, true);
            if (len < packet.length) {
                return len;
            }

            offset += packet.length;
        }
        /* 再发送剩余的指令数据 */
        byte[] cmd = new byte[data.length - offset];
        System.arraycopy(data, offset, cmd, 0, cmd.length);
        len = sendFrame(cmd, false);

        if (len < 0) {
            return len;
        } else {
            offset += len;
        }

        mReadCardTimes = 0;
        printBytesArr("send", data, offset);
        return offset;
    }

    @Override
    public int recv(byte[] ack) {
        return recv(ack, 0);
    }

    /**
     * Needs ack of at least 64 bytes, else -12. With firstFrameSize above 0 the frame is read as a
     * header (see recvFrame) into a scratch buffer and copied to the start of ack; otherwise it is
     * read straight into ack. Returns the byte count, or 0 or an error code from recvFrame.
     */
    @Override
    public int recv(byte[] ack, int firstFrameSize) {
        int retLen = 0;
        long tryTimes = 0;
        boolean isFirstRead = (firstFrameSize > 0);

        if (ack.length < REPORT_SIZE) {
            return -12;
        }

        if (isFirstRead) {
            byte[] buff = new byte[ack.length];
            do {
                int ret = recvFrame(buff, isFirstRead);
                tryTimes++;
                if (ret > 0) {
                    System.arraycopy(buff, 0, ack, retLen, ret);
                    retLen += ret;
                } else {
                    retLen = ret;
                }
            } while (retLen < firstFrameSize && tryTimes <= 0);
        } else {
            retLen = recvFrame(ack, isFirstRead);
        }

        if (retLen > 0) {
            printBytesArr("recv", ack, retLen);
        }

        return retLen;
    }

    /**
     * Passing UNKNOWN clears the override.
     */
    @Override
    public void setTempReaderType(ReaderType readerType) {
        mTmpReaderType = readerType;
    }

    @Override
    public ReaderType getReaderType() {
        return mReaderType;
    }
}
