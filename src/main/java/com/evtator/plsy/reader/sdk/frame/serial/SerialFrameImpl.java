/*
 * Serial frame implementation: it keeps CommonFrameImpl's framing and only installs a
 * SerialTransferImpl as the mTrans transport.
 */
package com.evtator.plsy.reader.sdk.frame.serial;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.serial.SerialTransferImpl;

public class SerialFrameImpl extends CommonFrameImpl {
	private final static String TAG = "SerialFrameImpl";
	
	public SerialFrameImpl() {
		mTrans = new SerialTransferImpl();
	}
	
	
}
