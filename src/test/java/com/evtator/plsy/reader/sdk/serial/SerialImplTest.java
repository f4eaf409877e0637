/*
 * Tests SerialImpl and CommonSerialPort against a ReaderDevice serving a new socket path for each
 * test. Common.authWay is static, so setUp and tearDown both set it to BY_MCUVERSION, and a test
 * that changes it does not affect the next one. The tests cover opening and port settings, routing
 * to a SAM service by system property, resident card reads, caching, SAM and PSAM, type A cards,
 * reader control, authorization at open and the raw port.
 */
package com.evtator.plsy.reader.sdk.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.idr.comm.serial.CommonSerialPort;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;
import com.evtator.plsy.sim.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;

/** Jobs 2 to 8 and 20: SerialImpl and CommonSerialPort against the simulated reader on a socket. */
@RunWith(RobolectricTestRunner.class)
public class SerialImplTest {
	/**
	 * A fixed path, so the routing test deletes it before serving to remove a file left by an
	 * earlier run.
	 */
	private static final String SAM_SERVICE = "/tmp/sam_client_sp";
	private final String path = "/tmp/sr" + System.nanoTime();
	private final ReaderDevice device = new ReaderDevice();
	private SerialImpl reader;

	@Before
	public void setUp() throws Exception {
		Common.authWay = AuthWay.BY_MCUVERSION;
		device.serve(path);
		reader = new SerialImpl();
	}

	@After
	public void tearDown() throws Exception {
		// Closing runs even when a test left the port closed or failed to open it.
		reader.SDT_ClosePort();
		device.close();
		Common.authWay = AuthWay.BY_MCUVERSION;
	}

	@Test
	public void opensOnGivenPortAndKeepsSettings() {
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		// An empty name keeps the earlier path, so getPortName still returns it and the
		// no-argument open reuses it.
		reader.SDT_SetPortParam("", 9600);
		assertEquals(path, reader.getPortName());
		assertEquals(0, reader.SDT_ClosePort());
		assertEquals(0, reader.SDT_OpenPort());
		// A power value of 2 is refused with -10; 1 is accepted and reaches the device.
		assertEquals(-10, reader.RTN_SetSAMPower(2));
		assertEquals(0, reader.RTN_SetSAMPower(1));
		assertEquals(1, device.samPower);
	}

	@Test
	public void readCardModeRoutesToSamService() throws Exception {
		ShadowSystemProperties.override("persist.readcard_mode", "0");
		// Mode 0 gives -15 for the network speed test, and mode 5 makes open return -500.
		assertEquals(-15, new SerialImpl().RTN_TypeBTestNetSpeed(new byte[8]));
		ShadowSystemProperties.override("persist.readcard_mode", "5");
		assertEquals(-500, new SerialImpl().SDT_OpenPort(path, 115200));
		ShadowSystemProperties.override("persist.readcard_mode", "2");
		ShadowSystemProperties.override("SAM.csqw.auth", "-404");
		// In mode 2, open returns -507 when SAM.csqw.auth holds -404, and only reaches the service
		// once the property is 0.
		assertEquals(-507, new SerialImpl().SDT_OpenPort(path, 115200));
		ShadowSystemProperties.override("SAM.csqw.auth", "0");
		ReaderDevice service = new ReaderDevice();
		new File(SAM_SERVICE).delete();
		service.serve(SAM_SERVICE);
		TransferImpl[] trans = new TransferImpl[1];
		// The instance initializer runs after the SerialImpl constructor, so mFrame already holds
		// the transport it captures.
		SerialImpl samReader = new SerialImpl() {
			{
				trans[0] = (TransferImpl) mFrame.getTrans();
			}
		};
		try {
			// In this mode the open goes to the service socket whatever port name is given, and
			// SAM power is refused with -15.
			assertEquals(0, samReader.SDT_OpenPort("/dev/ttyS9", 115200));
			assertEquals(-15, samReader.RTN_SetSAMPower(1));
			byte[] latency = new byte[8];
			assertEquals(4, samReader.RTN_TypeBTestNetSpeed(latency));
			assertEquals(20, latency[3]);
			assertEquals(trans[0].mRecvTimeout, trans[0].getRecvTimeout());     // 2.5 s for that reply only
		} finally {
			samReader.SDT_ClosePort();
			service.close();
		}
	}

