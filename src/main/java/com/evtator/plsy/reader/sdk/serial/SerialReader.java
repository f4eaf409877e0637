/*
 * Builds command frames for a serial card reader and interprets the replies, all through the
 * SerialFrameImpl created in the constructor. openDevice picks either the caller's port or a local
 * socket path from system properties, checks authorisation prerequisites, opens the frame and then
 * runs checkAuth. Each PSAM, SAM-power and field command writes a short header (length, command
 * code, 0xFF, parameters), sends it as a type A frame and reads one reply. It then maps the
 * reply's leading bytes to 0, -7 or -9. getCspwLag uses type B frames instead.
 */
package com.evtator.plsy.reader.sdk.serial;

import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.device.sdk.SystemProperties;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.BCardResult;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonImpl;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.frame.serial.SerialFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 串口读卡器类
 *
 */
public class SerialReader extends CommonReader{
	private static final String TAG = "SerialReader";
	
	private static final String READER_SERV_SOCKET_PATH = "/tmp/sam_client_sp";
	private FileWriter mLogWriter;
	
	/**
	 * 读卡器构造函数，用于创建帧对象
	 */
	public SerialReader(){
		mFrame = new SerialFrameImpl();
	}
	
	/**
	 * 打开读卡器设备
	 * portName 串口名称
	 * baudrate 通信速率
	 */
	public int openDevice(String portName, int baudrate){
		if(isIs_debug()){
			Log.d(TAG, "To openDevice("+portName+","+baudrate+")");
		}
		//判断读卡方式
		int ret = -1;
		int readMode = -1;
		// When the property is missing, the default "-1" selects the direct-port path. Any value
		// that is not an integer makes parseInt throw.
		String modeStr = SystemProperties.get("persist.readcard_mode", "-1");
		 if(modeStr.compareTo("unknown") != 0){
			 readMode = Integer.parseInt(modeStr);
			 if(readMode == 2){
				 //如果是serial连接sam服务方式
				 int result = -1;
				 String rrts = SystemProperties.get("SAM.csqw.auth", "-1");
				 if(rrts.compareTo("unknown") != 0){
					 result = Integer.parseInt(rrts);
				 }
				 //不论授权成功还是失败，都将端口切换到sam服务器端端口
				 portName = READER_SERV_SOCKET_PATH;
				 baudrate = 0;
				 
				 // Only -404 maps to -507.
				 if(result == -404){
					//未授权
					 return -507;
				 }
				 else if(result < 0){
					  // Other negative values are shifted by -400; for example, an unset auth
					  // property gives -1, which becomes -401. Zero or positive continues to the
					  // open.
					  return result - 400;
				 }
				 //授权成功，继续打开设备
			 }
			 else if(readMode == 3){ //modbus模式
				 // Mode 3 also reroutes to the socket path, but skips the auth-property check.
				 portName = READER_SERV_SOCKET_PATH;
				 baudrate = 0;
			 }
			 else if((readMode == 0 ) || (readMode == -1)){
				//do nothing
			 }
			 else {
				return -500; //不支持当前读卡方式
			 }
		 }
		
		//如果是按从设备类型授权，且当前设备类型未知，则报错
		 if(Common.authWay.equals(AuthWay.BY_DEVMODEL)){
			 if(DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)){
				 return -103;
			 }
		 }
		 
		 // For modes 2 and 3 this opens the socket path with baud 0 instead of the caller's port.
		 ret = mFrame.open(portName, baudrate);
		 if(isIs_debug()){
			 Log.d(TAG, "openDevice ret="+ret);
		 }
		 if(ret<0){
			 return ret;
		 }
		 
		 //验证是否已经授权
		 ret = checkAuth(true);
		 
