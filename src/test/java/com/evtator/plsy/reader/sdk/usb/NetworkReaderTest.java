package com.evtator.plsy.reader.sdk.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.usb.dfu.DFUDevice;
import com.evtator.plsy.reader.sdk.usb.dfu.DFUFile;
import com.evtator.plsy.sim.DfuPeer;
import com.evtator.plsy.sim.NetworkReaderPeer;
import com.evtator.plsy.sim.PlatformServer;
import com.evtator.plsy.sim.ShadowUsbConnection;
import com.evtator.plsy.sim.UsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class NetworkReaderTest {
	private static final long WAIT = 5000;
	private static final int FLASH_AT = 0x08004000;
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager manager = context.getSystemService(UsbManager.class);
	private final NetworkReaderPeer reader = new NetworkReaderPeer();
	/** isConnected values the callback saw, in order. */
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	private volatile Info.ReaderParas paras;

	private static UsbInterface intf(int id, int cls, String name, int... endpoints) {
		UsbInterface intf = new UsbInterface(id, 0, name, cls, 0, 0);
		UsbEndpoint[] eps = new UsbEndpoint[endpoints.length / 2];
		for (int i = 0; i < eps.length; i++) {
			eps[i] = new UsbEndpoint(endpoints[2 * i], endpoints[2 * i + 1], 64, 1);
		}
		intf.setEndpoints(eps);
		return intf;
	}

	private UsbDevice device(String name, int vid, int pid, String product, UsbPeer peer, UsbInterface... intfs) {
		UsbConfiguration config = new UsbConfiguration(1, product, 0x80, 50);
		config.setInterfaces(intfs);
		UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "EVT", product, "1.0",
				new UsbConfiguration[]{config}, "SN", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		ShadowUsbConnection.attach(device, peer);
		return device;
	}

	/** iDR212: the reader's own interface (2 interrupt endpoints), then CDC control and CDC data. */
	private UsbDevice networkDevice() {
		int in = UsbConstants.USB_DIR_IN, bulk = UsbConstants.USB_ENDPOINT_XFER_BULK, irq = UsbConstants.USB_ENDPOINT_XFER_INT;
		return device("/dev/bus/usb/002/001", 0x0400, 0xC35A, "iDR212", reader,
				intf(0, 0xFF, "reader", in | 1, irq, 2, irq), intf(1, UsbConstants.USB_CLASS_COMM, "cdc", in | 3, irq),
				intf(2, UsbConstants.USB_CLASS_CDC_DATA, "data", in | 4, bulk, 5, bulk));
	}

	/** Opens the network reader with the transfer type and a callback that records its states. */
	private USBImpl open(PlatformServer platform, int type) {
		reader.platformPort = platform.port();
		reader.connectType = (byte) type;
		USBImpl impl = new USBImpl();
		impl.setAppContext(context);
		assertEquals(0, impl.setTransferType(type));
		assertEquals(0, impl.setReaderCallback(new USBSerialReader.ReaderCallback() {
			@Override
			public void updateReaderStatus(Info.ReaderParas p) {
				paras = p;
				states.add(p.isConnected);
			}
		}));
		assertTrue(impl.SDT_OpenPort(manager, networkDevice()) >= 0);
		return impl;
	}

	private USBImpl openNetworkReader(PlatformServer platform, int type) throws InterruptedException {
		USBImpl impl = open(platform, type);
		await(() -> reader.connected == 0 && states.contains(0));
		if (type == 1) { // platform address, drop any idle link, connect through the host
			assertNotNull(reader.next(NetworkReaderPeer.PLATFORM_PARAS, 0));
			assertNotNull(reader.next(NetworkReaderPeer.DISCONNECT, 0));
			assertArrayEquals(new byte[]{1, 0}, reader.next(NetworkReaderPeer.CONNECT, 0));
		} else { // CAT1 status, then the reader connects by itself
			assertNotNull(reader.next(NetworkReaderPeer.CAT1_STATUS, 0));
			assertArrayEquals(new byte[]{2, 0}, reader.next(NetworkReaderPeer.CONNECT, 0));
		}
		return impl;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Closing tells the reader to disconnect; the callback ends on 1 (USB only). */
	private void close(USBImpl impl) throws InterruptedException {
		assertEquals(0, impl.SDT_ClosePort());
		assertNotNull(reader.next(NetworkReaderPeer.DISCONNECT, WAIT));
		await(() -> reader.connected == 1 && states.get(states.size() - 1) == 1);
	}

	@Test
	public void opensThroughHostRelaysToPlatformAndCloses() throws Exception {
		try (PlatformServer platform = new PlatformServer()) {
			USBImpl impl = openNetworkReader(platform, 1);
			byte[] card = "card data 0123456789".getBytes();
			reader.relay(card);
			assertArrayEquals(card, platform.received.poll(WAIT, TimeUnit.MILLISECONDS));
			assertArrayEquals(PlatformServer.answer(card), reader.next(NetworkReaderPeer.TRANS_DATA, WAIT));
			close(impl);
		}
	}

	@Test
	public void cat1ReaderConnectsByItselfAndReportsStatus() throws Exception {
		reader.cat1Model = 3;
		try (PlatformServer platform = new PlatformServer()) {
			USBImpl impl = openNetworkReader(platform, 2);
			// the callback saw the CAT1 model and status, then the reader's own link
			assertArrayEquals(new int[]{3, 1, 2}, new int[]{paras.cat1Model, paras.cat1Status, paras.connectType});
			close(impl);
		}
	}

	@Test
	public void callbackAndTypeSetWhileOpenReachTheNextOpen() throws Exception {
		try (PlatformServer platform = new PlatformServer()) {
			USBImpl impl = openNetworkReader(platform, 1);
			close(impl);
			List<Integer> later = new CopyOnWriteArrayList<>();
			impl.setReaderCallback(new USBSerialReader.ReaderCallback() {
				@Override
				public void updateReaderStatus(Info.ReaderParas p) {
					later.add(p.isConnected);
				}
			});
			impl.setTransferType(2);
			reader.connectType = 2;
			assertTrue(impl.SDT_OpenPort(manager, networkDevice()) >= 0);
			assertNotNull(reader.next(NetworkReaderPeer.CAT1_STATUS, WAIT));
			await(() -> reader.connected == 0 && later.contains(0));
			assertEquals(0, impl.SDT_ClosePort());
			assertNotNull(reader.next(NetworkReaderPeer.DISCONNECT, WAIT));
			await(() -> reader.connected == 1 && later.get(later.size() - 1) == 1);
		}
	}

	@Test
	public void sameReaderOpensAgainAfterTheLinkWasCut() throws Exception {
		try (PlatformServer platform = new PlatformServer()) {
			USBImpl impl = openNetworkReader(platform, 1);
			reader.cut = true;
			await(() -> states.get(states.size() - 1) == 1);
			reader.cut = false;
			USBSerialReader serial = ReflectionHelpers.getField(impl, "mReader");
			serial.closeDevice();
			assertTrue(serial.openDevice(manager, networkDevice()) >= 0);
			await(() -> states.get(states.size() - 1) == 0);
			close(impl);
		}
	}

	@Test
	public void unresolvablePlatformHostKeepsTheUsbLink() throws Exception {
		reader.platformHost = "no such host";
		try (PlatformServer platform = new PlatformServer()) {
			USBImpl impl = open(platform, 1);
			assertNotNull(reader.next(NetworkReaderPeer.DISCONNECT, WAIT));
			assertArrayEquals(new byte[]{1, 0}, reader.next(NetworkReaderPeer.CONNECT, WAIT));
			Thread.sleep(200); // the host looks the name up in vain
			close(impl);
		}
	}

	/** A DfuSe file: prefix, one target "Target" with one element at address, DFU suffix with CRC. */
	private static byte[] dfuSe(int address, byte[] element) {
		int body = 11 + 274 + 8 + element.length;
		ByteBuffer b = ByteBuffer.allocate(body + 16).order(ByteOrder.LITTLE_ENDIAN);
		b.put("DfuSe".getBytes()).put((byte) 1).putInt(body).put((byte) 1);
		b.put("Target".getBytes()).position(11 + 266);
		b.putInt(8 + element.length).putInt(1).putInt(address).putInt(element.length).put(element);
		b.putShort((short) 0x0200).putShort((short) 0xDF11).putShort((short) 0x0483).putShort((short) 0x011A);
		b.put("UFD".getBytes()).put((byte) 16);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 0, body + 12);
		return b.putInt((int) ~crc.getValue()).array();
	}

	/** The host's answer to a download request (status, result, length) once its result byte is result. */
	private byte[] download(String url, byte[] md5, int result) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		byte[] answer;
		do {
			reader.requestFirmware("V2.0", md5, url, 0x30);
			answer = reader.next(NetworkReaderPeer.REQUEST_FIRMWARE, WAIT);
			assertTrue(answer != null && System.currentTimeMillis() < end);
		} while (answer[1] != result);
		return answer;
	}

	/** An "STM32 DFU" device is opened: flashed, it holds element at FLASH_AT and nothing after it. */
	private void assertFlashed(byte[] element) {
		DfuPeer dfu = new DfuPeer();
		UsbDevice device = device("/dev/bus/usb/002/002", 0x0483, 0xDF11, "STM32 DFU", dfu,
				intf(0, 0xFE, DfuPeer.FLASH_LAYOUT));
		USBImpl impl = new USBImpl();
		impl.setAppContext(context);
		assertEquals(2, impl.SDT_OpenPort(manager, device));
		assertArrayEquals(element, dfu.read(FLASH_AT, element.length));
		assertArrayEquals(new byte[]{(byte) 0xFF}, dfu.read(FLASH_AT + element.length, 1));
		assertEquals(FLASH_AT, dfu.leftTo);
	}

	@Test
	public void firmwareDownloadedSavedAndFlashed() throws Exception {
		byte[] element = new byte[1500];
		new Random(7).nextBytes(element);
		byte[] image = dfuSe(FLASH_AT, element);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(image);
		try (PlatformServer platform = new PlatformServer()) {
			String url = platform.serve("/fw/idr212-v2.0.dfu", image);
			USBImpl impl = openNetworkReader(platform, 1);
			// a download that failed (02) before leaves no failure behind
			download(url.replace("v2.0", "v9.9"), md5, 2);
			// step 0x30: the host downloads and checks the MD5, the reader reads the file over the link
			byte[] answer = download(url, md5, 0);
			assertEquals(0, answer[0]); // 00: no failure
			assertEquals(image.length, ByteBuffer.wrap(answer, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
			assertArrayEquals(image, reader.readFirmware(image.length, 256, WAIT));
			// step 0x31: the file is saved through the context and the upgrade is noticed
			reader.requestFirmware("V2.0", md5, url, 0x31);
			assertArrayEquals(new byte[]{0, 0}, reader.next(NetworkReaderPeer.NOTICE_UPGRADE, WAIT));
			await(() -> states.contains(5) && states.contains(98));
			assertArrayEquals(image, Files.readAllBytes(context.getFileStreamPath("idr212-v2.0.dfu").toPath()));
			// back from its boot loader (a new UsbDevice), the same reader opens it again
			USBSerialReader serial = ReflectionHelpers.getField(impl, "mReader");
			assertTrue(serial.openDevice(manager, networkDevice()) >= 0);
			await(() -> states.get(states.size() - 1) == 0);
			close(impl);
		}
		// the reader comes back as an STM32 DFU device, flashed from the image in memory, and after a
		// restart (nothing in memory) from the saved file, the newest beside an older one and other files
		assertFlashed(element);
		ReflectionHelpers.setStaticField(USBSerialReader.class, "dfuFile", null);
		File old = context.getFileStreamPath("idr212-v1.0.dfu");
		Files.write(old.toPath(), dfuSe(FLASH_AT, new byte[64]));
		assertTrue(old.setLastModified(context.getFileStreamPath("idr212-v2.0.dfu").lastModified() - 60000));
		Files.write(context.getFileStreamPath("notes.txt").toPath(), new byte[1]);
		assertFlashed(element);
	}

	@Test
	public void firmwareWithOtherMd5IsRefused() throws Exception {
		byte[] image = dfuSe(FLASH_AT, new byte[64]);
		byte[] otherMd5 = MessageDigest.getInstance("MD5").digest(new byte[1]);
		try (PlatformServer platform = new PlatformServer()) {
			String url = platform.serve("/fw/bad.dfu", image);
			USBImpl impl = openNetworkReader(platform, 1);
			reader.requestFirmware("V2.0", otherMd5, url, 0x31);
			// FIRMWARE_MISMATCH (03); nothing saved, no upgrade notice
			download(url, otherMd5, 0x03);
			assertNull(reader.next(NetworkReaderPeer.NOTICE_UPGRADE, 0));
			assertFalse(context.getFileStreamPath("bad.dfu").exists());
			close(impl);
		}
	}

	/** Flashes image into dfu through DFUDevice; -9 while that still runs after WAIT. */
	private int flash(DfuPeer dfu, byte[] image) throws InterruptedException {
		UsbDevice device = device("/dev/bus/usb/002/003", 0x0483, 0xDF11, "STM32 DFU", dfu, intf(0, 0xFE, DfuPeer.FLASH_LAYOUT));
		DFUFile file = new DFUFile();
		file.dfu_load_data(image, image.length, DFUFile.suffix_req.MAYBE_SUFFIX, DFUFile.prefix_req.MAYBE_PREFIX);
		DFUDevice dfuDevice = new DFUDevice(device, manager.openDevice(device));
		int[] ret = {-9};
		Thread thread = new Thread(() -> ret[0] = dfuDevice.dfuse_do_dnload(1024, file));
		thread.setDaemon(true);
		thread.start();
		thread.join(WAIT);
		return ret[0];
	}

	@Test
	public void faultyDfuDeviceOrFileEndsTheDownload() throws Exception {
		// an element running past the end of flash
		assertEquals(-1, flash(new DfuPeer(), dfuSe(0x0801FE00, new byte[1024])));
		// a device stuck busy after a command or a data block, one giving short status replies
		DfuPeer command = new DfuPeer(), block = new DfuPeer(), shortReplies = new DfuPeer();
		command.stuckBlock = 0;
		block.stuckBlock = 2;
		shortReplies.statusLength = 3;
		for (DfuPeer dfu : new DfuPeer[]{command, block, shortReplies}) {
			assertEquals(-1, flash(dfu, dfuSe(FLASH_AT, new byte[1500])));
		}
	}
}
