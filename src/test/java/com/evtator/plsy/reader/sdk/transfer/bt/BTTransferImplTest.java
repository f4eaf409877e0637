/*
 * Tests BTTransferImpl over a Bluetooth serial link to a simulated reader. Each test attaches the
 * reader to the remote device's ShadowSppDevice, opens the transfer on that device, and sends
 * requests packed with SerialComm. It then checks replies, timeouts and the -1 results after
 * close. Two tests wrap the same transfer in a CommonFrameImpl, through its mTrans field, so frame
 * assembly runs over the link.
 */
package com.evtator.plsy.reader.sdk.transfer.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.sim.ReaderDevice;
import com.evtator.plsy.sim.ShadowSppDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class BTTransferImplTest {
	/**
	 * Its fields fix what the tests expect back: batteryLevel in the battery reply, and idText and
	 * photo in the base message.
	 */
	private final ReaderDevice reader = new ReaderDevice();
	private final BTTransferImpl bt = new BTTransferImpl();
	private BluetoothDevice device;
	private ShadowSppDevice spp;

	@Before
	public void setUp() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:66");
		// Each test binds the reader to this shadow with attach(reader), and its socket field
		// shows whether the transfer's connection is up.
		spp = Shadow.extract(device);
	}

	@Test
	public void sendsAndReceivesThenCloses() {
		// 0x1234 comes back as the two data bytes 0x12, 0x34 of the battery reply, high byte
		// first.
		reader.batteryLevel = 0x1234;
		spp.attach(reader);
		assertEquals(0, bt.open(device));
		assertTrue(spp.socket.isConnected());

		// a type A request (battery level, 0x75) has the layout SerialComm packs acks in
		byte[] request = SerialComm.pack_ack_a((byte) 0x75, new byte[]{(byte) 0xFF}, 1);
		assertEquals(request.length, bt.send(request));
		byte[] ack = new byte[64];
		int n = bt.recv(ack);
		byte[] expected = SerialComm.pack_ack_a((byte) 0x75, new byte[]{0x12, 0x34}, 2);
		assertArrayEquals(expected, Arrays.copyOf(ack, n));

		assertEquals(0, bt.close());
		assertFalse(spp.socket.isConnected());
		// After close, send and recv each give -1 instead of using the old socket.
		assertEquals(-1, bt.send(request));
		assertEquals(-1, bt.recv(ack));
	}

	@Test
	public void reconnectAnswersFirstRequest() {
		spp.attach(reader);
		byte[] request = SerialComm.pack_ack_a((byte) 0x75, new byte[]{(byte) 0xFF}, 1);
		// The same transfer runs eight open/send/recv/close rounds, and each reply must come
		// within 500 ms of sending, so a reopened link must answer its first request at once.
		for (int i = 0; i < 8; i++) {
			assertEquals(0, bt.open(device));
			long start = System.currentTimeMillis();
			assertEquals(request.length, bt.send(request));
			assertTrue(bt.recv(new byte[64]) > 0);
			assertTrue(System.currentTimeMillis() - start < 500);
			assertEquals(0, bt.close());
		}
	}

	@Test
	public void frameOverSppAssemblesLongReply() {
		spp.attach(reader);
		assertEquals(0, bt.open(device));
		CommonFrameImpl frame = new CommonFrameImpl() {
			{
				mTrans = bt;
			}
		};
		// type B 30 01: the 1295-byte base message frame is longer than the 1024-byte pipe
		assertTrue(frame.typeBSendFrame(new byte[]{0x00, 0x03, 0x30, 0x01, 0x32}) > 0);
		byte[] out = new byte[2048];
		int n = frame.typeBRecvFrame(out);
		// 3 + 4 + 256 + 1024 = 1287 bytes: status 0x90 at index 2, idText at indexes 7 to 262, and
		// photo from 263 up to n.
		assertEquals(3 + 4 + 256 + 1024, n);
		assertEquals((byte) 0x90, out[2]);
		assertArrayEquals(reader.idText, Arrays.copyOfRange(out, 7, 7 + 256));
		assertArrayEquals(reader.photo, Arrays.copyOfRange(out, 7 + 256, n));
		assertEquals(0, bt.close());
	}

	@Test
	public void frameTakes14tReplyWithoutData() throws Exception {
		spp.attach(reader);
		assertEquals(0, bt.open(device));
		CommonFrameImpl frame = new CommonFrameImpl() {
			{
				mTrans = bt;
			}
		};
		ShadowBluetoothSocket link = Shadow.extract(spp.socket);
		// The reply is written straight into the socket's input rather than made by the reader: a
		// 14t frame with code 0x21 and no data, which typeCRecvFrame gives back as one byte.
		link.getInputStreamFeeder().write(SerialComm.pack_cmd_14t((byte) 0x21, null, 0));
		byte[] out = new byte[8];
		assertEquals(1, frame.typeCRecvFrame(out));
		assertEquals(0x21, out[0]);
		assertEquals(0, bt.close());
	}

	@Test
	public void recvTimesOutOnSilentReaderAndAfterHangUp() throws Exception {
		spp.attach(reader);
		assertEquals(0, bt.open(device));
		bt.setTempRecvTimeout(300);
		long start = System.currentTimeMillis();
		// No request was sent, so the reader stays silent and recv gives -25 only once the 300 ms
		// timeout has run out.
		assertEquals(-25, bt.recv(new byte[64]));
		assertTrue(System.currentTimeMillis() - start >= 300);
		Shadow.<ShadowBluetoothSocket>extract(spp.socket).getInputStreamFeeder().close(); // end of stream
		// The timeout is set again for the second wait, which ends on end of stream and still
		// gives -25.
		bt.setTempRecvTimeout(300);
		assertEquals(-25, bt.recv(new byte[64]));
		assertEquals(0, bt.close());
	}

	@Test
	public void openFailsWithoutSppService() {
		assertEquals(-1, bt.open(null));
		// A null device gives -1, while a device with no reader attached gives -106; send then
		// gives -1 because nothing was opened.
		assertEquals(-106, bt.open(device));
		assertEquals(-1, bt.send(new byte[]{1}));
	}
}
