/*
 * Runs BleImpl against a simulated reader that a BlePeer serves as a GATT server on Robolectric's
 * shadow Bluetooth device. Each test attaches a peer to the device, opens the port, drives
 * commands and then checks two things: the return codes, and what the peer recorded. The peer
 * records the negotiated MTU, whether notifications were enabled, the sizes of written and
 * notified chunks, and whether each GATT was closed. The ReaderDevice is shared by the peer and
 * the assertions, so fields set on it before a call shape the replies that call gets.
 */
package com.evtator.plsy.reader.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.sim.BlePeer;
import com.evtator.plsy.sim.ReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BleImplTest {
	/**
	 * Tests set fields here, such as idText or batteryLevel, before the calls that read them, and
	 * use lastA afterwards to see the payload a command carried.
	 */
	private final ReaderDevice reader = new ReaderDevice();
	private BluetoothDevice device;
	private BleImpl impl;

	@Before
	public void setUp() {
		// Each test gets a new device, a new BleImpl on the Robolectric application context and,
		// through its own test instance, a new ReaderDevice.
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("IDR-SIM BLE");
		impl = new BleImpl(RuntimeEnvironment.getApplication());
	}

	/**
	 * withSerial decides whether the peer offers the serial service. attach must run before
	 * SDT_OpenPort so the open finds this peer, and each call builds and attaches a new peer with
	 * its own settings.
	 */
	private BlePeer peer(boolean withSerial) {
		BlePeer peer = new BlePeer(reader, withSerial);
		peer.attach(device);
		return peer;
	}

	@Test
	public void readsIdCardOverGattAndCloses() {
		reader.idText = ReaderDevice.chinaText("李四", "2", "01", "19851231", "上海市黄浦区测试街2号",
				"310101198512312345", "上海市公安局黄浦分局", "20210101", "20410101");
		BlePeer peer = peer(true);
		assertEquals(0, impl.SDT_OpenPort(device));
		assertNotNull("the MCU check data was asked over BLE", reader.lastA(0x30));
		assertEquals(200, peer.mtu);
		assertTrue(peer.notifying);

		assertEquals(0, impl.RTN_Authenticate());
		Info.IDCardInfo info = new Info.IDCardInfo();
		assertEquals(0, impl.RTN_ReadBaseMsg(info));
		assertEquals("李四", info.name);
		assertEquals("310101198512312345", info.id);
		assertArrayEquals(reader.photo, info.wltData);
		// the 1295-byte base message frame came back in notifications of at most MTU - 3 bytes
		assertEquals(197, (int) Collections.max(peer.notified));
		// 1295 / 197 is about 6.6, so the frame needs at least 7 notifications.
		assertTrue(peer.notified.size() >= 7);

		assertEquals(0, impl.SDT_ClosePort());
		assertTrue(shadowOf(peer.gatts.get(0)).isClosed());
	}

	@Test
	public void psamAndBatteryInChunksAtSmallMtu() {
		BlePeer peer = peer(true);
		// Capping the peer's MTU makes the open settle on 23, so every chunk carries 23 - 3 = 20
		// bytes.
		peer.maxMtu = 23;
		reader.batteryLevel = 300;
		assertEquals(0, impl.SDT_OpenPort(device));
		assertEquals(23, peer.mtu);

		byte[] atr = new byte[32];
		int n = impl.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, atr);
		assertArrayEquals(reader.psamAtr, Arrays.copyOf(atr, n));
		// The three arguments given to RTN_PSAMCard_ATRS reach the reader unchanged as the payload
		// of that command.
		assertArrayEquals(new byte[]{1, 0, 0}, reader.lastA(0x32));

		byte[] apdu = new byte[45];
		// Index 4 is the length byte: 40 data bytes follow the 5 header bytes, giving 45 in all.
		apdu[4] = 40;
		for (int i = 5; i < apdu.length; i++) {
			apdu[i] = (byte) i;
		}
		// Clearing the recorded sizes means only this one exchange is compared below.
		peer.written.clear();
		peer.notified.clear();
		byte[] rsp = new byte[64];
		n = impl.RTN_PSAMCard_SendCmd(apdu, apdu.length, rsp, rsp.length);
		assertArrayEquals(ReaderDevice.echoApdu(apdu), Arrays.copyOf(rsp, n));
		// 52-byte request frame written as 20 + 20 + 12, 48-byte reply notified as 20 + 20 + 8
		assertEquals(Arrays.asList(20, 20, 12), peer.written);
		assertEquals(Arrays.asList(20, 20, 8), peer.notified);
		assertEquals(2, impl.RTN_PSAMCard_SendCmd(Arrays.copyOf(apdu, 9), 5, rsp, rsp.length)); // 90 00

		assertEquals(0, impl.RTN_PSAMCard_PowerOff());
		assertFalse(reader.psamPowered);
		assertEquals(300, impl.RTN_GetBatteryLevel());
		assertEquals(0, impl.SDT_ClosePort());
	}

	@Test
	public void openWithHandlerClosesGattOnHandler() {
		BlePeer peer = peer(true);
		assertEquals(0, impl.SDT_OpenPort(device, new Handler(Looper.getMainLooper())));
		// With batteryLevel left unset, the simulated reader reports 100.
		assertEquals(100, impl.RTN_GetBatteryLevel());
		assertEquals(0, impl.SDT_ClosePort());
		// Given a Handler, the GATT close is posted to its looper, so the GATT stays open until
		// the main looper runs its queue.
		assertFalse(shadowOf(peer.gatts.get(0)).isClosed());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(peer.gatts.get(0)).isClosed());
	}

	@Test
	public void deviceWithoutSerialServiceFailsOpen() {
		BlePeer peer = peer(false);
		// Without the serial service the open returns -106 and closes its GATT, and later calls
		// see no open port (-2).
		assertEquals(-106, impl.SDT_OpenPort(device));
		assertTrue(shadowOf(peer.gatts.get(0)).isClosed());
		assertEquals(-2, impl.RTN_GetBatteryLevel());
		peer(true).withNotify = false;                                          // only the write characteristic
		assertEquals(-106, impl.SDT_OpenPort(device));
		assertEquals(-2, impl.RTN_GetBatteryLevel());
		// Closing after a failed open still returns 0.
		assertEquals(0, impl.SDT_ClosePort());
	}

	@Test
	public void reopenFailsAndClosesWhenTheDroppedDeviceDoesNotAnswer() {
		BlePeer peer = peer(true);
		assertEquals(0, impl.SDT_OpenPort(device));
		// drop cuts the link and answers = false keeps the peer silent, so the reopen waits out
		// its timeout and fails.
		peer.drop();
		peer.answers = false;
		assertEquals(-106, impl.SDT_OpenPort(device));                         // after the 5 s wait
		// Index 1 is the GATT from the second open, closed when that open failed.
		assertTrue(shadowOf(peer.gatts.get(1)).isClosed());
		assertEquals(0, impl.SDT_ClosePort());
	}
}
