/*
 * Public holder pairing a CmdCodeT code with a payload and its length.
 */
package com.evtator.plsy.device.serialcomm;

public class CmdBeanT {
	public CmdCodeT code;
	public byte[] data;
	public int length;
}
