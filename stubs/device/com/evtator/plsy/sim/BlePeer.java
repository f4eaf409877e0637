// Stand-in for the reader's BLE serial module (the GATT server of the physical reader). It sits on
// Robolectric's own ShadowBluetoothDevice / ShadowBluetoothGatt: when the host calls connectGatt it
// offers the serial service, connects from its own thread (as the Bluetooth stack calls back from a
// binder thread), negotiates the MTU, takes written chunks into ReaderDevice.handle() and answers
// with notifications of at most MTU - 3 bytes each, once the host has enabled them.
package com.evtator.plsy.sim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlePeer {
	public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Characteristic User Description, listed before the CCCD on the notify characteristic. */
	public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	/** A service the host does not look for (Battery Service), offered when withSerial is false. */
	public static final UUID OTHER = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	private final ReaderDevice reader;
	private final boolean withSerial;
	/** Largest ATT MTU the module accepts; the link uses the smaller of this and the request. */
	public int maxMtu = 247;
	/** false: the module is out of range, so a connectGatt never connects. */
	public volatile boolean answers = true;
	/** false: the serial service offers only the write characteristic. */
	public boolean withNotify = true;
	/** MTU of the current link (23 until negotiated). */
	public volatile int mtu = 23;
	public volatile boolean notifying;
	/** Sizes of the chunks the host wrote and of the notifications sent back, in order. */
	public final List<Integer> written = new CopyOnWriteArrayList<>();
	public final List<Integer> notified = new CopyOnWriteArrayList<>();
	/** The GATT client objects the host opened, newest last. */
	public final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();

	public BlePeer(ReaderDevice reader, boolean withSerial) {
		this.reader = reader;
		this.withSerial = withSerial;
	}

	/** Makes device answer connectGatt as this module. */
	public void attach(BluetoothDevice device) {
		ShadowBluetoothDevice sd = Shadow.extract(device);
		sd.setGattConnectionInterceptor(gatt -> connect(device, gatt, Thread.currentThread()));
	}

	private void connect(BluetoothDevice device, BluetoothGatt gatt, Thread opener) {
		ShadowBluetoothGatt sg = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(withSerial ? SERVICE : OTHER,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (withSerial) {
			if (withNotify) {
				service.addCharacteristic(notify);
			}
			service.addCharacteristic(write);
		}
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(notify);
		sg.setGattCallback(new Link(sg.getGattCallback(), notify));
		gatts.add(gatt);
		mtu = 23;
		notifying = false;
		reader.resetParser();
		if (!answers) {
			return;
		}
		Thread t = new Thread(() -> {
			// the link comes up once the host waits for it, as a real connection takes a while
			long end = System.currentTimeMillis() + 1000;
			while (opener.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
				Thread.onSpinWait();
			}
			sg.notifyConnection(device.getAddress());
		}, "ble-peer connect");
		t.setDaemon(true);
		t.start();
	}

	/** The module drops the newest link (switched off, out of range). */
	public void drop() {
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		Shadow.<ShadowBluetoothGatt>extract(gatt).notifyDisconnection(gatt.getDevice().getAddress());
	}

	/** Sits between Robolectric's GATT shadow and the host's callback, playing the module's part. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback host;
		private final BluetoothGattCharacteristic notify;
		private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ble-peer notify");
			t.setDaemon(true);
			return t;
		});

		Link(BluetoothGattCallback host, BluetoothGattCharacteristic notify) {
			this.host = host;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				air.shutdown();
			}
			host.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int requested, int status) {
			mtu = Math.min(requested, maxMtu);
			host.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
			host.onServicesDiscovered(gatt, status);
		}

		/**
		 * A descriptor write not yet answered: the stack carries out no other write meanwhile. Its
		 * answer comes on the callback thread, so after the callback that wrote it returns.
		 */
		private volatile boolean pending;

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (pending) {
				return;
			}
			pending = true;
			if (d.getUuid().equals(CCCD)) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			air.execute(() -> {
				synchronized (this) {
					pending = false;
					host.onDescriptorWrite(gatt, d, status);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			byte[] in = ch.getValue();
			if (in.length > mtu - 3) {
				throw new IllegalStateException("write of " + in.length + " bytes over MTU " + mtu);
			}
			written.add(in.length);
			byte[] reply = reader.handle(in, in.length);
			host.onCharacteristicWrite(gatt, ch, status);
			if (!notifying || air.isShutdown()) {
				return;
			}
			int size = mtu - 3;
			for (int at = 0; at < reply.length; at += size) {
				byte[] chunk = Arrays.copyOfRange(reply, at, Math.min(reply.length, at + size));
				air.execute(() -> {
					notified.add(chunk.length);
					notify.setValue(chunk);
					host.onCharacteristicChanged(gatt, notify, chunk);
				});
			}
		}
	}
}
