/*
 * Runs USBImpl and USBReader against each of the four USB layouts in LAYOUTS. For each layout,
 * device() builds a UsbDevice, registers it with the shadow UsbManager, and routes its transfers
 * through ShadowUsbConnection to a UsbReaderPeer over one shared ReaderDevice. Each loop opens the
 * device, issues type A and type B commands, and compares the results with the reader's fields or
 * with the requests it recorded. A vendor outside the table is refused.
 */
package com.evtator.plsy.reader.sdk.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.sim.ReaderDevice;
import com.evtator.plsy.sim.ShadowUsbConnection;
import com.evtator.plsy.sim.UsbReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * ShadowUsbConnection carries the connection's transfers to the peer that device() attaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class USBImplTest {
	/** The four layouts of USBTransferImpl: vid, pid, endpoint count, SDT_OpenPort result. */
	private static final int[][] LAYOUTS = {
			{0x0400, 0xC35A, 2, 1},  // USB
			{0x0400, 0xC35A, 4, 1},  // USB_OLDSAM
			{0x0425, 0x8159, 1, 0},  // HID_CTRL
			{0x0425, 0x8159, 2, 0},  // HID_INT
	};

	/**
	 * device() adds each device to this manager's shadow, which is where SDT_OpenPort and
	 * openDevice find it.
	 */
	private final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
	/**
	 * One reader serves every layout in a test, so the requests it records (lastA, lastB) build up
	 * across loop passes; the first test clears lastRequest for each layout for this reason.
	 */
	private final ReaderDevice reader = new ReaderDevice();

	/**
	 * A device whose interface 0 has the given endpoints, IN and OUT by turns (IN first), attached
	 * to the simulated reader; the old SAM layout (4 bulk endpoints) reads headers on endpoint 0.
	 */
	private UsbDevice device(int n, int vid, int pid, int endpoints) {
		// Vendor 0x0425 alone picks the HID layout, with class HID and interrupt endpoints; any
		// other vendor gets class 0xFF with bulk endpoints.
		boolean hid = vid == 0x0425;
		UsbInterface intf = new UsbInterface(0, 0, "reader", hid ? UsbConstants.USB_CLASS_HID : 0xFF, 0, 0);
		Parcelable[] eps = new Parcelable[endpoints];
		for (int i = 0; i < endpoints; i++) {
			// i = 0, 1, 2, 3 give IN|1, OUT|1, IN|2, OUT|2, so each IN/OUT pair shares an endpoint
			// number.
			int address = (i % 2 == 0 ? UsbConstants.USB_DIR_IN : UsbConstants.USB_DIR_OUT) | (i / 2 + 1);
			eps[i] = new UsbEndpoint(address, hid ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 1);
		}
		intf.setEndpoints(eps);
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new Parcelable[]{intf});
		// n goes into both the path and the serial, so each layout is a separate device.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vid, pid, 0, 0, 0, "EVT", "ID Reader", "1.0",
				new UsbConfiguration[]{config}, "SN" + n, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		// Only the 4-endpoint layout hands its endpoint 0 (IN 1) to the peer; every other layout
		// passes null.
		ShadowUsbConnection.attach(device, new UsbReaderPeer(reader, endpoints == 4 ? intf.getEndpoint(0) : null));
		return device;
	}

	private UsbDevice layout(int i) {
		return device(i, LAYOUTS[i][0], LAYOUTS[i][1], LAYOUTS[i][2]);
	}

	@Test
	public void eachLayoutOpensReadsMcuVersionAndCloses() {
		for (int i = 0; i < LAYOUTS.length; i++) {
			reader.lastRequest.clear();
			USBImpl impl = new USBImpl();
			// Layouts 0 and 1 open with 1 and the HID layouts with 0, as in the last column of
			// LAYOUTS.
			assertEquals("layout " + i, LAYOUTS[i][3], impl.SDT_OpenPort(manager, layout(i)));
			// only the interrupt HID reader is asked to switch to control mode
			assertEquals("layout " + i, i == 3, reader.lastA(0x68) != null);
			byte[] mcu = new byte[6];
			assertEquals(6, impl.RTN_TypeAGetMcuVersion(mcu));
			assertArrayEquals(reader.mcuCheck, mcu);
			assertEquals(0, impl.SDT_ClosePort());
			// Once the port is closed, the same call returns a negative result.
			assertTrue(impl.RTN_TypeAGetMcuVersion(mcu) < 0);
		}
	}

	@Test
	public void readerVersionSvAndConnection() {
		for (int i = 0; i < LAYOUTS.length; i++) {
			USBReader usb = new USBReader();
			assertTrue(usb.openDevice(manager, layout(i)) >= 0);
			assertEquals("1.2.3", usb.readVersion());
			assertTrue(usb.isConnected());
			byte[] sv = new byte[2];
			assertEquals(0, usb.typeAReadSV(sv));
			assertArrayEquals(reader.sv, sv);
			assertEquals(0, usb.closeDevice());
			assertFalse(usb.isConnected());
			// readVersion gives null once the device is closed.
			assertNull(usb.readVersion());
		}
	}

	@Test
	public void smartLockBbModeAndProgramCode() {
		for (int i = 0; i < LAYOUTS.length; i++) {
			USBImpl impl = new USBImpl();
			assertTrue(impl.SDT_OpenPort(manager, layout(i)) >= 0);
			assertEquals(0, impl.smartLockOpen(0x01020304, (byte) 2, (byte) 5));
			// After a first byte 1, 0x01020304 goes out low byte first as 4, 3, 2, 1, then 2 and 5
			// follow.
			assertArrayEquals(new byte[]{1, 4, 3, 2, 1, 2, 5}, reader.lastA(0xB0));
			byte[] imei = new byte[15];
			assertEquals(0, impl.smartLockGetIMEI(imei));
			assertArrayEquals(reader.imei, imei);
			assertTrue(impl.typeASetBBReaderMode((byte) 3) > 0);
			assertEquals(3, reader.bbMode);
			byte[] code = new byte[32];
			// The result is the number of bytes written into the 32-byte buffer, and only that
			// prefix is compared.
			assertEquals(reader.programCode.length, impl.RTN_TypeACheckProgramCode(code));
			assertArrayEquals(reader.programCode, Arrays.copyOf(code, reader.programCode.length));
			impl.SDT_ClosePort();
		}
	}

	@Test
	public void readsResidentIdCard() {
		for (int i = 0; i < LAYOUTS.length; i++) {
			USBImpl impl = new USBImpl();
			assertTrue(impl.SDT_OpenPort(manager, layout(i)) >= 0);
			assertTrue(impl.RTN_Authenticate() >= 0);
			Info.IDCardInfo info = new Info.IDCardInfo();
			assertTrue(impl.RTN_ReadBaseMsg(info) >= 0);
			assertEquals("张三", info.name);
			assertEquals("110101199001011234", info.id);
			// Reading the base message must have sent the type B request 0x30 0x01.
			assertNotNull(reader.lastB(0x30, 0x01));
			impl.SDT_ClosePort();
		}
	}

	@Test
	public void otherVendorIsRefused() {
		// Vendor 0x1234 is refused with -201 even with the reader's product id.
		assertEquals(-201, new USBImpl().SDT_OpenPort(manager, device(9, 0x1234, 0xC35A, 2)));
	}
}