	@Test
	public void readsResidentIdCard() {
		// RTN_ReadNewAppMsg below reads this record back as addr0.
		device.newAddresses.add(ReaderDevice.addressRecord("上海市新地址2号"));
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		Info.IDCardInfo info = new Info.IDCardInfo();
		assertEquals(0, reader.RTN_GetBaseMsg(info));
		assertEquals("张三", info.name);
		assertEquals("汉", info.nation);
		assertEquals(102, info.photo.getWidth());
		assertEquals(0, reader.RTN_ReadBaseFPMsg(info));
		assertArrayEquals(device.fingerprint, info.fpData);
		Info.MoreAddrInfo addr = new Info.MoreAddrInfo();
		assertEquals(0, reader.RTN_ReadNewAppMsg(addr));
		assertEquals("上海市新地址2号", addr.addr0);
		byte[] iin = new byte[64];
		assertEquals(28, reader.SDT_ReadIINSNDN(iin));
		byte[] raw = new byte[1284];
		// 1284 = 2 + 256 + 2 + 1024, the raw frame that DecodeBaseMsg then takes apart.
		assertEquals(1284, reader.SDT_ReadBaseMsg(raw));
		assertEquals("张三", reader.DecodeBaseMsg(raw).name);
		device.idCardPresent = false;
		assertEquals(-19, reader.SDT_FindIDCard(new byte[8]));
	}

	@Test
	public void cacheGivesLastCardWithoutReading() {
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		// With the cache on, the second read returns 张三 even though the card now holds 李四; turning
		// it off reads the card again.
		reader.setUsingCache(true);
		Info.IDCardInfo info = new Info.IDCardInfo();
		assertEquals(0, reader.RTN_GetBaseMsg(info));
		device.idText = ReaderDevice.chinaText("李四", "2", "02", "19800101", "x", "110101198001011111",
				"y", "20200101", "20400101");
		assertEquals(0, reader.RTN_GetBaseMsg(info));
		assertEquals("张三", info.name);
		reader.setUsingCache(false);
		assertEquals(0, reader.RTN_GetBaseMsg(info));
		assertEquals("李四", info.name);
	}

