/*
 * Frames requests exactly as CommonFrameImpl does, over a BleTransferImpl built from the context;
 * setHandler hands a handler on to that transport.
 */
package com.evtator.plsy.reader.sdk.frame.ble;

import android.content.Context;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.ble.BleTransferImpl;

public class BleFrameImpl extends CommonFrameImpl {
	private final static String TAG = "BleFrameImpl";

	public BleFrameImpl(Context ctx) {
		mTrans = new BleTransferImpl(ctx);
	}

	public void setHandler(Handler handler) {
		((BleTransferImpl) mTrans).setHandler(handler);
	}
}
