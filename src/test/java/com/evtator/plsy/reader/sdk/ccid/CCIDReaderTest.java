/*
 * Tests CCIDReader's static API against two simulated readers on Unix sockets: one serves as the
 * main reader and one as the SAM reader. open connects both before each test and close shuts them
 * after it. Because the API is static, the reader a call reaches depends on which readers are open
 * at that moment, as typeBStatusesAndWhichReaderGetsACall walks through. The helper is checks
 * several results against one code, and got checks a code plus a prefix of the shared buffer b.
 */
package com.evtator.plsy.reader.sdk.ccid;

import static com.evtator.plsy.reader.sdk.ccid.CCIDReader.*;
import static org.junit.Assert.*;

import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.sim.ReaderDevice;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // only for Common.ParseBaseData (its photo is a Bitmap)
public class CCIDReaderTest {
	private static final byte A = 0x60, B = 0x61, M = 0; // key A, key B, encyMode (not sent)
	/**
	 * The pid and nanoTime make the socket paths unique, so repeated or concurrent runs do not
	 * share a socket.
	 */
	private final String base = "/tmp/ccid-" + ProcessHandle.current().pid() + "-" + System.nanoTime();
	private final ReaderDevice reader = new ReaderDevice(), sam = new ReaderDevice();
	/**
	 * got compares only the first data.length bytes, so leftovers from earlier calls past that
	 * length do not matter.
	 */
	private final byte[] b = new byte[64];

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	/**
	 * Java evaluates the arguments left to right before is runs, so the calls happen in listed
	 * order. The message names the index of the call that failed.
	 */
	private static void is(int want, int... results) {
		for (int i = 0; i < results.length; i++) assertEquals("call " + i, want, results[i]);
	}

	private void got(int result, int call, byte[] data) {
		assertEquals(result, call);
		assertArrayEquals(data, Arrays.copyOf(b, data.length));
	}

	@Before
	public void open() throws Exception {
		reader.serve(base + "-r");
		sam.serve(base + "-s");
		is(0, findAndOpenReader(base + "-r"), openSamReader(base + "-s"));
	}

	@After
	public void close() throws Exception {
		// A test may already have closed the readers, in which case this returns -1 and the result
		// is ignored.
		closeReader();
		reader.close();
		sam.close();
	}

	@Test
	public void readsTheIdCardThroughTheSam() {
		// Two 2-byte lengths, the 256-byte text and the 1024-byte photo, the layout ParseBaseData
		// reads.
		byte[] msg = new byte[4 + 256 + 1024];
		got(0x90, typeBGetSAMID(b), sam.samId);                                  // raw status
		is(0, typeBGetSAMStatus(), typeBFindCard(b), typeBSelectCard(b), typeBReadBaseMsg(msg));
		Info.IDCardInfo info = new Info.IDCardInfo();
		assertEquals(0, Common.ParseBaseData(msg, info));
		assertEquals("张三", info.name.trim());
		is(0, closeReader());
		// A second closeReader after a successful one gives -1, and type A calls fail once nothing
		// is open.
		is(-1, closeReader(), typeAReadCID(b));
	}

	@Test
	public void typeBStatusesAndWhichReaderGetsACall() {
		is(0x90, resetSAMReader(), typeBReadCardNo(b));                          // raw statuses
		is(0, typeBReadBaseFPMsg(new byte[6 + 256 + 2048]), typeBReadNewAppMsg(b), typeBSetSAMPower(1)); // 91: 0
		sam.idCardPresent = false;
		// Without a card, find gives -19 while select and read give -7.
		assertEquals(-19, typeBFindCard(b));
		is(-7, typeBSelectCard(b), typeBReadBaseMsg(b));
		// This closes only the main reader, so the type A call below reaches the SAM reader and
		// returns its uid.
		is(0, pureCloseReader());
		sam.uid = hex("55667788");                                               // type A now to the SAM reader
		got(0x90, typeAReadCID(b), sam.uid);
		is(0, closeSAMReader());
		// With both readers closed every call returns -1, and so does opening a path that has no
		// server.
		is(-1, pureCloseReader(), closeSAMReader(), typeAReadCID(b), findAndOpenReader(base + "-none"));
		// Reopening only the main reader sends type B calls to it.
		is(0, findAndOpenReader(base + "-r"), typeBGetSAMStatus());             // type B to the reader alone
	}

