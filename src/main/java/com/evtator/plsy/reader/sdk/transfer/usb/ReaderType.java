/*
 * Names the USB reader variants that USBTransferImpl tells apart, each with an int code.
 */
package com.evtator.plsy.reader.sdk.transfer.usb;

public enum ReaderType {
    USB(0), USB_OLDSAM(1), HID_CTRL(2), HID_INT(3), UNKNOWN(0xff);

    private int value;

    private ReaderType(int value) {
        this.value = value;
    }

    /**
     * Maps a code back to its constant; any code other than 0 to 3 gives UNKNOWN.
     */
    public static ReaderType valueOf(int value) {
        switch (value) {
            case 0:
                return USB;

            case 1:
                return USB_OLDSAM;

            case 2:
                return HID_CTRL;

            case 3:
                return HID_INT;

            default:
                return UNKNOWN;
        }
    }
}
