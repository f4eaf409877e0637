/*
 * Plain holder for the fields of a DFU status reply.
 */
package com.evtator.plsy.reader.sdk.usb.dfu;

public class DFUStatus {
    public byte	bStatus;
    public int	bwPollTimeout;
    public byte	bState;
    public byte	iString;

}
