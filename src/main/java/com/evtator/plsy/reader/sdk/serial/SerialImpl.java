/*
 * Adapts the shared reader API from CommonImpl to a serial reader. Port name, baud rate and the
 * last PSAM card id are kept in fields. Every device call is forwarded to the single SerialReader
 * built in the constructor. The constructor also hands that reader's frame to the superclass, so
 * both sides share one frame object. RTN_PSAMCard_ATRS records the card id that
 * RTN_PSAMCard_SendCmd and RTN_PSAMCard_PowerOff reuse, so until it is called those two target
 * card 1.
 */
package com.evtator.plsy.reader.sdk.serial;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

/**
 * 串口读卡器实现类
 *
 */
public class SerialImpl extends CommonImpl {
	private static final String TAG = "SerialImpl";
	
	//用于控制PSAM卡电源的常量
	private static final int SAM_POWER_ON = 1; //开
	private static final int SAM_POWER_OFF = 0; //关
	
	private String DEF_SERIAL_PORT_NAME_iDR420 = "/dev/ttyS4";  	//默认端口名称之一，用于IDR-420
	private String DEF_SERIAL_PORT_NAME_iDR500_1 = "/dev/ttyMT1"; 	//默认端口名称之一，用于IDR-500
	private String DEF_SERIAL_PORT_NAME_CI_SERIAL = "/dev/ttyS4";	//默认端口名称之一，用于CI-SERIAL模块
	private String DEF_SERIAL_PORT_NAME_iDR420_1 = "/dev/ttyMT1";	//默认端口名称之一，用于IDR-420
	
	//默认端口通信速率
	private int DEF_SERIAL_BAUDRATE = 115200;
	
	//PSAM卡ID，默认为1
	private byte mPsamCardId = 1;
	
	//串口名称
	private String mPortname = DEF_SERIAL_PORT_NAME_iDR420_1;
	//端口速率
	private  int mBaudrate = DEF_SERIAL_BAUDRATE;
	
	//读卡器对象实例
	private SerialReader mReader = null;
	
	/**
	 * 读卡器类构造函数，用于实例化读卡器对象
	 */
	public SerialImpl(){
		// The reader must exist before its frame can be passed to setFrame on the next line.
		mReader = new SerialReader();
		super.setFrame(mReader.getFrame());
	}
	
	/**
	 * 设置串口名称和通信速率
	 */
	@Override
	public void SDT_SetPortParam(String portName, int baudrate){
		// An empty name keeps the current port, while the baud rate is always replaced. A null
		// name throws a NullPointerException at isEmpty.
		if(!portName.isEmpty()){
			mPortname = portName;
		}
		
		mBaudrate = baudrate;
	}
	
	/**
	 * 设置串口名称
	 */
	@Override
	public void setPortName(String portName){
		mPortname = portName;
	}
	
	/**
	 * 获取串口通信速率
	 */
	@Override
	public int getBaudrate(){
		return mBaudrate;
	}
	
	/**
	 * 设置通信速率
	 */
	@Override
	public void setBaudrate(int baudrate){
		mBaudrate = baudrate;
	}
	
	/**
	 * 获取串口名称
	 */
	@Override
	public String getPortName(){
		return mPortname;
	}
	
	/**
	 * 打开串口函数
	 */
	@Override
	public int SDT_OpenPort(String portName, int baudrate){
		//重置串口和速率
		setPortName(portName);
		setBaudrate(baudrate);
		
		return mReader.openDevice(getPortName(), getBaudrate());
	}
	
	/**
	 * 打开串口函数
	 */
	@Override
	public int SDT_OpenPort(){
		return mReader.openDevice(getPortName(), getBaudrate());
	}

	@Override
	public int SDT_ClosePort(){
		return mReader.closeDevice();
	}
	
	@Override
	public int RTN_PSAMCard_ATRS(byte cardID, byte speed, byte type, byte[] data){
		// Stored so that the later APDU and power-off calls address this same card.
		mPsamCardId = cardID;
		return mReader.PSAMReadATR(cardID, speed, type, data);
	}
	
	@Override
	public int RTN_PSAMCard_SendCmd(byte[] cmd, int cmdSize, byte[] outData, int outSize){
		// The first cmdSize bytes of cmd are sent, and outData.length bounds the reply.
		return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(cmd, cmdSize), outData);
	}
	
	@Override
	public int RTN_PSAMCard_PowerOff(){
		return mReader.PSAMPowerOff(mPsamCardId);
	}
	
	@Override
	public int RTN_SetSAMPower(int power){
		// Modes above 0 refuse SAM power control with -15. Mode 0 and negative modes reach the
		// device.
		if(mReadMode>0){
			//不支持此操作
			return -15;
		}
		
		return mReader.setSAMPower(power);
	}
	
	@Override
	public int RTN_TypeBTestNetSpeed(byte[] latency) {
		// This is the opposite of the check in RTN_SetSAMPower: only mode 0 is refused here, so
		// negative modes also run the speed test.
		if(mReadMode==0){
			return -15;//不支持此操作
		}
		return mReader.getCspwLag(latency);
	}
}
