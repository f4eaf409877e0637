// Stand-in for the network reader (iDR212/iDR213/W211) on its USB-serial side: a CDC-ACM device
// whose bulk OUT carries the host's frames 55 AA LEN(2, little-endian) CMD ... CHK (LEN counts CMD
// through CHK, CHK = XOR of everything before it) and whose bulk IN gives one answer frame of the
// same form per read, as USBSerialReader.onNewData takes them. The CDC class requests succeed.
// The run sets the platform address it reports; what the host sends is kept per command.
package com.evtator.plsy.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkReaderPeer implements UsbPeer {
	public static final int CAT1_STATUS = 0x01, CONNECT = 0x02, CONNECTION_STATUS = 0x03, TRANS_DATA = 0x04,
			DISCONNECT = 0x05, PLATFORM_PARAS = 0x09, REQUEST_CONNECTION = 0x0A, UPDATE_STATUS = 0x0B,
			REQUEST_FIRMWARE = 0x0D, GET_FIRMWARE = 0x0E, NOTICE_UPGRADE = 0x0F;
	private static final byte OK = 0x00, FAILED = 0x01;

	public String platformHost = "127.0.0.1";
	public int platformPort;
	/** How the reader reaches the platform: 1 through the host, 2 over its own CAT1 module. */
	public byte connectType = 1;
	public byte useCache = 0;
	public byte cat1Model = 1;
	/** 1: the CAT1 module has a network, 0: none. */
	public byte cat1Status = 1;
	/** 0: connected to the platform, 1: USB only. */
	public volatile int connected = 1;
	/** True while the USB link is cut (cable pulled): every bulk transfer fails at once. */
	public volatile boolean cut;

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
	private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
	private Socket cat1;

	/** The next body (bytes after CMD) the host sent with cmd, or null after ms. */
	public byte[] next(int cmd, long ms) throws InterruptedException {
		return queue(cmd).poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Card data for the platform, for the host to relay. */
	public void relay(byte[] data) {
		send(TRANS_DATA, data);
	}

	/** Asks the host for firmware: version, MD5, URL and step (0x30 download, 0x31 upgrade). */
	public void requestFirmware(String version, byte[] md5, String url, int step) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes((version + " ").getBytes(StandardCharsets.US_ASCII));
		b.writeBytes(md5);
		b.writeBytes((" " + url + " ").getBytes(StandardCharsets.US_ASCII));
		b.write(step);
		send(REQUEST_FIRMWARE, b.toByteArray());
	}

	/** Reads length bytes of the downloaded firmware from the host, chunk bytes per request. */
	public byte[] readFirmware(int length, int chunk, long ms) throws InterruptedException {
		byte[] image = new byte[length];
		for (int addr = 0; addr < length; addr += chunk) {
			int n = Math.min(chunk, length - addr);
			send(GET_FIRMWARE, new byte[]{(byte) addr, (byte) (addr >> 8), (byte) (addr >> 16), (byte) (addr >> 24),
					(byte) n, (byte) (n >> 8)});
			byte[] answer = next(GET_FIRMWARE, ms);
			if (answer == null || answer[0] != OK || answer.length != 7 + n) {
				return null;
			}
			System.arraycopy(answer, 7, image, addr, n);
		}
		return image;
	}

	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (cut || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
		try {
			byte[] frame = timeout > 0 ? toHost.poll(timeout, TimeUnit.MILLISECONDS) : toHost.take();
			if (frame == null) {
				return -1;
			}
			int n = Math.min(length, frame.length);
			System.arraycopy(frame, 0, buffer, offset, n);
			if (n < frame.length) {
				toHost.addFirst(Arrays.copyOfRange(frame, n, frame.length));
			}
			return n;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/** SET_LINE_CODING, SET_CONTROL_LINE_STATE, SEND_BREAK (class requests to an interface). */
	@Override
	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		return requestType == 0x21 && request >= 0x20 && request <= 0x23 ? length : -1;
	}

	/** Takes bytes of the stream and answers each complete frame whose check holds. */
	private synchronized void fromHost(byte[] bytes) {
		pending.writeBytes(bytes);
		byte[] buf = pending.toByteArray();
		int start = 0;
		while (buf.length - start >= 5) {
			if (buf[start] != 0x55 || buf[start + 1] != (byte) 0xAA) {
				start++;
				continue;
			}
			int len = (buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8;
			if (buf.length - start < 4 + len) {
				break;
			}
			byte check = 0;
			for (int i = start; i < start + 4 + len; i++) {
				check ^= buf[i];
			}
			if (check == 0 && len >= 2) {
				answer(Arrays.copyOfRange(buf, start + 4, start + 3 + len));
				start += 4 + len;
			} else {
				start++;
			}
		}
		pending.reset();
		pending.write(buf, start, buf.length - start);
	}

	private void answer(byte[] body) {
		int cmd = body[0] & 0xFF;
		queue(cmd).add(Arrays.copyOfRange(body, 1, body.length));
		switch (cmd) {
			case CAT1_STATUS:
				send(CAT1_STATUS, new byte[]{OK, cat1Model, cat1Status});
				break;
			case CONNECT:
				if (body[1] == 2) {
					connected = cat1Connect() ? 0 : 1;
					send(CONNECT, new byte[]{connected == 0 ? OK : FAILED, 2});
				} else {
					send(CONNECT, new byte[]{OK, 1});
					send(REQUEST_CONNECTION, new byte[]{OK});
				}
				break;
			case CONNECTION_STATUS:
				send(CONNECTION_STATUS, new byte[]{OK, (byte) connected, connectType});
				break;
			case DISCONNECT:
				cat1Close();
				connected = 1;
				send(DISCONNECT, new byte[]{OK});
				break;
			case PLATFORM_PARAS:
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.writeBytes(new byte[]{OK, 0, connectType, useCache, (byte) platformPort, (byte) (platformPort >> 8)});
				b.writeBytes(platformHost.getBytes(StandardCharsets.US_ASCII));
				send(PLATFORM_PARAS, b.toByteArray());
				break;
			case REQUEST_CONNECTION: // the host has connected to the platform for the reader
				connected = body[1] == OK ? 0 : 1;
				break;
			case UPDATE_STATUS: // the host lost the platform: USB only
				connected = 1;
				send(UPDATE_STATUS, new byte[]{OK});
				break;
			case NOTICE_UPGRADE: // firmware ready: the reader agrees and goes to its boot loader
				if (body[1] == OK) {
					send(NOTICE_UPGRADE, new byte[]{OK});
				}
				break;
			default: // TRANS_DATA, REQUEST_FIRMWARE and GET_FIRMWARE answers are only kept
				break;
		}
	}

	private boolean cat1Connect() {
		cat1Close();
		if (cat1Status != 1) {
			return false;
		}
		try {
			cat1 = new Socket();
			cat1.connect(new InetSocketAddress(platformHost, platformPort), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void cat1Close() {
		try {
			if (cat1 != null) {
				cat1.close();
			}
		} catch (IOException ignored) {
		}
		cat1 = null;
	}

	private void send(int cmd, byte[] data) {
		int len = data.length + 2;
		byte[] frame = new byte[4 + len];
		frame[0] = 0x55;
		frame[1] = (byte) 0xAA;
		frame[2] = (byte) len;
		frame[3] = (byte) (len >> 8);
		frame[4] = (byte) cmd;
		System.arraycopy(data, 0, frame, 5, data.length);
		for (int i = 0; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		toHost.add(frame);
	}

	private BlockingQueue<byte[]> queue(int cmd) {
		return received.computeIfAbsent(cmd, k -> new LinkedBlockingQueue<>());
	}
}
