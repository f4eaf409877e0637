/*
 * Base class for the transports: each transfer operation returns -15 until a subclass overrides
 * it. The class also holds what the transports share: the send and receive timeouts, a debug
 * switch, and a counter used to number hex dumps in the log.
 */
package com.evtator.plsy.reader.sdk.transfer.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

public class TransferImpl implements ITransfer {
    private static final String TAG = "TransferImpl";
    /**
     * 5000 ms, the starting value of both timeouts.
     */
    public int DEF_RECV_TIMEOUT = 1000 * 5;

    public int mSendTimeout = DEF_RECV_TIMEOUT;
    public int mRecvTimeout = DEF_RECV_TIMEOUT;
    /**
     * Per-call override set through setTempRecvTimeout; it takes effect only while greater than
     * zero.
     */
    private int mTmpRecvTimeout = 0;

    private boolean isDebug = false;

    /**
     * Sequence number printed by printBytesArr; each dump raises it by one, and the transports
     * reset it to 0 when they send.
     */
    public long mReadCardTimes = 0;

    @Override
    public int open(String portNum, int baudRate) {
        return -15;
    }

    @Override
    public int open(UsbManager manager, UsbDevice device) {
        return -15;
    }

    @Override
    public int open(BluetoothDevice device) {
        return -15;
    }

    @Override
    public int close() {
        return -15;
    }

    @Override
    public int send(byte[] data) {
        return -15;
    }

    @Override
    public int recv(byte[] ack) {
        return -15;
    }

    @Override
    public int recv(byte[] ack, int firstFrameSize) {
        return -15;
    }

    /**
     * Writes, for example, "3 recv(2) : 0aff" for counter 3 and the bytes 0x0A, 0xFF, with two
     * lowercase hex digits per byte; len must not exceed src.length.
     */
    public void printBytesArr(String tag, byte[] src, int len) {
        if (isDebug()) {
            String strInfo = "" + (mReadCardTimes++) + " " + tag + "(" + len + ") : ";

            for (int i = 0; i < len; i++) {
                strInfo += String.format("%02x", src[i]);
            }

            Log.e(TAG, strInfo);
        }
    }

    public void printBytes(String tag, byte[] src, int len) {
        if (isDebug()) {
            String strInfo = tag + "(" + len + ") : ";

            for (int i = 0; i < len; i++) {
                strInfo += String.format("%02x", src[i]);
            }

            Log.e(TAG, strInfo);
        }
    }


    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void writeLog(String data) {
        if (isDebug()) {
            ReaderLog.getInstance().writeLog(data);
        }
    }

    @Override
    public void setTempRecvTimeout(int timeout_ms) {
        mTmpRecvTimeout = timeout_ms;
    }

    /**
     * Example: with mRecvTimeout 5000 and a temporary value of 300 the result is 300; setting the
     * temporary value back to 0 restores 5000.
     */
    public int getRecvTimeout() {
        int recv_timeout = mRecvTimeout;

        if (mTmpRecvTimeout > 0) {
            recv_timeout = mTmpRecvTimeout;
        }

        return recv_timeout;
    }
}
