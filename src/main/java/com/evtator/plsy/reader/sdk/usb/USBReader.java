/*
 * Drives a USB card reader through a frame object. openDevice opens the frame, may switch an
 * interrupt-mode HID reader to control mode, then runs checkAuth. Every other command builds a
 * short buffer (length byte, command byte, then arguments), sends it with typeASendFrame and reads
 * the reply with typeARecvFrame. Any negative send or receive result is returned unchanged;
 * otherwise the reply's first bytes are mapped to 0 or a negative error code.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonImpl;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.frame.usb.USBFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;
import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

public class USBReader extends CommonReader {
	private static final String TAG = "USBReader";
	public USBReader() {
		mFrame = new USBFrameImpl();
	}

	/**
	 * When authorisation goes by device model and the model is unknown, the device is not opened
	 * and -103 is returned.
	 */
	public int openDevice(UsbManager manager, UsbDevice device) {
        // check pda model
        if(Common.authWay.equals(AuthWay.BY_DEVMODEL) && DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)) {
            return -103;
        }
        
        // open
		int ret = mFrame.open(manager,device);
		if(ret>=0){
			IUSBTransfer trans = (IUSBTransfer) mFrame.getTrans();
			if (trans!=null) {
				ReaderType rdrType = trans.getReaderType();
				// An interrupt-mode HID reader is asked to switch to control mode, and after a
				// positive reply a 10 ms pause comes before the next command.
				if (rdrType.equals(ReaderType.HID_INT)){
					if (typeASwitchUSBHID(ReaderType.HID_CTRL) > 0) {
						SystemClock.sleep(10);
					}					
				}
			}
			// check auth and MCU version
			boolean isCheckMcuver = true;
			// Reader types whose name contains "USB" skip the MCU version part of the auth check.
			if(trans.getReaderType().toString().contains("USB"))
				isCheckMcuver  = false;
			int retchk = checkAuth(isCheckMcuver);
			// A nonzero auth result replaces the open result, so a successful open can still
			// return an error.
			if(retchk != 0)
				ret = retchk;
		}
		return ret;
	}

	public int closeDevice(){
		return mFrame.close();
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	private static long mReadCardTimes = 0;

	/**
	 * 读取两字节 SV 数据
	 * @return 0 成功；< 0 失败
	 */
	public int typeAReadSV(byte[] data){
		byte INPUTSV[]  = new byte[16];
		byte OUTPUTSV[] = new byte[64];

		INPUTSV[0] = 0x04;	// len
		INPUTSV[1] = CommonImpl.CMD_READ_SV;	// cmd
		INPUTSV[2] = (byte) 0xFF;	// block hi
		INPUTSV[3] = (byte) 0xFF;	// block lo

		int ret = mFrame.typeASendFrame(INPUTSV);
		if (ret<0) {
			return  ret;
		}
		ret = mFrame.typeARecvFrame(OUTPUTSV);
		if (ret<0) {
			return  ret;
		}

		// Success needs the command byte echoed with 0xFF after it; the two SV bytes start at
		// offset 2, so data must hold at least 2 bytes.
		if(OUTPUTSV[0] == CommonImpl.CMD_READ_SV && OUTPUTSV[1] == (byte)0xFF)
		{

			System.arraycopy(OUTPUTSV, 2, data, 0, 2);
			return 0;
		}
		else if(OUTPUTSV[0] == ACK_FAIL){
			return -9;
		}
		else
			return -7;
	}

	/**
	 * 打开智能锁
	 *
	 * @return < 0 打开智能锁失败
	 * >= 0 打开智能锁成功
	 * @param mode
	 * 				打开的模式
	 * @param  operateCode
	 * 				操作代码
	 * @param  faceID
	 * 				人脸ID
	 */
	public int smartLockOpen(int faceID, byte mode, byte operateCode){
		byte message[]  = new byte[32];
		byte output[] = new byte[64];

		message[0] = 0x0A;	// len
		message[1] = (byte)CommonImpl.CMD_SMART_LOCK;	// cmd
		message[2] = (byte)0xFF;	// subcmd
		message[3] = 0x01;	// select smartlock
		// faceID is packed little-endian, so 0x01020304 goes out as 04 03 02 01 at offsets 4 to 7.
		message[4] = (byte)((faceID >> 0 ) & 0xff);
		message[5] = (byte)((faceID >> 8 ) & 0xff);
		message[6] = (byte)((faceID >> 16) & 0xff);
		message[7] = (byte)((faceID >> 24) & 0xff);
		message[8] = mode;
		message[9] = operateCode;

		int ret = mFrame.typeASendFrame(message);
		if (ret<0) {
			return  ret;
		}
		ret = mFrame.typeARecvFrame(output);
		if (ret<0) {
			return  ret;
		}

		if( output[0] == ACK_OK &&
				output[1] == (byte)0xff){
			return 0;
		}
		else if(output[0] == ACK_FAIL &&
				output[1] == (byte)0xff){
			// On failure the status byte at offset 2 maps 0 to -9, 1 to 3 to -400 to -402, and
			// anything else to -7.
			byte val = output[2];
			if(val == 0)
			{
				return -9;
			}
			if (val == 1)
				return -400;
			if (val == 2)
				return -401;
			if (val == 3)
				return -402;
			else
				return -7;
		}
		else
		{
			return -7;
		}

	}

	public int smartLockGetIMEI(byte[] imei){
        /* error code
		 * SDT_OK		0
		 * CMDFAIL		-7
		 * ERRINVALID	-9
		 * INPUTKEYTYPEERR 暂时无效
		*/
		byte message[]  = new byte[32];
		byte output[] = new byte[64];

		message[0] = 0x04;	// len
		message[1] = (byte)CommonImpl.CMD_SMART_LOCK;	// cmd
		message[2] = (byte)0xFF;	// subcmd
		message[3] = 0x02;	// get IMEI

		int ret = mFrame.typeASendFrame(message);
		if (ret<0) {
			return  ret;
		}
		ret = mFrame.typeARecvFrame(output);
		if (ret<0) {
			return  ret;
		}

		if( output[0] == ACK_OK &&
				output[1] == (byte)0xff){

			// Fifteen IMEI bytes are copied from offset 2, so imei must hold at least 15 bytes.
			System.arraycopy(output, 2, imei, 0, 15);
			return 0;
		}
		else if(output[0] == ACK_FAIL &&
				output[1] == (byte)0xff){
			byte val = output[2];

			if(val == 0)
			{
				return -9;
			}
			else
				return -7;
		}
		else
		{
			return -7;
		}

	}

	/**
	 * 读取阅读器版本信息
	 * @return 如果读取失败，返回null；如果读取成功，截取其中三字节返回前端
	 */
	public String readVersion()
	{
		String version = null;
		byte[] ver = new byte[3];
        int ret = typeAReadVersion(ver);
        if(ret == 0) {
            // Each byte is printed as a signed decimal, so {1,2,3} gives "1.2.3" and a byte above
            // 127 prints negative.
            version = ""+ver[0]+"."+ver[1]+"."+ver[2];
        }
        return version;
	}

    /**
     * 判断阅读器连接是否正常，读版本号正常即为连接正常
     * @return true 表示阅读器连接正常；false表示阅读器连接异常
     */
    public boolean isConnected(){
	    byte[] ver = new byte[3];
	    return (typeAReadVersion(ver) == 0);
    }


	public int typeASwitchUSBHID(ReaderType asRdrType){
		int ret = 0;

		IUSBTransfer trans = (IUSBTransfer) mFrame.getTrans();
		// Without a transfer object nothing is sent and 0 is returned.
		if (trans == null) {
			return ret;
		}

		byte[] message	= new byte[4];
		byte[] output	= new byte[64];
		message[0] = 0x04;	// len
		message[1] = 0x68;	// cmd
		message[2] = (byte)0xFF;	// block hi
		message[3] = (byte)0xFF;	// block lo

		// The temporary reader type covers only this exchange and is reset to UNKNOWN both after a
		// failed send and after the receive.
		trans.setTempReaderType(asRdrType);
		ret = mFrame.typeASendFrame(message);
		if (ret<0) {
			trans.setTempReaderType(ReaderType.UNKNOWN);
			return  ret;
		}

		ret = mFrame.typeARecvFrame(output);
		trans.setTempReaderType(ReaderType.UNKNOWN);
		return ret;
	}

	public int typeASetBBReaderMode(byte type){
		int ret = 0;

		IUSBTransfer trans =(IUSBTransfer) mFrame.getTrans();
		if (trans == null) {
			return ret;
		}

		byte[] message	= new byte[4];
		byte[] output	= new byte[64];
		message[0] = 0x04;	// len
		message[1] = CommonImpl.CMD_BB_READER_MODE;	// cmd
		message[2] = (byte)0xFF;
		// type goes in the last byte; the reply is received but not inspected, so the receive
		// result itself is returned.
		message[3] = type;	// block lo

		ret = mFrame.typeASendFrame(message);
		if (ret<0) {
			return  ret;
		}
		ret = mFrame.typeARecvFrame(output);
		return ret;
	}

}
