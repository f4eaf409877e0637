/*
 * Connects to a BLE reader over GATT, finds one service's notify and write characteristics, and
 * exchanges raw bytes with it. open starts the connection and then blocks up to 5 s on
 * objOpenResultWait while the callbacks run in sequence: connect, MTU request, service discovery,
 * notification setup. mGatt is set only when both characteristics are found, and that field is
 * what open checks. Incoming notifications are appended to a 4096-byte buffer that read drains.
 * write clears that buffer before each send. close disconnects and drops the characteristics;
 * after that, write returns ERR_NO_CONNECTION.
 */
package com.evtator.plsy.reader.sdk.transfer.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * 低功耗蓝牙传输类
 */
public class BleTransfer {
	private final static String TAG = BleTransfer.class.getSimpleName();
	
	//蓝牙服务UUID
	private static final UUID RNT_UUID_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");

	//notify的UUID
	private static final UUID RNT_UUID_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	
	//write的UUID
	private static final UUID RNT_UUID_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	
	private static final UUID UUID_CLIENT_CHARACTERISTIC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	protected final static int ERR_NO_CONNECTION = -1;
	protected static final int ERR_WRITE_FAILED = -2;
	protected static final int ERR_READ_FAILED = -3;
	
	private Context mContext;
	private BluetoothManager mBleManager;
	private BluetoothAdapter mBtAdapter;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mCharacteristicWrite;
	private BluetoothGattCharacteristic mCharacteristicNotify;
	/**
	 * Payload limit per write. It is reset to 20 on each open and becomes mtu - 3 after a
	 * successful MTU change; for example, a granted 200 gives 197.
	 */
	private int iMaxWriteSize = 20;
	
