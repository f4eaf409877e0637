/*
 * Public holder pairing a CmdCodeB code with a payload and its length.
 */
package com.evtator.plsy.device.serialcomm;

public class CmdBeanB {
	public CmdCodeB code;
	public byte[] data;
	public int length;
}
