/*
 * Declares the public card-reader API. It covers port setup and opening over a serial name and
 * baud rate, USB or Bluetooth, and SAM module power and status. It also covers ID card find,
 * select and read, Type A card block, value and APDU operations, PSAM commands, and beep and LED
 * control. Helpers decode raw card bytes into Info objects or a Bitmap. Most methods return an int
 * status; the SDT_OpenPort doc gives 0 as success and any other value as failure.
 */
package com.evtator.plsy.reader.sdk.intf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.usb.USBSerialReader;

public interface IReader {

	/**
	 * Constant on the interface itself, so it is the same for every implementer; getSDKVersion is
	 * the instance method for reading a version.
	 */
	public static final String SDKVersion = "V2.8.7";

	public String getSDKVersion();

	public boolean isDebug();

	public void setDebug(boolean isDebug);

	/**
	 * Sets port name and baud rate together; setPortName and setBaudrate set them one at a time,
	 * and the no-argument SDT_OpenPort takes no port or rate of its own.
	 */
	public void SDT_SetPortParam(String portName, int Baudrate);

	public void setPortName(String portName);

	/**
	 * 获取串口名称
	 */
	public String getPortName();

	public void setBaudrate(int baudrate);

	public int getBaudrate();

	public void setUsingCache(boolean usingCache);

	public boolean isUsingCache();

	/**
	 * Function: SDT_OpenPort
	 * 
	 * @param iPortName
	 *            串口名称
	 * @param iBaudrate
	 *            串口波特率
	 * @return	   0  成功
	 * 			<br>其他值 失败
	 */
	public int SDT_OpenPort(String iPortName, int iBaudrate);

	public int SDT_OpenPort();
	
	public int SDT_OpenPort(UsbManager mUsbManager, UsbDevice usbDevice);

	public int SDT_OpenPort(BluetoothDevice btDevice);
	
	/**
	 * 不使用这个接口，用来针对蓝牙
	 * @param btDevice
	 * @param mHandler
	 * @return
	 */
	public int SDT_OpenPort(BluetoothDevice btDevice, Handler mHandler);

	/**
	 * Function: SDT_ClosePort 关闭串口
	 * 
	 * @return
	 */
	public int SDT_ClosePort();

	/**
	 * 关闭SAM卡座可以下电，打开SAM卡座则需要关闭下电，不能只执行打开SAM卡座而不关闭下电操作
	 * 
	 * @param iIfOpen
	 * @return
	 */
	public int RTN_SetSAMPower(int iIfOpen);

	public int SDT_GetSAMStatus();

	/**
	 * Takes the SAM ID as a byte array; SDT_GetSAMIDToStr takes an Info.SAMIDInfo object for the
	 * same query instead.
	 */
	public int SDT_GetSAMID(byte[] pMsg);

	public int SDT_GetSAMIDToStr(Info.SAMIDInfo samID);

	public int SDT_FindIDCard(byte[] piBuff);

	public int SDT_SelectIDCard(byte[] piBuff);

	/**
	 * 身份证模块鉴别
	 * 
	 * @return
	 */
	public int RTN_Authenticate();

	/**
	 * The SDT_Read methods here take plain byte arrays, while the RTN_Read counterparts below take
	 * Info objects for the same kinds of card data.
	 */
	public int SDT_ReadIINSNDN(byte[] pucIIN);

	public int SDT_ReadBaseMsg(byte[] pucCHMsg);

	public int SDT_ReadBaseFPMsg(byte[] pucFPMsg);

	public int SDT_ReadNewAppMsg(byte[] pucAppMsg);

	public int RTN_ReadBaseMsg(Info.IDCardInfo idCardInfo);

	public int RTN_ReadBaseFPMsg(Info.IDCardInfo idCardInfo);

	public int RTN_ReadNewAppMsg(Info.MoreAddrInfo addr);

	public int RTN_TypeASearch();

	public int RTN_TypeAReadCID(byte[] Pbuffer);

	public int RTN_TypeACpuActive();

	public int RTN_TypeACpuDeactive();

	public int RTN_TypeAGetMcuVersion(byte[] mcuVersion);
	
	public int RTN_TypeACloseFieldStrength();

	public int RTN_TypeASetMcuSleep();

	public int RTN_TypeACpuAPDU(byte[] CmdBytes, byte[] DatBytes);

	/**
	 * The Ency variants carry the key on each call, with KeyAorB choosing the key and KeyVale
	 * holding it. The plain read and write below take no key, while RTN_TypeAAuth takes the same
	 * key arguments on its own.
	 */
	public int RTN_TypeAReadBlockEncy(byte SectorNo, byte BlockNo,
			byte KeyAorB, byte[] KeyVale, byte[] ReadData);

