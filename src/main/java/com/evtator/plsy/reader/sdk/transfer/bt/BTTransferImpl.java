/*
 * Carries reader traffic over a Bluetooth RFCOMM socket. open connects and keeps the socket's
 * input and output streams; send writes a whole buffer to the output stream, and recv polls the
 * input stream until bytes arrive or the receive timeout from the base class runs out. open sets
 * all three fields and close clears all three, so send and recv return -1 until open has
 * succeeded.
 */
package com.evtator.plsy.reader.sdk.transfer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTTransferImpl extends TransferImpl {
    private static final String TAG = "BTTransferImpl";

    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord when the socket is
     * built.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;
    private InputStream mInStream;
    private OutputStream mOutStream;

    /**
     * Returns 0 once connected, -1 for a null device, and -106 when socket creation, connect or
     * stream lookup throws; in that case close() releases whatever was already set up, so a later
     * open starts fresh.
     */
    @Override
    public int open(BluetoothDevice device) {

        if (null == device) {
            return -1;
        }

        try {
            mSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

            mSocket.connect();

            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();

            return 0;
        } catch (IOException e) {
            close();
            return -106;
        }
    }

    @Override
    public int close() {
        try {
            if (mInStream != null) {
                mInStream.close();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }

            if (null != mSocket) {
                mSocket.close();
            }

            mInStream = null;
            mOutStream = null;
            mSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int send(byte[] data) {

        if ((null == data) || (null == mOutStream)) {
            return -1;
        }

        try {
            mOutStream.write(data);

            // Restarting the counter makes this send dump as number 0 in the debug log, with its
            // replies numbered after it.
            if (isDebug()) {
                mReadCardTimes = 0;
                printBytesArr("send", data, data.length);
            }

            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    public int recv(byte[] ack) {
        return recv(ack, 0);
    }

    /**
     * firstFrameSize is not used here: the result is whatever one read returns, up to ack.length
     * bytes, so a reply split over several packets needs several calls. Returns -1 when ack is
     * null or the socket is not open, and -25 on timeout or read error.
     */
    @Override
    public int recv(byte[] ack, int firstFrameSize) {
        int readLen = 0;

        if ((ack != null) && (mInStream != null)) {
            long startTime = System.currentTimeMillis();
            try {
                for (; ; ) {
                    // Reads only bytes that have arrived: a socket read blocks until data comes,
                    // so the timeout could never fire on a silent reader.
                    readLen = mInStream.available() > 0 ? mInStream.read(ack) : 0;
                    long cost = System.currentTimeMillis() - startTime;

                    // Empty polls are retried every 10 ms until getRecvTimeout() elapses, then
                    // -25.
                    if ((0 == readLen) && (cost >= getRecvTimeout())) {
                        readLen = -25;
                        break;
                    }

                    if (readLen > 0) {
                        break;
                    }

                    SystemClock.sleep(10);
                }
            } catch (IOException e) {
                e.printStackTrace();
                readLen = -25;
            }
        } else {
            return -1;
        }

        // A read of -1 at end of stream also lands here and is reported as -25.
        if (readLen <= 0) {
            readLen = -25;
        } else {
            if (isDebug()) {
                printBytesArr("recv", ack, readLen);
            }
        }

        return readLen;
    }

}
