// Stand-in for usb-serial-for-android (SerialTimeoutException): a write that did not complete.
package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

public class SerialTimeoutException extends InterruptedIOException {
    private static final long serialVersionUID = 1L;

    public SerialTimeoutException(String message, int bytesTransferred) {
        super(message);
        this.bytesTransferred = bytesTransferred;
    }
}
