package com.evtator.plsy.reader.sdk.frame.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.device.serialcomm.SerialCommInterface;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

/**
 * Frames type A (55 AA LEN CMD SN DATA CHK), type B (AA AA AA 96 69 LEN LEN ... CHK) and type C
 * (14T) packets over mTrans. Subclasses only choose the transport.
 */
public class CommonFrameImpl implements IFrame {
	private final static String TAG = "CommonFrameImpl";

	public static final byte[] TYPE_A_HEADER = {(byte) 0x55, (byte) 0xAA};
	public static final byte[] TYPE_B_HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};

	private static final int REPORT_SIZE = 64;
	private static final int MAX_FRAME_SIZE = 4096;
	/** Bytes the old SAM USB layout returns on its header endpoint. */
	private static final int FIRST_FRAME_SIZE = 7;

	protected ITransfer mTrans;
	private boolean mUseReportSizeWhenRecv = false;
	private int mReadPackInterval = 0;
	private boolean isDebug = false;

	public void setUseReportSizeWhenRecv(boolean use) {
		mUseReportSizeWhenRecv = use;
	}

	@Override
	public int open(String path, int baudrate) {
		return mTrans.open(path, baudrate);
	}

	@Override
	public int open(UsbManager mUsbManager, UsbDevice usbDevice) {
		return mTrans.open(mUsbManager, usbDevice);
	}

	@Override
	public int open(BluetoothDevice device) {
		return mTrans.open(device);
	}

	@Override
	public int close() {
		return mTrans.close();
	}

	/** Sends a whole frame; with the USB report size it goes in pieces of at most 64 bytes. */
	private int sendRaw(byte[] frame) {
		if (!mUseReportSizeWhenRecv) {
			return mTrans.send(frame);
		}
		int sent = 0;
		while (sent < frame.length) {
			int rest = frame.length - sent;
			// the old SAM layout needs at least 7 bytes in every piece
			int n = (rest > REPORT_SIZE && rest - REPORT_SIZE < FIRST_FRAME_SIZE) ? rest - FIRST_FRAME_SIZE : Math.min(REPORT_SIZE, rest);
			byte[] piece = new byte[n];
			System.arraycopy(frame, sent, piece, 0, n);
			int ret = mTrans.send(piece);
			if (ret < 0) {
				return ret;
			}
			sent += n;
		}
		return sent;
	}

	/**
	 * Reads until buf holds a whole frame starting with header. The length sits right after the
	 * header in lenSize bytes (big-endian) and counts the bytes after it up to the check byte
	 * (type A: from the length byte itself, so the sums agree).
	 * Returns the frame size, or a negative error.
	 */
	private int recvRaw(byte[] buf, byte[] header, int lenSize) {
		int have = 0;
		byte[] tmp = new byte[mUseReportSizeWhenRecv ? REPORT_SIZE : MAX_FRAME_SIZE];
		while (true) {
			int ret = (have == 0) ? mTrans.recv(tmp, FIRST_FRAME_SIZE) : mTrans.recv(tmp);
			if (ret <= 0) {
				return ret < 0 ? ret : -3;
			}
			int n = Math.min(ret, buf.length - have);
			System.arraycopy(tmp, 0, buf, have, n);
			have += n;
			// drop anything before the header
			int start = indexOf(buf, have, header);
			if (start < 0) {
				have = 0;
			} else if (start > 0) {
				System.arraycopy(buf, start, buf, 0, have - start);
				have -= start;
			}
			int hl = header.length;
			if (have >= hl + lenSize) {
				int len = 0;
				for (int i = 0; i < lenSize; i++) {
					len = (len << 8) | (buf[hl + i] & 0xFF);
				}
				int total = hl + lenSize + len;
				if (total > buf.length) {
					return -12;
				}
				if (have >= total) {
					return total;
				}
			}
			if (mReadPackInterval > 0) {
				SystemClock.sleep(mReadPackInterval);
			}
		}
	}

	private static int indexOf(byte[] buf, int len, byte[] header) {
		for (int i = 0; i < len; i++) {
			int j = 0;
			while (j < header.length && i + j < len && buf[i + j] == header[j]) {
				j++;
			}
			if (j == header.length || i + j == len) {
				return i;
			}
		}
		return -1;
	}

	private static byte xor(byte[] buf, int from, int to) {
		byte chk = 0;
		for (int i = from; i < to; i++) {
			chk ^= buf[i];
		}
		return chk;
	}

	/**
	 * data holds LEN LEN CMD PARA DATA CHK; the type B header is put in front of it.
	 */
	@Override
	public int typeBSendFrame(byte[] data) {
		int len = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		byte[] frame = new byte[TYPE_B_HEADER.length + 2 + len];
		System.arraycopy(TYPE_B_HEADER, 0, frame, 0, TYPE_B_HEADER.length);
		System.arraycopy(data, 0, frame, TYPE_B_HEADER.length, 2 + len);
		return sendRaw(frame);
	}

	@Override
	public int typeBRecvFrame(byte[] data) {
		return typeBRecvFrame(data, true);
	}

	/**
	 * Puts SW1 SW2 SW3 DATA in data and returns their count. With useCrcFlag a frame whose XOR
	 * check fails gives -4.
	 */
	@Override
	public int typeBRecvFrame(byte[] data, boolean useCrcFlag) {
		byte[] buf = new byte[MAX_FRAME_SIZE];
		int total = recvRaw(buf, TYPE_B_HEADER, 2);
		mTrans.setTempRecvTimeout(0);
		if (total < 0) {
			return total;
		}
		int hl = TYPE_B_HEADER.length;
		if (useCrcFlag && xor(buf, hl, total - 1) != buf[total - 1]) {
			return -4;
		}
		int count = total - hl - 2 - 1;
		if (count > data.length) {
			return -12;
		}
		System.arraycopy(buf, hl + 2, data, 0, count);
		return count;
	}

	/**
	 * data holds LEN CMD SN DATA (LEN = 3 + data length, the buffer may be longer); the header
	 * and the XOR check are added.
	 */
	@Override
	public int typeASendFrame(byte[] data) {
		int len = data[0] & 0xFF;
		byte[] frame = new byte[TYPE_A_HEADER.length + len + 1];
		System.arraycopy(TYPE_A_HEADER, 0, frame, 0, TYPE_A_HEADER.length);
		System.arraycopy(data, 0, frame, TYPE_A_HEADER.length, len);
		frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
		return sendRaw(frame);
	}

	/**
	 * Sends the frame; with hasRecv the reply (CMD SN DATA) is received into data as well and
	 * typeARecvFrame's result is returned.
	 */
	@Override
	public int typeASendFrame(byte[] data, boolean hasRecv) {
		int ret = typeASendFrame(data);
		if (ret < 0 || !hasRecv) {
			return ret;
		}
		return typeARecvFrame(data);
	}

	/**
	 * Puts CMD SN DATA in data and returns LEN, so DATA is LEN - 3 bytes at data[2].
	 */
	@Override
	public int typeARecvFrame(byte[] data) {
		byte[] buf = new byte[MAX_FRAME_SIZE];
		int total = recvRaw(buf, TYPE_A_HEADER, 1);
		mTrans.setTempRecvTimeout(0);
		if (total < 0) {
			return total;
		}
		// the length byte counts itself, CMD, SN and DATA; the check byte follows
		int len = buf[2] & 0xFF;
		if (xor(buf, 0, total - 1) != buf[total - 1]) {
			return -4;
		}
		if (len - 1 > data.length) {
			return -12;
		}
		System.arraycopy(buf, 3, data, 0, len - 1);
		return len;
	}

	@Override
	public boolean isDebug() {
		return isDebug;
	}

	@Override
	public void setDebug(boolean debug) {
		isDebug = debug;
		mTrans.setDebug(debug);
	}

	@Override
	public ITransfer getTrans() {
		return mTrans;
	}

	@Override
	public int setReadPackInterval(int ms) {
		if (ms < 0) {
			return -1;
		}
		mReadPackInterval = ms;
		return 0;
	}

	/**
	 * Puts CMD DATA of one 14T frame in outdata and returns their count.
	 */
	@Override
	public int typeCRecvFrame(byte[] outdata) {
		int ret = recvFrame14t(outdata);
		mTrans.setTempRecvTimeout(0);
		return ret;
	}

	private int recvFrame14t(byte[] outdata) {
		final int[] got = {-3};
		SerialComm comm = new SerialComm();
		comm.setCallback(new SerialCommInterface() {
			public void on_got_frame_14t(byte cmd, byte[] data, int len) {
				if (len + 1 > outdata.length) {
					got[0] = -12;
					return;
				}
				outdata[0] = cmd;
				if (data != null) {
					System.arraycopy(data, 0, outdata, 1, len);
				}
				got[0] = len + 1;
			}
			public void on_got_frame_a(byte cmd, byte cmd_option, byte[] data, int len) {}
			public void on_got_frame_b(byte cmd, byte cmd_option, byte[] data, int len) {}
			public void on_got_frame_b_from_mcu(byte[] data, int len) {}
		});
		byte[] tmp = new byte[mUseReportSizeWhenRecv ? REPORT_SIZE : MAX_FRAME_SIZE];
		while (true) {
			int ret = mTrans.recv(tmp);
			if (ret <= 0) {
				return ret < 0 ? ret : -3;
			}
			for (int i = 0; i < ret; i++) {
				if (comm.serial_data_recved_14t(tmp[i]) == 1) {
					return got[0];
				}
			}
		}
	}

	/**
	 * senddata holds CMD DATA; the 14T length, check and escaping are added.
	 */
	@Override
	public int typeCSendFrame(byte[] senddata) {
		return sendRaw(SerialComm.pack_cmd_14t(senddata[0], java.util.Arrays.copyOfRange(senddata, 1, senddata.length), senddata.length - 1));
	}
}
