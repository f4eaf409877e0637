/*
 * Extends the transport contract with setting a temporary reader type and reading the detected
 * one.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

public interface IUSBTransfer extends ITransfer {
    void setTempReaderType(ReaderType readerType);
    ReaderType getReaderType();
}
