/*
 * Public holder pairing a CmdCodeA code with a payload and its length.
 */
package com.evtator.plsy.device.serialcomm;

public class CmdBeanA {
	public CmdCodeA code;
	public byte[] data;
	public int length;
}
