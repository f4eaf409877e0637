// Stand-in for the physical ID-card reader (MCU + SAM module + RF front end + PSAM slot).
// It parses what the host sends with the project's own SerialComm and answers type A and type B
// frames from the cards and settings a run puts into its public fields. Every transport of the
// tests (Unix socket, USB shadow, BLE GATT, Bluetooth socket) passes its bytes through handle().
package com.evtator.plsy.sim;

import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.device.serialcomm.SerialCommInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class ReaderDevice {
	/** Field widths in bytes of the China layout of the 256-byte card text. */
	public static final int[] CHINA_LAYOUT = {30, 2, 4, 16, 70, 36, 30, 16, 16};

	// Resident ID card (type B, read through the SAM module)
	public boolean idCardPresent = true;
	public byte[] idText = chinaText("张三", "1", "01", "19900101", "北京市东城区测试路1号",
			"110101199001011234", "北京市公安局东城分局", "20200101", "20400101");
	public byte[] photo = pattern(1024, 0x57);
	public byte[] fingerprint = pattern(1024, 0x43);
	/** Each record is 70 bytes (35 UTF-16LE characters); none means reply 91. */
	public List<byte[]> newAddresses = new ArrayList<>();
	public byte[] iinSnDn = pattern(28, 0x10);
	public byte[] idSerial = pattern(8, 0x20);
	public byte[] samId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 5)
			.putShort((short) 1).putInt(20230101).putInt(123456789).putInt(987654321).array();
	public byte[] netLatency = {0, 0, 0, 20};

	// Reader MCU
	/** 6 bytes of hardware check data; null means the reader gives none (71 FF 00). */
	public byte[] mcuCheck = {1, 2, 3, 4, 5, 6};
	public byte[] sv = {0x01, 0x02};
	public int batteryLevel = 100;
	public byte[] programCode = "IDR-SIM-1.0".getBytes(StandardCharsets.US_ASCII);
	public byte capabilities = 0x01;
	public byte[] imei = "860000000000001".getBytes(StandardCharsets.US_ASCII);

	// PSAM slot: null ATR means no PSAM inserted
	public byte[] psamAtr = {0x3B, 0x6C, 0x00, 0x00, (byte) 0x86, 0x38, 0x01, 0x02};
	public UnaryOperator<byte[]> psamApdu = ReaderDevice::echoApdu;

	/** Card in the RF field: 0x41 type A, 0x42 type B, 0xFF low frequency, -1 none. */
	public int rfCard = 0x41;
	public byte[] uid = {0x11, 0x22, 0x33, 0x44};
	/** SAK of the type A card, sent after the card kind in the search reply: 08 Mifare 1K. */
	public byte sak = 0x08;
	/** Mifare 1K: [sector][block][16]; block 3 is the trailer keyA(6) access(4) keyB(6), all keys FF. */
	public byte[][][] mifare = new byte[16][4][16];
	public int valueRegister;
	/** UltraLight pages of 4 bytes. */
	public byte[][] ultralight = new byte[16][4];
	/** CPU card ATS; null means the card does not answer activation. */
	public byte[] cpuAts = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
	public UnaryOperator<byte[]> cpuApdu = ReaderDevice::echoApdu;
	public byte[] bCardCid = pattern(8, 0x30);

	// State the host changed
	public int authSector = -1;
	public boolean cpuActive;
	public boolean psamPowered;
	public int samPower = -1;
	public boolean samSlotOpen;
	public int channel = -1;
	public int bbMode = -1;
	/** Last request DATA per kind: type A key = CMD, type B key = 0x10000 | CMD << 8 | PARA. */
	public final Map<Integer, byte[]> lastRequest = new ConcurrentHashMap<>();

	private SerialComm comm;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ServerSocketChannel server;
	private volatile SocketChannel client;
	private Path socketPath;

	public ReaderDevice() {
		for (int s = 0; s < 16; s++) {
			byte[] t = mifare[s][3];
			Arrays.fill(t, 0, 6, (byte) 0xFF);
			System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, t, 6, 4);
			Arrays.fill(t, 10, 16, (byte) 0xFF);
		}
		System.arraycopy(uid, 0, mifare[0][0], 0, 4);
		mifare[0][0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
		for (int p = 0; p < 4; p++) {
			ultralight[0][p] = (byte) (0x04 + p);
		}
		resetParser();
	}

	/** Drops any half-received frame, as a reader does when a new client connects. */
	public synchronized void resetParser() {
		comm = new SerialComm();
		comm.setCallback(new SerialCommInterface() {
			public void on_got_frame_14t(byte cmdb, byte[] data, int len) {
				// not fed: handle() only parses A and B frames
			}

			public void on_got_frame_a(byte cmd, byte sn, byte[] data, int len) {
				byte[] d = Arrays.copyOf(data, len);
				lastRequest.put(cmd & 0xFF, d);
				out.writeBytes(frameA(cmd & 0xFF, d));
			}

			public void on_got_frame_b(byte cmd, byte para, byte[] data, int len) {
				byte[] d = Arrays.copyOf(data, len);
				lastRequest.put(0x10000 | (cmd & 0xFF) << 8 | para & 0xFF, d);
				out.writeBytes(frameB(cmd & 0xFF, para & 0xFF));
			}

			public void on_got_frame_b_from_mcu(byte[] data, int len) {
				// not fed: this parses what a reader sends, and this is the reader
			}
		});
	}

	/** Feeds len bytes of in to the reader; returns the replies to every frame completed. */
	public synchronized byte[] handle(byte[] in, int len) {
		out.reset();
		for (int i = 0; i < Math.min(len, in.length); i++) {
			comm.serial_data_recved(in[i]);
		}
		return out.toByteArray();
	}

	public byte[] lastA(int cmd) {
		return lastRequest.get(cmd);
	}

	public byte[] lastB(int cmd, int para) {
		return lastRequest.get(0x10000 | cmd << 8 | para);
	}

	private static byte[] ackA(int cmd, byte... data) {
		if (data.length > 124) { // LEN is read as a signed byte
			return SerialComm.pack_ack_a((byte) 0x71, new byte[]{0}, 1);
		}
		return SerialComm.pack_ack_a((byte) cmd, data, data.length);
	}

	private static byte[] ok() {
		return ackA(0x56);
	}

	private static byte[] err(int code) {
		return ackA(0x71, (byte) code);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Arrays.stream(parts).forEach(b::writeBytes);
		return b.toByteArray();
	}

	private byte[] frameA(int cmd, byte[] d) {
		int sector = d.length > 0 ? d[0] & 0xFF : 0;
		int block = d.length > 1 ? d[1] & 0xFF : 0;
		switch (cmd) {
		case 0x00:
			return ackA(0x00, sv);
		case 0x01:
			authSector = -1;
			return rfCard < 0 ? err(0x01) : ackA(0x56, (byte) rfCard, sak);
		case 0x02:
			return rfCard != 0x41 ? err(0x01) : ackA(0x02, uid);
		case 0x30:
			return mcuCheck == null ? err(0x00) : ackA(0x30, mcuCheck);
		case 0x32:
			if (psamAtr == null) {
				return err(0x00);
			}
			psamPowered = true;
			return ackA(0x32, psamAtr);
		case 0x33:
			if (!psamPowered || d.length < 2) {
				return err(0x00);
			}
			return ackA(0x33, psamApdu.apply(Arrays.copyOfRange(d, 1, d.length)));
		case 0x34:
			psamPowered = false;
			return ackA(0x34, (byte) 0xFF);
		case 0x38:
			authSector = -1;
			cpuActive = false;
			return ok();
		case 0x41:
			cpuActive = false;
			return ok();
		case 0x39:
		case 0x3D:
		case 0x68:
			return ok();
		case 0x3A:
			return ackA(0x3A, programCode);
		case 0x3B:
			return ackA(0x3B, capabilities);
		case 0x3C:
			channel = d.length > 0 ? d[0] : -1;
			return ok();
		case 0x40:
			if (rfCard != 0x41 || cpuAts == null) {
				return err(0x01);
			}
			cpuActive = true;
			return ackA(0x40, cpuAts);
		case 0x42:
			return cpuActive ? ackA(0x42, cpuApdu.apply(d)) : err(0x01);
		case 0x5A:
			if (rfCard != 0x41 || d.length < 1 || sector >= ultralight.length) {
				return err(0x01);
			}
			byte[] pages = new byte[16];
			for (int i = 0; i < 4; i++) {
				System.arraycopy(ultralight[(sector + i) % ultralight.length], 0, pages, i * 4, 4);
			}
			return ackA(0x5A, pages);
		case 0x5B:
			if (rfCard != 0x41 || d.length < 5 || sector >= ultralight.length) {
				return err(0x01);
			}
			System.arraycopy(d, 1, ultralight[sector], 0, 4);
			return ok();
		case 0x60:
			return bCardCid == null ? err(0x01) : ackA(0x60, bCardCid);
		case 0x69:
			bbMode = d.length > 0 ? d[0] & 0xFF : -1;
			return ok();
		case 0x75:
			return ackA(0x75, (byte) (batteryLevel >> 8), (byte) batteryLevel);
		case 0x91:
			samPower = d.length > 0 ? d[0] : -1;
			return ok();
		case 0x92:
		case 0x93:
			samSlotOpen = cmd == 0x92;
			return ok();
		case 0xB0:
			if (d.length >= 7 && d[0] == 0x01) {
				return ok();
			}
			return d.length >= 1 && d[0] == 0x02 ? ackA(0x56, imei) : err(0x00);
		case 0xC0:
		case 0xC1:
			return ackA(0x58);
		default:
			if (cmd >= 0x50 && cmd <= 0x59) {
				return mifare(cmd, sector, block, d);
			}
			return err(0x00);
		}
	}

	private byte[] mifare(int cmd, int sector, int block, byte[] d) {
		if (rfCard != 0x41) {
			return err(0x01);
		}
		if (d.length < 2 || sector > 15 || block > 3) {
			return err(0x00);
		}
		byte[] trailer = mifare[sector][3];
		if (cmd == 0x50) {
			if (d.length < 9 || (d[2] != 0x60 && d[2] != 0x61)) {
				return err(0x00);
			}
			int at = d[2] == 0x60 ? 0 : 10;
			boolean match = Arrays.equals(d, 3, 9, trailer, at, at + 6);
			authSector = match ? sector : -1;
			return match ? ok() : err(0x02);
		}
		if (authSector != sector) {
			return err(0x03);
		}
		byte[] blk = mifare[sector][block];
		switch (cmd) {
		case 0x51:
			byte[] r = blk.clone();
			if (block == 3) {
				Arrays.fill(r, 0, 6, (byte) 0); // key A never reads back
			}
			return ackA(0x51, r);
		case 0x52:
			if (d.length < 18) {
				return err(0x00);
			}
			System.arraycopy(d, 2, blk, 0, 16);
			return ok();
		case 0x53:
			return ackA(0x53, Arrays.copyOf(blk, 4));
		case 0x54:
			if (d.length < 6 || block == 3) {
				return err(0x00);
			}
			writeValue(blk, leInt(d, 2), sector * 4 + block);
			return ok();
		case 0x55:
			if (d.length < 7 || (d[2] & 0xFF) != 0xC0 && (d[2] & 0xFF) != 0xC1) {
				return err(0x00);
			}
			int v = leInt(blk, 0);
			valueRegister = (d[2] & 0xFF) == 0xC1 ? v + leInt(d, 3) : v - leInt(d, 3);
			return ok();
		case 0x57:
			if (d.length < 3 || block == 3) {
				return err(0x00);
			}
			if ((d[2] & 0xFF) == 0xB0) {
				writeValue(blk, valueRegister, sector * 4 + block);
			} else if ((d[2] & 0xFF) == 0xC2) {
				valueRegister = leInt(blk, 0);
			} else {
				return err(0x00);
			}
			return ok();
		case 0x59:
			if (d.length < 18) {
				return err(0x00);
			}
			System.arraycopy(d, 2, trailer, 0, 16);
			return ok();
		default:
			return err(0x00);
		}
	}

	private static int leInt(byte[] b, int at) {
		return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Mifare value block: value, ~value, value, addr, ~addr, addr, ~addr. */
	private static void writeValue(byte[] blk, int value, int addr) {
		ByteBuffer.wrap(blk).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(value).putInt(~value).putInt(value)
				.put((byte) addr).put((byte) ~addr).put((byte) addr).put((byte) ~addr);
	}

	private byte[] ackB(int sw3, byte[] data) {
		return SerialComm.pack_ack_b(new byte[]{0, 0, (byte) sw3}, data, data.length);
	}

	private static byte[] len2(int n) {
		return new byte[]{(byte) (n >> 8), (byte) n};
	}

	private byte[] frameB(int cmd, int para) {
		byte[] none = new byte[0];
		switch (cmd << 8 | para) {
		case 0x10FF:
		case 0x11FF:
			return ackB(0x90, none);
		case 0x12FF:
			return ackB(0x90, samId);
		case 0xABCD:
			return ackB(0x90, netLatency);
		case 0x2001:
			return idCardPresent ? ackB(0x9F, new byte[4]) : ackB(0x80, none);
		case 0x2002:
			return idCardPresent ? ackB(0x90, idSerial) : ackB(0x81, none);
		case 0x3001:
		case 0x3010:
		case 0x3003:
		case 0x3005:
			if (!idCardPresent) {
				return ackB(0x41, none);
			}
			break;
		default:
			return ackB(0x21, none);
		}
		if (para == 0x01) {
			return ackB(0x90, cat(len2(idText.length), len2(photo.length), idText, photo));
		}
		if (para == 0x10) {
			byte[] fp = fingerprint == null ? none : fingerprint;
			return ackB(0x90, cat(len2(idText.length), len2(photo.length), len2(fp.length), idText, photo, fp));
		}
		if (para == 0x03) {
			return newAddresses.isEmpty() ? ackB(0x91, none) : ackB(0x90, cat(newAddresses.toArray(new byte[0][])));
		}
		return ackB(0x90, iinSnDn);
	}

	/** Default APDU rule: the APDU's data field (after CLA INS P1 P2 Lc) followed by 90 00. */
	public static byte[] echoApdu(byte[] apdu) {
		byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
		return cat(body, new byte[]{(byte) 0x90, 0x00});
	}

	/** Card text of the China layout (type marker ' '). */
	public static byte[] chinaText(String name, String sex, String nation, String birth, String address,
			String id, String agency, String start, String end) {
		return cardText(' ', CHINA_LAYOUT, name, sex, nation, birth, address, id, agency, start, end);
	}

	/**
	 * 256 bytes of UTF-16LE spaces, the fields written one after another at the given widths
	 * (cut or space-padded), then byte 248 set to the type marker ('I', 'Y', 'J' or ' ').
	 */
	public static byte[] cardText(char type, int[] widths, String... fields) {
		byte[] t = new byte[256];
		for (int i = 0; i < t.length; i += 2) {
			t[i] = ' ';
		}
		int at = 0;
		for (int i = 0; i < widths.length; i++) {
			byte[] f = fields[i].getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(f, 0, t, at, Math.min(f.length, widths[i]));
			at += widths[i];
		}
		t[248] = (byte) type;
		return t;
	}

	/** One 70-byte new-address record, space padded. */
	public static byte[] addressRecord(String address) {
		return Arrays.copyOf(cardText(' ', new int[]{70}, address), 70);
	}

	private static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (seed + i);
		}
		return b;
	}

	/** Listens on a Unix domain socket; clients are served one after another. */
	public synchronized void serve(String unixSocketPath) throws IOException {
		socketPath = Path.of(unixSocketPath);
		Files.deleteIfExists(socketPath);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socketPath));
		Thread t = new Thread(this::acceptLoop, "reader-device " + unixSocketPath);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		ByteBuffer buf = ByteBuffer.allocate(4096);
		while (server.isOpen()) {
			try (SocketChannel c = server.accept()) {
				client = c;
				resetParser();
				while (true) {
					buf.clear();
					int n = c.read(buf);
					if (n < 0) {
						break;
					}
					ByteBuffer reply = ByteBuffer.wrap(handle(buf.array(), n));
					while (reply.hasRemaining()) {
						c.write(reply);
					}
				}
			} catch (IOException e) {
				// client gone or server closed: wait for the next client if still open
			} finally {
				client = null;
			}
		}
	}

	/** Stops the socket server and deletes the socket file. */
	public void close() throws IOException {
		if (server != null) {
			server.close();
		}
		SocketChannel c = client;
		if (c != null) {
			c.close();
		}
		if (socketPath != null) {
			Files.deleteIfExists(socketPath);
		}
	}
}
