/*
 * Adapts BleTransfer to the TransferImpl interface. open reports any BleTransfer failure as -106.
 * send splits a frame into chunks no larger than the current write size. recv polls the
 * notification buffer every 10 ms until data arrives or the receive timeout passes.
 */
package com.evtator.plsy.reader.sdk.transfer.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

/**
 * 蓝牙传输实现类
 *
 */
public class BleTransferImpl extends TransferImpl{
	private final static String TAG = "BTTransferImpl";
	
	private Context context;
	private BleTransfer transfer;
	
	/**
	 * 实例化蓝牙传输实现类
	 */
	public BleTransferImpl(Context context) {
		this.context = context;
		transfer = new BleTransfer(context);
	}
	
	public  void setHandler(Handler handler){
		transfer.setHandler(handler);
	}

	@Override
	public int open(BluetoothDevice device) {
		if(null == device){
			return -1;
		}
		
		int ret = transfer.open(device);
		if(0 == ret){
			return 0;
		}else{
			return -106;
		}
	}

	@Override
	public int close() {
		transfer.close();
		return 0;
	}

	@Override
	public int send(byte[] data) {
		if(data!= null){
			if(isDebug()){
				mReadCardTimes = 0;
				printBytesArr("send", data, data.length);
			}
			
			int dataSize = data.length;  
			int sentSize = 0;  
			int writtenSize = 0;
			byte[] buf_send = null;  
			// Chunking example: 45 bytes with a limit of 20 are sent as 20, 20 and 5, with a 10 ms
			// sleep between chunks.
			int maxWriteSize = transfer.getMaxWriteLenOnce();//报文长度   
			while(true){  
				int remain = dataSize - sentSize;  
				if(remain > maxWriteSize){  
					remain = maxWriteSize;  
				}   
				buf_send = new byte[remain];  
				System.arraycopy(data, sentSize, buf_send, 0, remain);  
				writtenSize = transfer.write(buf_send, buf_send.length);   
				// Any write failure returns -2. Chunks that were already written are not undone.
				if(writtenSize < 0){  
					return -2;  
				}else{  
					sentSize += writtenSize;  
				}   
				if(sentSize >= dataSize){  
					break;  
				}else{  
					SystemClock.sleep(10);  
					continue;  
				}  
			}  
			
			return sentSize;
		}
		
		return -1;
	}

	@Override
	public int recv(byte[] ack,int firstFrameSize) {
		if(ack != null){
			int recvLen = 0;
			long tm_start = System.currentTimeMillis();
			do {
				// 在接收超时时间内，如果接收缓冲区没有数据，时间循环下去
				recvLen = transfer.read(ack, ack.length);
				// Elapsed time is measured from entry, so the timeout covers the whole wait rather
				// than each poll.
				long tm_use = System.currentTimeMillis() - tm_start;
				// Timeout is reported only when nothing has arrived at all; the result is then
				// -25.
				if(0 == recvLen && tm_use >= getRecvTimeout()){
					recvLen = -25;
					break;
				}

				// The method returns on the first non-empty read, which may be only the part of
				// the reply that has arrived so far.
				if(recvLen>0){
					break;
				}
				
				SystemClock.sleep(10);
					
			} while (true);

			// Every non-positive outcome, including the timeout, ends as -25.
			if(recvLen > 0){
				if(isDebug()){
					printBytesArr("recv", ack, recvLen);
				}				
			}else{
				recvLen = -25;
			}
			
			return recvLen;
		}
		
		return -1;
	}
	
	@Override
	public int recv(byte[] ack) {
		return recv(ack, 0);
	}
}
