/*
 * Adapts the CommonImpl API to a Bluetooth reader by forwarding each call to a BleReader it owns.
 * The reader's frame object is passed to the base class at construction, so both layers work over
 * the same frame. The PSAM card id given to the ATR call is kept and reused by later send and
 * power-off calls.
 */
package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

public class BleImpl extends CommonImpl {
	private BleReader mReader;
	/**
	 * Card id sent by RTN_PSAMCard_SendCmd and RTN_PSAMCard_PowerOff; it stays 1 until
	 * RTN_PSAMCard_ATRS stores another.
	 */
	private byte mPsamCardId = 1;
	private static final String TAG = "BtImpl";
	
	public BleImpl(Context ctx) {
		mReader = new BleReader(ctx);
		setFrame(mReader.getFrame());
	}

	@Override
	public int SDT_OpenPort(BluetoothDevice device) {
		return mReader.openDevice(device);
	}
	
	@Override
	public int SDT_OpenPort(BluetoothDevice device,Handler handler){
		return mReader.openDevice(device,handler);
	}

	@Override
	public int SDT_ClosePort() {
		return mReader.closeDevice();
	}

	@Override
	public int RTN_PSAMCard_ATRS(byte cardID, byte baudBPS, byte T0,
			byte[] pATRBuff)
	{
		mPsamCardId = cardID;
		return mReader.PSAMReadATR(cardID, baudBPS, T0, pATRBuff);
	}

	@Override
	public int RTN_PSAMCard_SendCmd(byte[] pCommAPDU, int dwCommAPDULen,
			byte[] pRspAPDU, int dwRspAPDULen)
	{
		// The first dwCommAPDULen bytes of pCommAPDU are sent, and pRspAPDU.length bounds the reply.
		return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(pCommAPDU, dwCommAPDULen), pRspAPDU);
	}

	@Override
	public int RTN_PSAMCard_PowerOff()
	{
		return mReader.PSAMPowerOff(mPsamCardId);
	}

	@Override
	public int RTN_GetBatteryLevel()
	{
		return mReader.getBatteryLevel();
	}
	
}
