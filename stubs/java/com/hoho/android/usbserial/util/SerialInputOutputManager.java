// Stand-in for usb-serial-for-android (SerialInputOutputManager): a thread reading a port into a Listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT = 200;
    private static final int STOP_WAIT = 2000;

    public enum State { STOPPED, RUNNING, STOPPING }

    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile int mReadBufferSize = 4096;
    private volatile State mState = State.STOPPED;
    private Thread mThread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void setReadBufferSize(int size) {
        mReadBufferSize = Math.max(1, size);
    }

    public State getState() {
        return mState;
    }

    public synchronized void start() {
        if (mState != State.STOPPED) {
            throw new IllegalStateException("already started");
        }
        mState = State.RUNNING;
        mThread = new Thread(this, "SerialInputOutputManager");
        mThread.start();
    }

    /** Asks the reading thread to end; waits for it unless called from that thread. */
    public void stop() {
        Thread thread;
        synchronized (this) {
            mState = mState == State.RUNNING ? State.STOPPING : mState;
            thread = mThread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(STOP_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[mReadBufferSize];
        try {
            while (mState == State.RUNNING) {
                int len = mPort.read(buffer, READ_TIMEOUT);
                if (len > 0) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (mState == State.RUNNING) {
                mListener.onRunError(e);
            }
        } finally {
            mState = State.STOPPED;
        }
    }
}