	private Handler mHandler;
	/**
	 * When a handler is set, the disconnect cleanup (cache refresh and gatt close) runs through
	 * that handler instead of on the callback thread.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	/**
	 * Returns false for a null gatt or when the reflective lookup or call throws; otherwise it
	 * returns the boolean result of refresh.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		if(gatt!=null){
			try {
				//通过反射调用隐藏的refresh方法清除缓存
				Method method = gatt.getClass().getMethod("refresh");
				if (method != null) {
					return ((Boolean) method.invoke(gatt)).booleanValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * bluetooth gatt状态回调
	 */
	private BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// A successful connect only requests a 200-byte MTU. The chain continues in
			// onMtuChanged, and open is not woken here.
			if (BluetoothProfile.STATE_CONNECTED == newState
					&& BluetoothGatt.GATT_SUCCESS == status) {
				gatt.requestMtu(200);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleanup runs on both branches, and open is then woken so that it fails without
				// waiting out the full 5 s.
				if(mHandler!=null){
					Log.i(TAG,"- handler post msg ");
					mHandler.post(new Runnable() {
						public void run() {
							refreshDeviceCache(gatt);
							if(gatt != null){
								gatt.close();
							}
						}
					});
				}
				else{
					refreshDeviceCache(gatt);
					if(gatt != null){
						gatt.close();
					}
				}
				synchronized (objOpenResultWait) {
					objOpenResultWait.notify();
				}
			} else {
				// Other states also wake open(), which then fails unless discovery already set mGatt.
				synchronized (objOpenResultWait) {
					objOpenResultWait.notify();
				}
			}
		}

		// Discovery starts whether or not the MTU request succeeded. On failure, the write size
		// stays at the 20 set by open.
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if(BluetoothGatt.GATT_SUCCESS==status){
				iMaxWriteSize = mtu-3;
			}
			gatt.discoverServices();
		};

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (BluetoothGatt.GATT_SUCCESS == status) {
				List<BluetoothGattService> services = gatt.getServices();

				for (BluetoothGattService serv : services) {
					// Only characteristics under this one service UUID are examined; other
					// services are skipped.
					if (0 == serv.getUuid().compareTo(RNT_UUID_SERVICE)) {
						List<BluetoothGattCharacteristic> characteristics = serv
								.getCharacteristics();

						for (BluetoothGattCharacteristic ch : characteristics) {
							if (0 == ch.getUuid().compareTo(RNT_UUID_NOTIFY)) {
								List<BluetoothGattDescriptor> descriptors = ch.getDescriptors();
								if(descriptors!=null&&descriptors.size()>0){
									for(BluetoothGattDescriptor desc : descriptors){
										// Only the standard configuration descriptor gets the enable
										// value: GATT takes one write at a time, and the other
										// descriptors switch nothing. It is looked up by UUID only
										// when the characteristic lists none.
										if (0 == desc.getUuid().compareTo(UUID_CLIENT_CHARACTERISTIC_DESCRIPTOR)) {
											desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
											gatt.writeDescriptor(desc);
										}
									}
								}
								else{
									BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_CLIENT_CHARACTERISTIC_DESCRIPTOR);
									if (descriptor != null) {//如果这个descriptor不为空，那么远端的设备可以获取通知
										descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
										gatt.writeDescriptor(descriptor);
									}
								}
								
								// The notify characteristic is kept only if local notification
								// delivery was enabled.
								if(gatt.setCharacteristicNotification(ch, true)){
									mCharacteristicNotify = ch;
								}
							} else if (0 == ch.getUuid().compareTo(RNT_UUID_WRITE)) {
								mCharacteristicWrite = ch;
								int type = mCharacteristicWrite.getWriteType();
								mCharacteristicWrite.setWriteType(type);
							}
						}
					}
				}
				
				// Setting mGatt is the only success signal that open reads; a service missing
				// either characteristic leaves it null.
				if(mCharacteristicNotify!=null && mCharacteristicWrite!=null){
					mGatt = gatt;
				}
			} 
			// The waiter is woken for every discovery status, so a failed discovery ends open's
			// wait early, and open then fails.
			synchronized (objOpenResultWait) {
				objOpenResultWait.notify();
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] val = characteristic.getValue();
			put(val);
			super.onCharacteristicChanged(gatt, characteristic);
		}
	};

	/**
	 * Monitor shared by open, which waits on it, and by every callback path that ends an open
	 * attempt, which notifies it.
	 */
	private Object objOpenResultWait = new Object();

	
	/**
	 * 获取蓝牙适配器，蓝牙未开启时开启蓝牙
	 * 
	 * @param ctx
	 *            上下文
	 */
	public BleTransfer(Context ctx) {
		mBleManager = (BluetoothManager) ctx
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = mBleManager.getAdapter();
		// Bluetooth is switched on when the adapter exists but is off.
		if (null != mBtAdapter && !mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
		} 
		mContext = ctx;
	}

	/**
	 * 打开蓝牙连接，并通过objOpenResultWait对象同步等待回调结果
	 * 
	 * @param device
	 *            蓝牙对象
	 * @return 打开结果
	 */
	@SuppressLint("NewApi")
	public int open(BluetoothDevice device) {
		int ret = ERR_WRITE_FAILED;
		iMaxWriteSize = 20;
		if (null == device) {
			return ERR_NO_CONNECTION;
		}
		// Cleared so that a gatt left over from an earlier connection cannot make this attempt
		// look successful.
		mGatt = null;

		BluetoothGatt gatt = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gatt = device.connectGatt(mContext, false, mBtGattCallback,
					BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = device.connectGatt(mContext, false, mBtGattCallback);
		}
		
		synchronized (objOpenResultWait) {
			try {
				// If the wait is interrupted or times out, execution falls through to the mGatt
				// check.
				objOpenResultWait.wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mGatt != null) {
			ret = 0;
		} else {
			ret = ERR_WRITE_FAILED;
			// Disconnects and closes here: a link that never connected gives no disconnect
			// callback. What discovery found is dropped.
			gatt.disconnect();
			refreshDeviceCache(gatt);
			gatt.close();
			mCharacteristicWrite = null;
			mCharacteristicNotify = null;
		}

		return ret;
	}

	/**
	 * The buffer stays in write mode between calls. put appends to it, and read flips, drains and
	 * compacts it.
	 */
	private ByteBuffer byteBufAck = ByteBuffer.allocate(4096);

	private void put(byte[] data) {
		if (data == null) {
			return;
		}
		synchronized (byteBufAck) {
			// Bytes beyond the free space are dropped; for example, with 4090 bytes buffered, a
			// 20-byte notification keeps only 6.
			int len = Math.min(data.length, byteBufAck.remaining());
			if (len > 0) {
				byteBufAck.put(data, 0, len);
			}
		}
	}

	/**
	 * 读取字符特征返回的数据
	 *
	 * @param buffer
	 *            存储待读取数据的字节数组
	 * @param bufferSize
	 *            最多读取的长度
	 * @return 读取结果，大于0表示长度
	 */
	public int read(byte[] buffer, int bufferSize) {
		int totalLen = 0;
		synchronized (byteBufAck) {
			// Flips to reading, takes at most bufferSize bytes, then compacts so unread bytes stay
			// for the next call. Returns 0 when nothing is buffered.
			byteBufAck.flip();

			int remaining = byteBufAck.remaining();
			if (remaining > 0) {
				totalLen = remaining > bufferSize ? bufferSize : remaining;
				byteBufAck.get(buffer, 0, totalLen);
			}

			byteBufAck.compact();
		}
		return totalLen;
	}

	/**
	 * 写命令至写特征
	 *
	 * @param data
	 *            待写入数据
	 * @param dataSize
	 *            待写入数据大小
	 * @return 写入结果
	 */
	public int write(byte[] data, int dataSize) {
		if (mCharacteristicWrite != null) {
			synchronized (mCharacteristicWrite) {
				if (null == mCharacteristicWrite) {
					return ERR_NO_CONNECTION;
				}
				
				// Clears any unread notification bytes, so the next read only returns data that
				// arrives after this point.
				byteBufAck.clear();
				
				// Only the first dataSize bytes are sent; a dataSize larger than data.length makes
				// arraycopy throw.
				byte[] tmp = new byte[dataSize];
				System.arraycopy(data, 0, tmp, 0, dataSize);
				mCharacteristicWrite.setValue(tmp);
				// dataSize is returned as soon as writeCharacteristic accepts the request; the
				// method does not wait for the write to complete.
				boolean res = mGatt.writeCharacteristic(mCharacteristicWrite);

				if (res) {
					return dataSize;
				} else {
					return ERR_WRITE_FAILED;
				}
			}
		}

		return ERR_NO_CONNECTION;
	}

	/**
	 * 关闭蓝牙连接
	 */
	public void close() {
		// This only acts after a successful open, when the write characteristic is set. The gatt
		// object itself is closed later by the disconnect callback.
		if (mCharacteristicWrite != null) {
			synchronized(mCharacteristicWrite) {
				if (mCharacteristicWrite != null) {
					mGatt.disconnect();
					mGatt = null;
					mCharacteristicWrite = null;
					mCharacteristicNotify = null;
				}
			}
		}
	}

	/**
	 * This is 20 until an MTU change succeeds, then mtu - 3.
	 */
	public int getMaxWriteLenOnce(){
		return iMaxWriteSize;
	}
	
	private void print(String prefix, byte[] bytes) {
		String data = "";

		for (byte b : bytes) {
			data += String.format("%02X", b);
		}

		Log.i(TAG, prefix + " " + data);
	}
}
