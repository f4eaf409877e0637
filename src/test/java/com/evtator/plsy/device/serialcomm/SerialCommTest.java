/*
 * Feeds frames into SerialComm one byte at a time and records each callback as text. The text
 * gives the kind letter, the command bytes in hex, a bar, then the data in hex, for example "A
 * 50FF|0102". Host frames go to serial_data_recved, reader replies go to
 * serial_data_recved_from_mcu, and 14T frames go to serial_data_recved_14t. The pack_* builders
 * make frames that are fed straight back, so packing and parsing are checked against each other.
 */
package com.evtator.plsy.device.serialcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SerialCommTest {

	/** Records every callback as one line of text. */
	private final List<String> got = new ArrayList<>();
	private final SerialComm comm = new SerialComm();

	{
		// The instance initializer registers the callback before any test runs. JUnit makes a new
		// instance for each test, so got always starts empty.
		comm.setCallback(new SerialCommInterface() {
			public void on_got_frame_14t(byte cmd, byte[] data, int len) {
				// Only the first len bytes are kept, because the callback's array may be longer
				// than the frame.
				got.add("T " + hex(cmd) + "|" + hex(Arrays.copyOf(data, len)));
			}
			public void on_got_frame_a(byte cmd, byte sn, byte[] data, int len) {
				got.add("A " + hex(cmd, sn) + "|" + hex(Arrays.copyOf(data, len)));
			}
			public void on_got_frame_b(byte cmd, byte para, byte[] data, int len) {
				got.add("B " + hex(cmd, para) + "|" + hex(Arrays.copyOf(data, len)));
			}
			public void on_got_frame_b_from_mcu(byte[] data, int len) {   // the first 20 bytes at most
				got.add("R " + len + "|" + hex(Arrays.copyOf(data, Math.min(len, 20))));
			}
		});
	}

	private static String hex(byte... b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/** Host frames go to serial_data_recved, reader replies to serial_data_recved_from_mcu. */
	private void feed(boolean reply, byte[]... frames) {
		for (byte[] f : frames)
			for (byte b : f) if (reply) comm.serial_data_recved_from_mcu(b); else comm.serial_data_recved(b);
	}

	@Test
	public void parsesHostFramesAAndBFromAStream() {
		// The checksum works out as 55^AA = FF, ^05 = FA, ^50 = AA, ^FF = 55, ^01 = 54, ^02 = 56.
		byte[] a = bytes(0x55, 0xAA, 0x05, 0x50, 0xFF, 0x01, 0x02, 0x56);   // CHK = XOR 55..02
		// Frame B has the header AA AA AA 96 69, a two-byte LEN of 00 04, then CMD 60, PARA 00,
		// DATA 01 and CHK. LEN counts CMD, PARA, DATA and CHK, and 00^04^60^00^01 = 65.
		byte[] b = bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x04, 0x60, 0x00, 0x01, 0x65);
		byte[] data = new byte[128];   // LEN is one unsigned byte: 0x83 = 3 + 128
		Arrays.fill(data, (byte) 0x11);
		// The leading bytes 00 13 are noise, and the parser skips them until the first header.
		feed(false, bytes(0x00, 0x13), a, b, SerialComm.pack_ack_a((byte) 0x42, data, data.length));
		assertEquals(Arrays.asList("A 50FF|0102", "B 6000|01", "A 42FF|" + hex(data)), got);
	}

	@Test
	public void badChecksumGivesNoCallbackAndTheNextFrameStillParses() {
		// The correct checksums would be 56 and 22. The 57 and the 23 make the first two frames
		// fail without a callback and without spoiling the third.
		byte[] badA = bytes(0x55, 0xAA, 0x05, 0x50, 0xFF, 0x01, 0x02, 0x57);
		byte[] badB = bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x23);
		byte[] goodB = bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22);
		feed(false, badA, badB, goodB);
		assertEquals(Arrays.asList("B 2001|"), got);
	}

	@Test
	public void packsAcksInTheFrameLayouts() {
		// For the A frame, LEN is 3 + 4 = 7 and CHK = 55^AA^07^02^FF^11^22^33^44 = 41. For the B
		// frame, the LEN of 00 05 covers the 3 SW bytes, 1 data byte and CHK, and CHK =
		// 00^05^00^00^90^11 = 84.
		assertArrayEquals(bytes(0x55, 0xAA, 0x07, 0x02, 0xFF, 0x11, 0x22, 0x33, 0x44, 0x41),
				SerialComm.pack_ack_a((byte) 0x02, bytes(0x11, 0x22, 0x33, 0x44), 4));
		// LEN = 4 + data length, CHK = XOR of LEN through DATA.
		assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x05, 0x00, 0x00, 0x90, 0x11, 0x84),
				SerialComm.pack_ack_b(bytes(0, 0, 0x90), bytes(0x11), 1));
	}

	@Test
	public void parsesReaderRepliesFromPackAckAAndPackAckB() {
		byte[] samId = new byte[16];
		for (int i = 0; i < 16; i++) samId[i] = (byte) i;
		feed(true, SerialComm.pack_ack_a((byte) 0x30, bytes(1, 2, 3, 4, 5, 6), 6),
				SerialComm.pack_ack_b(bytes(0, 0, 0x90), samId, 16));
		// The R line shows a length of 19, which is 3 SW bytes plus the 16 id bytes.
		assertEquals(Arrays.asList("A 30FF|010203040506", "R 19|000090" + hex(samId)), got);
	}

	@Test
	public void replyFillingTheBufferParsesAndALongerOneIsDropped() {
		byte[] sw = bytes(0, 0, 0x90);
		// The first reply exactly fills the 2400-byte buffer. The second is 2401 bytes, so it
		// gives no callback, and the third still parses.
		feed(true, SerialComm.pack_ack_b(sw, new byte[2397], 2397),   // SW + data = 2400 bytes
				SerialComm.pack_ack_b(sw, new byte[2398], 2398),         // one byte too many
				SerialComm.pack_ack_b(bytes(0, 0, 0x80), null, 0));
		assertEquals(2, got.size());
		// The 20 bytes shown are the 3 SW bytes plus 17 zero data bytes.
		assertEquals("R 2400|000090" + "00".repeat(17), got.get(0));
		assertEquals("R 3|000080", got.get(1));
	}

	@Test
	public void pack14tEscapesC0AndDbAndParsesBack() {
		// LEN 05 00 00 00, CMD 05, DATA C0 DB DB, CHK = C0 (escaped as well).
		byte[] packed = SerialComm.pack_cmd_14t((byte) 0x05, bytes(0xC0, 0xDB, 0xDB), 3);
		// C0 marks the start and end of a frame. C0 inside a frame becomes DB DC, and DB becomes
		// DB DD. LEN is 4 bytes little-endian, covering CMD, DATA and CHK. CHK is 05^05^C0^DB^DB =
		// C0, the XOR of the LEN, CMD and DATA bytes.
		assertArrayEquals(bytes(0xC0, 0x05, 0, 0, 0, 0x05, 0xDB, 0xDC, 0xDB, 0xDD, 0xDB, 0xDD,
				0xDB, 0xDC, 0xC0), packed);
		for (byte b : packed) comm.serial_data_recved_14t(b);
		byte[] bad = SerialComm.pack_cmd_14t((byte) 0x01, bytes(0x10), 1);
		// The byte before the closing C0 is the unescaped checksum, so flipping its low bit must
		// stop the callback.
		bad[bad.length - 2] ^= 1;
		for (byte b : bad) comm.serial_data_recved_14t(b);
		assertEquals(Arrays.asList("T 05|C0DBDB"), got);
	}

	@Test
	public void frame14tWithALengthPastTheBufferIsDropped() {
		// LEN 0x7FFFFFFF, cut off by line noise, then a good frame.
		byte[] tooLong = bytes(0xC0, 0xFF, 0xFF, 0xFF, 0x7F, 0x07, 0x11, 0x22);
		// The good frame's opening C0 ends the cut-off frame, so the parser starts over.
		for (byte[] f : new byte[][]{tooLong, SerialComm.pack_cmd_14t((byte) 0x07, bytes(0x33), 1)})
			for (byte b : f) comm.serial_data_recved_14t(b);
		assertEquals(Arrays.asList("T 07|33"), got);
	}

	@Test
	public void codeLookupsAndGetCmdB() {
		// A and ack codes from 0x80 are looked up by the signed byte, as they come off the wire.
		for (CmdCodeA c : CmdCodeA.values()) assertEquals(c, CmdCodeA.valueOf((byte) c.getValue()));
		for (CmdCodeB c : CmdCodeB.values()) assertEquals(c, CmdCodeB.valueOf(c.getValue()));
		for (CmdCodeT c : CmdCodeT.values()) assertEquals(c, CmdCodeT.valueOf(c.getValue()));
		for (CmdCodePC c : CmdCodePC.values()) assertEquals(c, CmdCodePC.valueOf(c.getValue()));
		for (AckCodeA c : AckCodeA.values()) assertEquals(c, AckCodeA.valueOf((byte) c.getValue()));
		assertEquals(AckCodeA.exception_typea, AckCodeA.valueOf((byte) 0x81));
		assertEquals(CmdCodeA.unknown, CmdCodeA.valueOf(0x99));
		// getCmdB picks the command from the CMD and PARA pair together, and a pair outside the
		// table, such as 20 03, gives unknown.
		assertEquals(CmdCodeB.get_sam_id, SerialComm.getCmdB((byte) 0x12, (byte) 0xFF));
		assertEquals(CmdCodeB.read_base_fp, SerialComm.getCmdB((byte) 0x30, (byte) 0x10));
		assertEquals(CmdCodeB.set_baudrate, SerialComm.getCmdB((byte) 0x60, (byte) 0x07));
		assertEquals(CmdCodeB.unknown, SerialComm.getCmdB((byte) 0x20, (byte) 0x03));
	}
}