		 return ret;
	}
	
	/**
	 * 关闭读卡器设备
	 */
	public int closeDevice(){
		// The frame's close result is returned even if closing the log writer throws.
		int ret = mFrame.close();
		
		if(mLogWriter!=null){
			try {
				mLogWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		return ret;
	}
	
	private void writeLog(String log) {
		if(isIs_debug()){
			if(null == mLogWriter){
				try {
					SimpleDateFormat sdf =   new SimpleDateFormat( "yyyyMMdd_HHmmss");
					String date = sdf.format(new Date(System.currentTimeMillis()));
					mLogWriter =  new FileWriter("/sdcard/serialReader.log_"+date);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				};
			}

			try {
				mLogWriter.write(log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
  
	}
	
	/**
	 * 关闭天线
	 */
	@Override
	public int closeFieldStrength(){
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		// The first byte counts the meaningful bytes including itself: 4 here (length, command,
		// 0xFF, parameter). PSAMReadATR sends 6 the same way.
		message[0] = 0x04; //包头
		message[1] = CMD_CLOSE_FIELD; //命令字
		message[2] = (byte)0xFF; 
		message[3] = (byte)0xFF; //参数
		
		int ret = mFrame.typeASendFrame(message);
		if(ret<0){
			return ret;
		}
		
		// Reply check: ACK_OK followed by 0xFF gives 0, ACK_FAIL followed by 0xFF gives -9, and
		// anything else gives -7.
		ret = mFrame.typeARecvFrame(output);
		if(ret<0){
			return ret;
		}
		//分析返回数据
		if(output[0] == ACK_OK && output[1] == (byte)0xff){
			ret = 0;
		}
		else if(output[0] == ACK_FAIL && output[1] == (byte)0xff){
			ret = -9;
		}
		else{
			ret = -7;
		}
		
		return ret;
	}
	
	/**
	 * 设置PSAM卡电源
	 */
	public int setSAMPower(int power){
		if(isIs_debug()){
			Log.d(TAG, "setSAMPower("+power+")");
		}

		byte[] message = new byte[32];
		byte[] output = new byte[64];
		// Only 0 (off) and 1 (on) are sent. Any other value returns -10 before the frame is
		// touched.
		if (power != 0 && power != 1){
			return -10;
		}
		message[0] = 0x04; //包头
		message[1] = (byte)CommonImpl.CMD_SAM_POWER; //命令字
		message[2] = (byte)0xFF; 
		message[3] = (byte)power; //参数
		
		int ret = mFrame.typeASendFrame(message);
		if(ret<0){
			return ret;
		}
		
		// The reply is mapped in the same way as in closeFieldStrength.
		ret = mFrame.typeARecvFrame(output);
		if(ret<0){
			return ret;
		}
		//分析返回数据
		if(output[0] == ACK_OK && output[1] == (byte)0xff){
			ret = 0;
		}
		else if(output[0] == ACK_FAIL && output[1] == (byte)0xff){
			ret = -9;
		}
		else{
			ret = -7;
		}
		if(isIs_debug()){
			Log.d(TAG, "ret="+ret);
		}
		return ret;
	}
	
	/**
	 * 读取PSAM卡ATR信息
	 */
	public int PSAMReadATR(byte cardID, byte speed, byte type, byte[] data){
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		message[0] = 0x06; //包头
		message[1] = CommonImpl.CMD_PSAM_ATR; //命令字
		message[2] = (byte)0xFF; 
		message[3] = cardID; //参数
		message[4] = speed; //参数
		message[5] = type; //参数

		int ret = mFrame.typeASendFrame(message);
		if(ret<0){
			return ret;
		}
		
		ret = mFrame.typeARecvFrame(output);
		if(ret<0){
			return ret;
		}
		// A valid reply echoes the command code and then 0xFF.
		if(output[0] != CommonImpl.CMD_PSAM_ATR || output[1] != (byte)0xff){
			return -7;
		}
		
		//返回的数据有效
		if(ret > 4){
			// The ATR is the ret - 3 bytes starting at output[2]. For example, ret 12 copies 9
			// bytes from output[2..10]. Replies of 4 bytes or fewer give -9, and a data array that
			// is too small gives -12.
			int atr_size = ret -3;
			if(data.length < atr_size){
				return -12;
			}
			System.arraycopy(output, 2, data, 0, atr_size);
			ret = atr_size;
		}
		else{
			ret = -9;
		}

		return ret;
	}
	
	/**
	 * 发送 APDU 指令至 PSAM 卡
	 * data 用于返回指令响应帧数据域信息
	 * 返回值为正值，表示响应帧数据域信息的有效长度
	 */
	public int PSAMSendCMD(byte cardID, byte[] CMD, byte[] data){
		// Only the first 4 + CMD.length bytes are filled; the rest of the buffer stays zero.
		byte[] message = new byte[4 + TypeAHeader.length + CMD.length + 1];
		// The reply buffer is sized three bytes larger than data, which matches the ret - 3 copy
		// below.
		byte[] output = new byte[data.length + 3];
		// The length byte includes the 4 header bytes; for example, a 5-byte APDU gives 9.
		message[0] = (byte) (CMD.length+4); //长度
		message[1] = CommonImpl.CMD_PSAM_APDU; //命令字
		message[2] = (byte)0xFF; 
		message[3] = cardID; //参数
		System.arraycopy(CMD, 0, message, 4, CMD.length);//参数

		int ret = mFrame.typeASendFrame(message);
		if(ret<0){
			return ret;
		}
		
		ret = mFrame.typeARecvFrame(output);
		if(ret<0){
			return ret;
		}
		if(output[0] != CommonImpl.CMD_PSAM_APDU || output[1] != (byte)0xff){
			return -7;
		}
		
		//返回的数据有效
		if(ret > 4){
			// Same layout as the ATR reply: ret 10 copies 7 bytes from output[2..8] into data.
			int ret_size = ret -3;
			if(data.length < ret_size){
				return -12;
			}
			System.arraycopy(output, 2, data, 0, ret_size);
			ret = ret_size;
		}
		else{
			ret = -9;
		}
		
		return ret;
	}
	
	/**
	 * 给 PSAM 卡下电
	 */
	public int PSAMPowerOff(byte cardID){
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		message[0] = 0x04; //包头
		message[1] = CommonImpl.CMD_PSAM_POWEROFF; //命令字
		message[2] = (byte)0xFF; 
		message[3] = cardID; //参数

		int ret = mFrame.typeASendFrame(message);
		if(ret<0){
			return ret;
		}
		
		ret = mFrame.typeARecvFrame(output);
		if(ret<0){
			return ret;
		}
		if(output[0] != CommonImpl.CMD_PSAM_POWEROFF || output[1] != (byte)0xff){
			return -7;
		}
		// After the echo and 0xFF, a third byte of 0xFF is also required; otherwise the result is
		// -9.
		if(output[2] != (byte)0xFF){
			return -9;
		}

		return 0;
	}
	
	/**
	 * 读取网速值
	 */
	public int getCspwLag(byte[] latency){
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = (byte) 0xAB;
		message[3] = (byte) 0xCD;
		message[4] = 0x65;
		int ret = mFrame.typeBSendFrame(message);
		if(ret<0){
			return ret;
		}
		
		//detect net speed
		SystemClock.sleep(500);
		
		// A 2500 temporary receive timeout is set on the transfer just before the reply is read,
		// after the 500 ms pause above.
		mFrame.getTrans().setTempRecvTimeout(2500);
		ret = mFrame.typeBRecvFrame(output,true);
		if(ret<0){
			return ret;
		}
		// The first two reply bytes are skipped, and the third is read as the status flag.
		ByteBuffer rbuffer = ByteBuffer.wrap(output);
		rbuffer.get();
		rbuffer.get();
		int typeFlag = rbuffer.get();
		// The third reply byte must be 0x90; otherwise -7.
		if(typeFlag!=BCardResult.resultOk){
			ret = -7;
		} else {
			// Everything after the 3 header bytes is latency data; for example, ret 7 copies 4
			// bytes. A reply of exactly 3 bytes returns 0, and a reply shorter than 3 bytes
			// returns -12.
			ret = ret-3;
			if(ret < 0 || latency.length < ret){
				return -12;
			}
			rbuffer.get(latency, 0, ret);
		}
		
		return ret;
	}
}
