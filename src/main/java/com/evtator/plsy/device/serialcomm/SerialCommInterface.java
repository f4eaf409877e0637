/*
 * Callbacks a receiver implements to be handed each complete frame, one method per frame kind,
 * with its payload and length.
 */
package com.evtator.plsy.device.serialcomm;

public interface SerialCommInterface {	
	void on_got_frame_14t(byte cmdb, byte[]data, int len);
	void on_got_frame_a(byte cmd, byte cmd_option, byte[]data, int len);
	void on_got_frame_b(byte cmd, byte cmd_option, byte[]data, int len);
	void on_got_frame_b_from_mcu(byte[] data, int len);
}
