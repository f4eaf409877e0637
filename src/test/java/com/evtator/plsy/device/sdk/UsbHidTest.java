/*
 * Runs UsbHid against the ReaderDevice simulator, which serves at a path under /tmp. The path is
 * made from the process id and nanoTime, so repeated or parallel runs never share it. The tests
 * send type-A frames and check the reply bytes, read timeouts, partial reads, the length unit, the
 * debug level and the error codes. After each test, @After closes the hid before the simulator.
 */
package com.evtator.plsy.device.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.plsy.sim.ReaderDevice;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UsbHidTest {
	private final String path = "/tmp/hid-" + ProcessHandle.current().pid() + "-" + System.nanoTime();
	private final ReaderDevice reader = new ReaderDevice();
	private final UsbHid hid = new UsbHid();

	@Before
	public void serve() throws Exception {
		reader.serve(path);
	}

	@After
	public void stop() throws Exception {
		hid.close();
		reader.close();
	}

	/** Type A frame 55 AA LEN CMD FF DATA CHK. */
	private static byte[] frameA(int cmd, int... data) {
		// LEN counts the bytes after itself: CMD, FF, DATA and CHK, that is 3 + n. The whole frame
		// is 6 + n bytes, so frameA(0x30, 0xFF) is 7 bytes with LEN 4.
		byte[] f = new byte[6 + data.length];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) (3 + data.length);
		f[3] = (byte) cmd;
		f[4] = (byte) 0xFF;
		for (int i = 0; i < data.length; i++) f[5 + i] = (byte) data[i];
		// The last byte starts at 0 and collects the XOR of every byte before it.
		for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
		return f;
	}

	/** Reads until n bytes came; fails on a timeout or error before that. */
	private byte[] readAll(int n) {
		byte[] got = new byte[n];
		byte[] buf = new byte[64];
		for (int have = 0; have < n; ) {
			// Reads come in chunks of up to 64 bytes. have grows by r even past n, so surplus
			// bytes are dropped and the loop ends.
			int r = hid.read(buf, buf.length);
			if (r <= 0) throw new AssertionError("read gave " + r + " after " + have + " bytes");
			System.arraycopy(buf, 0, got, have, Math.min(r, n - have));
			have += r;
		}
		return got;
	}

	@Test
	public void writesATypeAFrameAndReadsTheReply() {
		assertEquals(0, hid.open(path, 1000, 1000));
		byte[] cmd = frameA(0x30, 0xFF);
		assertEquals(0, hid.write(cmd, cmd.length));
		// The reply carries 6 data bytes, so it is 6 + 6 = 12 bytes.
		assertArrayEquals(frameA(0x30, 1, 2, 3, 4, 5, 6), readAll(12));
		// The simulator keeps the data of the last frame it got with command 0x30, which shows the
		// host's data byte arrived intact.
		assertArrayEquals(new byte[]{(byte) 0xFF}, reader.lastA(0x30));
	}

	@Test
	public void readTimesOutWhenTheDeviceSaysNothing() {
		assertEquals(0, hid.open(path, 1000, 1000));
		hid.setReadTimeout(200);
		long t0 = System.nanoTime();
		// A timed-out read returns 0, not an error. The 150 to 2000 ms bounds around the 200 ms
		// timeout allow for scheduling delay.
		assertEquals(0, hid.read(new byte[64], 64));
		long ms = (System.nanoTime() - t0) / 1_000_000;
		assertTrue("waited " + ms + " ms", ms >= 150 && ms < 2000);
		// A read shorter than the reply leaves the rest for the next read.
		byte[] cmd = frameA(0x00, 0xFF);
		hid.setWriteTimeout(500);
		assertEquals(0, hid.write(cmd, cmd.length));
		byte[] head = new byte[3];
		assertEquals(3, hid.read(head, 3));
		// The reply to command 0x00 is 8 bytes, so 3 bytes come in the first read and 5 in the
		// next.
		byte[] reply = frameA(0x00, 1, 2);
		assertArrayEquals(Arrays.copyOf(reply, 3), head);
		assertArrayEquals(Arrays.copyOfRange(reply, 3, 8), readAll(5));
	}

	@Test
	public void lengthUnitAndDebugLevel() {
		// The default unit is 1, and a refused value returns -1 without changing the unit.
		assertEquals(1, hid.getLenUnit());
		assertEquals(0, hid.setLenUnit(2));
		assertEquals(2, hid.getLenUnit());
		assertEquals(-1, hid.setLenUnit(0)); // refused, the old unit stays
		assertEquals(2, hid.getLenUnit());
		assertEquals(0, hid.setLenUnit(1));
		assertEquals(UsbHid.USB_DEBUG_LEVEL_CLOSE, hid.getDebugLevel());
		hid.setDebugLevel(UsbHid.USB_DEBUG_LEVEL_ALL);
		assertEquals(UsbHid.USB_DEBUG_LEVEL_ALL, hid.getDebugLevel());
		hid.setDebugLevel(UsbHid.USB_DEBUG_LEVEL_CLOSE);
	}

	@Test
	public void closedOrMissingPortAndBadArguments() {
		byte[] cmd = frameA(0x30, 0xFF);
		// Error codes are -2 for a port that is not open or has been closed, -1 for a missing path
		// or a zero-length read, -1001 for a null buffer and -1002 for a length past the buffer.
		assertEquals(-2, hid.write(cmd, cmd.length));   // not open
		assertEquals(-2, hid.read(new byte[8], 8));
		assertEquals(-1, hid.open(path + "-none", 100, 100));
		assertEquals(0, hid.open(path, 100, 100));
		assertEquals(-1001, hid.write(null, 1));
		assertEquals(-1002, hid.write(cmd, cmd.length + 1));
		assertEquals(-1, hid.read(new byte[8], 0));
		hid.close();
		assertEquals(-2, hid.write(cmd, cmd.length));
		assertEquals(-2, hid.read(new byte[8], 8));
	}
}