	public int RTN_TypeAWriteBlockEncy(byte SectorNo, byte BlockNo,
			byte KeyAorB, byte[] KeyVale, byte[] WriteData);

	public int RTN_TypeAReadBlock(byte SectorNo, byte BlockNo, byte[] ReadData);

	public int RTN_TypeAWriteBlock(byte SectorNo, byte BlockNo, byte[] WriteData);

	public int RTN_TypeAAuth(byte SectorNo, byte BlockNo, byte KeyAorB,
			byte[] KeyVale);

	public int RTN_TypeAReadValue(byte SectorNo, byte BlockNo, byte[] ReadValue);

	public int RTN_TypeAWriteValue(byte SectorNo, byte BlockNo, byte[] WriteValue);

	public int RTN_TypeAChangeValue(byte SectorNo, byte BlockNo, byte operType,
			byte[] ChangeValue);

	public int RTN_TypeATransferResume(byte SectorNo, byte BlockNo, byte operType);

	public int RTN_TypeAWriteControl(byte SectorNo, byte BlockNo,
			byte[] EncyKeyA, byte[] BlockCtl, byte[] EncyKeyB);

	public int RTN_TypeAReadBCardCID(byte[] setSnr);

	public int RTN_OpenSAM();

	public int RTN_CloseSAM();

	public int RTN_ResetSAM();

	public int RTN_PSAMCard_ATRS(byte vPSAMcardno, byte vVoltage, byte vProtocol,
			byte[] vRevBuffer);

	/**
	 * Command and reply lengths are passed separately from the arrays, so each length can be
	 * smaller than its array.
	 */
	public int RTN_PSAMCard_SendCmd(byte[] vSCmdBuffer, int vSCmdLen,
			byte[] vRecvBuffer, int vRevBufferLen);

	public int RTN_PSAMCard_PowerOff();

	public int RTN_TypeAReadUltraLightCard(byte blockNo, byte[] readData);

	public int RTN_TypeAWriteUltraLightCard(byte blockNo, byte[] writeData);

	public int smartLockOpen(int channel, byte lockType, byte opt);

	public int smartLockGetIMEI(byte vBuff[]);

	/**
	 * 设置是否传递 无效包头 无线读卡器模式 0:正常传输模式，有包头，不传碰撞 4:面板模式，有包头，传碰撞</br>
	 * 先切换读卡器模式，再做相关的寻卡
	 * 
	 * @param vMode
	 * @return
	 */
	public int typeASetBBReaderMode(byte vMode);

	public Bitmap RTN_DecodeWlt(byte[] wltData);

	/**
	 * Returns an IDCardInfo built from the raw bytes; RTN_DecodeBaseMsg below takes an IDCardInfo
	 * from the caller instead.
	 */
	public Info.IDCardInfo DecodeBaseMsg(byte[] rawdata);

	public void RTN_DecodeBaseMsg(byte[] rawdata, Info.IDCardInfo idcard);

	public Info.IDCardInfo DecodeBaseFPMsg(byte[] rawdata);
	
	public void writeLog(String text);

	/**
	 * 设置读串口包的时间间隔,设置MS为 单位的值
	 */
	public int setReadPackInterval(int read_event_sleep_ms);
	
	/**
	 * 获取无面板通用固件当前电量，电量百分比
	 * */
	public int RTN_GetBatteryLevel();

	public int SDT_TypeBBeepLed(int led, int beepMs, int interval);
	
	public int RTN_TypeABeepLed(int led, int vOnDelay, int vOffDelay);
	
	public int RTN_TypeABeepLedNostop(int led, int vOnDelay, int vOffDelay, int beepTimes, int vContinueBeep, int vChkCardCount);
	
	public int RTN_TypeACheckProgramCode(byte[] vBuffer);
	
	public int RTN_SetTransmissionChannel(boolean vFlg);
	
	/**
	 * 通用获取                      二代证与电子社保卡信息
	 * */
	public int RTN_GetBaseMsg(Info.IDCardInfo vInfo);

	public int RTN_TypeAGetDevCapabilities();
	
    public int RTN_PauseReadcard();
    
    public int setReaderCallback(USBSerialReader.ReaderCallback callback);
    
    
    //在setReaderCallback 之后调用，不设置就会默认，USBSerialReader.Transfer_Type_Bulk
    //USBCtlTranfer必须在打开串口之前调用这个函数
    public int setTransferType(int transferType);
    
    public void setAppContext(Context context);
    
    public byte[] transmit(byte[] vSend);
    
    int RTN_TypeBTestNetSpeed(byte[] cmdbuf);

}
