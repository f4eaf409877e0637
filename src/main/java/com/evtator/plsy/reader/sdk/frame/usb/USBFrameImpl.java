/*
 * USB frame implementation on CommonFrameImpl: it sets the report-size receive flag, then installs
 * a USBTransferImpl as mTrans.
 */
package com.evtator.plsy.reader.sdk.frame.usb;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.usb.USBTransferImpl;

public class USBFrameImpl extends CommonFrameImpl {
	private final static String TAG = "USBFrameImpl";
	
	public USBFrameImpl() {
		setUseReportSizeWhenRecv(true);
		mTrans = new USBTransferImpl();
	}
}