	@Test
	public void typeACardsMifareAndCpu() {
		byte[] data = hex("0102030405060708090A0B0C0D0E0F10"), key = hex("FFFFFFFFFFFF");
		assertEquals(1, typeASearch());                                          // SAK 08: Mifare 1K
		reader.sak = 0x28;
		assertEquals(2, typeASearch());                                          // SAK bit 20: CPU
		got(0x90, typeAReadCID(b), reader.uid);
		assertEquals(-7, typeAAuth((byte) 4, A, M, new byte[6]));                // block 4: sector 1 block 0
		// Once sector 1 is authenticated, plain write and read of block 4 need no key; the Ency
		// variants below carry the key themselves.
		is(0, typeAAuth((byte) 4, A, M, key), typeAWriteBlock((byte) 4, M, data));
		got(0x90, typeAReadBlock((byte) 4, M, b), data);
		is(0, typeAWriteBlockEncy((byte) 8, B, M, key, data));                  // sector 2 with key B
		got(0x90, typeAReadBlockEncy((byte) 8, B, M, key, b), data);
		is(0, typeAWriteValue((byte) 9, M, hex("64000000")), typeAChangeValue((byte) 9, M, (byte) 0xC1, hex("14000000")),
				typeATransferResume((byte) 9, M, (byte) 0xB0), typeAWriteControl((byte) 11, M, data)); // 100 + 20
		// A transfer operation byte other than B0 is refused with -7.
		assertEquals(-7, typeATransferResume((byte) 9, M, (byte) 0x00));
		// 0x78 = 120, the 100 written plus the 20 added, low byte first.
		got(0x90, typeAReadValue((byte) 9, M, b), hex("78000000"));
		got(0, typeACpuActive(b), reader.cpuAts);
		got(4, typeACpuAPDU(hex("00A40000023F00"), 7, b, b.length), hex("3F009000")); // data field + 90 00
		is(0, typeACpuDeactive(), typeAOffFieldStrength(), typeASetMcuSleep());
		assertEquals(-4, typeACpuAPDU(hex("00A40000"), 4, b, b.length));
	}

	@Test
	public void transmitsFramesEscapesAndUltraLight() {
		// sv is an empty-payload frame for command 0x00, and the reply is compared with a frame
		// carrying reader.sv.
		byte[] sv = SerialComm.pack_ack_a((byte) 0x00, new byte[0], 0), pages = new byte[16];
		got(0, usbTransmit(sv, sv.length, b, b.length), SerialComm.pack_ack_a((byte) 0, reader.sv, 2)); // a frame
		got(0, usbTransmit(SerialComm.CMD_GET_VER, 5, b, b.length), hex("010203040506 9000"));       // DATA SW
		got(0, usbTransmit(SerialComm.CMD_CLOSE_FIELD, 5, b, b.length), hex("9000"));
		got(0, samTransmit(hex("AAAAAA9669 0003 11FF ED"), 10, b, b.length), hex("AAAAAA9669 0004 000090 94"));
		is(0, typeAWriteUltraLightCard((byte) 5, hex("0908070663")), typeAReadUltraLightCard((byte) 4, pages));
		// A read from page 4 returns pages 4 to 7 at 4 bytes each, so page 5 lands in bytes 4 to
		// 7.
		assertArrayEquals(hex("00000000 09080706 00000000 00000000"), pages);                          // pages 4-7
		// A read needs a 16-byte buffer and a write at least 4 bytes; shorter ones give -12.
		is(-12, typeAReadUltraLightCard((byte) 4, new byte[15]), typeAWriteUltraLightCard((byte) 4, new byte[3]));
		reader.mcuCheck = null;        // refused (71), an unknown escape, type B SW3 80: -7
		reader.rfCard = -1;
		sam.idCardPresent = false;
		is(-7, usbTransmit(SerialComm.CMD_GET_VER, 5, b, b.length), usbTransmit(hex("FF97101100"), 5, b, 64),
				samTransmit(hex("AAAAAA9669 0003 2001 22"), 10, b, 64), typeASearch());
		is(-9, typeAReadUltraLightCard((byte) 4, pages), typeAWriteUltraLightCard((byte) 4, new byte[4]));
		assertEquals(9, pages[4]);                                               // kept on failure
	}
}