	@Test
	public void samModuleAndPsam() {
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		assertEquals(0, reader.SDT_GetSAMStatus());
		assertEquals(0, reader.RTN_ResetSAM());
		assertEquals(0, reader.RTN_OpenSAM());
		assertEquals(0, reader.RTN_CloseSAM());
		Info.SAMIDInfo sam = new Info.SAMIDInfo();
		assertEquals(0, reader.SDT_GetSAMIDToStr(sam));
		assertTrue(sam.SAMID.matches("\\d\\d\\.\\d\\d-\\d{8}-\\d{10}-\\d{10}"));
		byte[] atr = new byte[32];
		assertEquals(device.psamAtr.length, reader.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, atr));
		// A 2-byte buffer is too small for the ATR, giving -12.
		assertEquals(-12, reader.RTN_PSAMCard_ATRS((byte) 1, (byte) 0, (byte) 0, new byte[2]));
		byte[] apdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		byte[] resp = new byte[32];
		int n = reader.RTN_PSAMCard_SendCmd(apdu, apdu.length, resp, resp.length);
		assertArrayEquals(ReaderDevice.echoApdu(apdu), Arrays.copyOf(resp, n));
		assertEquals(2, reader.RTN_PSAMCard_SendCmd(Arrays.copyOf(apdu, 9), 5, resp, resp.length)); // 90 00
		assertEquals(0, reader.RTN_PSAMCard_PowerOff());
	}

	@Test
	public void typeACards() {
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		assertEquals(0x41, reader.RTN_TypeASearch());
		byte[] cid = new byte[8];
		assertEquals(4, reader.RTN_TypeAReadCID(cid));
		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] block = new byte[16];
		Arrays.fill(block, (byte) 0x5A);
		assertEquals(0, reader.RTN_TypeAWriteBlockEncy((byte) 1, (byte) 1, (byte) 0x60, key, block));
		byte[] read = new byte[16];
		assertEquals(0, reader.RTN_TypeAReadBlock((byte) 1, (byte) 1, read));
		assertArrayEquals(block, read);
		assertEquals(0, reader.RTN_TypeAWriteValue((byte) 1, (byte) 2, new byte[]{10, 0, 0, 0}));
		// The value starts at 10, C1 adds 5 and B0 transfers it, so the first byte reads 15.
		assertEquals(0, reader.RTN_TypeAChangeValue((byte) 1, (byte) 2, (byte) 0xC1, new byte[]{5, 0, 0, 0}));
		assertEquals(0, reader.RTN_TypeATransferResume((byte) 1, (byte) 2, (byte) 0xB0));
		byte[] value = new byte[4];
		assertEquals(0, reader.RTN_TypeAReadValue((byte) 1, (byte) 2, value));
		assertEquals(15, value[0]);
		byte[] keyB = {1, 2, 3, 4, 5, 6};
		// The control block write installs keyB, which the authentication with key type 0x61 then
		// uses.
		assertEquals(0, reader.RTN_TypeAWriteControl((byte) 1, (byte) 3, key, new byte[]{-1, 7, -128, 105}, keyB));
		assertEquals(0, reader.RTN_TypeAAuth((byte) 1, (byte) 0, (byte) 0x61, keyB));
		assertEquals(-9, reader.RTN_TypeAReadBlockEncy((byte) 2, (byte) 0, (byte) 0x60, new byte[6], read));
		assertEquals(0, reader.RTN_TypeAWriteUltraLightCard((byte) 4, new byte[]{9, 8, 7, 6}));
		byte[] pages = new byte[16];
		assertEquals(0, reader.RTN_TypeAReadUltraLightCard((byte) 4, pages));
		assertEquals(9, pages[0]);
		assertEquals(0, reader.RTN_TypeACpuActive());
		byte[] resp = new byte[32];
		byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
		assertEquals(ReaderDevice.echoApdu(apdu).length, reader.RTN_TypeACpuAPDU(apdu, resp));
		assertEquals(0, reader.RTN_TypeACpuDeactive());
		assertEquals(8, reader.RTN_TypeAReadBCardCID(new byte[8]));
	}

	@Test
	public void readerControl() {
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		byte[] ver = new byte[6];
		assertEquals(6, reader.RTN_TypeAGetMcuVersion(ver));
		assertArrayEquals(device.mcuCheck, ver);
		assertEquals(0, reader.RTN_TypeACloseFieldStrength());
		assertEquals(0, reader.RTN_TypeASetMcuSleep());
		assertEquals(0, reader.RTN_TypeABeepLed(1, 200, 100));
		// 200 and 100 each arrive as two bytes, high byte first: 00 C8 and 00 64.
		assertArrayEquals(new byte[]{1, 0, (byte) 200, 0, 100}, device.lastA(0xC0));
		assertEquals(0, reader.SDT_TypeBBeepLed(2, 300, 50));
		assertEquals(0, reader.RTN_TypeABeepLedNostop(1, 10, 10, 3, 1, 2));
		byte[] code = new byte[32];
		assertEquals(device.programCode.length, reader.RTN_TypeACheckProgramCode(code));
		assertEquals(device.capabilities, reader.RTN_TypeAGetDevCapabilities());
		assertEquals(0, reader.RTN_SetTransmissionChannel(true));
		assertEquals(1, device.channel);
		assertEquals(0, reader.RTN_PauseReadcard());
		assertEquals(0, reader.typeASetBBReaderMode((byte) 4));
		assertEquals(device.batteryLevel, reader.RTN_GetBatteryLevel());
		assertEquals(0, reader.setReadPackInterval(5));
		reader.setDebug(true);
		assertTrue(reader.isDebug());
		reader.writeLog("serial reader log line");
		// 55 AA, length 04, command 30, FF FF, then the XOR of the bytes before it; the two FF
		// bytes cancel out. The reply starts with the command echoed.
		byte[] reply = reader.transmit(new byte[]{0x55, (byte) 0xAA, 0x04, 0x30, (byte) 0xFF, (byte) 0xFF,
				(byte) (0x55 ^ 0xAA ^ 0x04 ^ 0x30)});
		assertEquals(0x30, reply[0]);
	}

	@Test
	public void authorizationAtOpen() {
		Common.authWay = AuthWay.NO_PERMIT;
		// NO_PERMIT gives -101, BY_DEVMODEL -103 and BY_SAMID opens; with no MCU check data,
		// BY_MCUVERSION gives -102.
		assertEquals(-101, reader.SDT_OpenPort(path, 115200));
		reader.SDT_ClosePort();
		Common.authWay = AuthWay.BY_DEVMODEL;
		assertEquals(-103, reader.SDT_OpenPort(path, 115200));
		Common.authWay = AuthWay.BY_SAMID;
		assertEquals(0, reader.SDT_OpenPort(path, 115200));
		reader.SDT_ClosePort();
		Common.authWay = AuthWay.BY_MCUVERSION;
		device.mcuCheck = null;
		assertEquals(-102, reader.SDT_OpenPort(path, 115200));
		assertTrue(reader.RTN_GetBaseMsg(new Info.IDCardInfo()) < 0);          // left closed
	}

	@Test
	public void rawSerialPort() {
		CommonSerialPort port = new CommonSerialPort();
		assertTrue(port.openPort(path, 0) >= 0);
		port.setReadTimeout(200);
		port.clearPort();
		// Command 00 with the same XOR checksum, where FF ^ FF cancels.
		byte[] frame = {0x55, (byte) 0xAA, 0x04, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) (0x55 ^ 0xAA ^ 0x04)};
		assertEquals(frame.length, port.writePort(frame, frame.length));
		byte[] buf = new byte[64];
		int n = 0;
		while (n < 8) { // 55 AA 05 00 FF sv sv CHK
			int got = port.readPort(Arrays.copyOfRange(buf, n, 64), 64 - n);
			assertTrue(got > 0);
			n += got;
		}
		// After the 8-byte reply, the next read waits the 200 ms timeout and returns 0.
		assertEquals(0, port.readPort(buf, buf.length));
		port.closePort();
		// Opening a path that does not exist gives a negative result.
		assertTrue(new CommonSerialPort().openPort("/tmp/no-such-port", 0) < 0);
	}
}
