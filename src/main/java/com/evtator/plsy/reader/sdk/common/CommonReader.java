package com.evtator.plsy.reader.sdk.common;

import android.content.Context;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;

/**
 * Base of every reader: owns the frame and the requests all readers share (MCU version, program
 * code, closing the field, authorization). CommonImpl drives one of these over the same frame.
 */
public class CommonReader {
	private static final String TAG = "CommonReader";

	public static final byte[] TypeAHeader = {(byte) 0x55, (byte) 0xAA};

	public static final int CMD_MCU_VERSION = 0x30;
	public static final int CMD_CLOSE_FIELD = 0x38;
	public static final int CMD_PROGRAM_CODE = 0x3A;
	public static final int ACK_OK = 0x56;
	public static final int ACK_FAIL = 0x71;

	protected IFrame mFrame;
	protected Context mContext;
	/** SW3 of the last type B reply (0x90 success). */
	protected int mSW3;

	public IFrame getFrame() {
		return mFrame;
	}

	public void setFrame(IFrame frame) {
		mFrame = frame;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean isIs_debug() {
		return mFrame.isDebug();
	}

	/**
	 * Sends one type A request (cmd, SN 0xFF, data) and receives its reply. A reply with ackCmd
	 * copies its DATA to out (when out is not null) and returns the DATA length; a 0x71 reply gives
	 * -9, any other reply -7, a too-small out -12.
	 */
	public int typeACommand(int cmd, byte[] data, int ackCmd, byte[] out) {
		byte[] message = new byte[3 + data.length];
		message[0] = (byte) (3 + data.length);
		message[1] = (byte) cmd;
		message[2] = (byte) 0xFF;
		System.arraycopy(data, 0, message, 3, data.length);
		int ret = mFrame.typeASendFrame(message);
		if (ret < 0) {
			return ret;
		}
		byte[] output = new byte[256];
		ret = mFrame.typeARecvFrame(output);
		if (ret < 0) {
			return ret;
		}
		if (output[0] == (byte) ACK_FAIL) {
			return -9;
		}
		if (output[0] != (byte) ackCmd || output[1] != (byte) 0xFF) {
			return -7;
		}
		int size = ret - 3;
		if (out != null) {
			if (out.length < size) {
				return -12;
			}
			System.arraycopy(output, 2, out, 0, size);
		}
		return size;
	}

	/**
	 * Sends one type B request (cmd, para, no data) and receives its reply: keeps SW3 in mSW3,
	 * copies DATA to out (when out is not null) and returns the DATA length, or a negative error.
	 */
	public int typeBCommand(int cmd, int para, byte[] out) {
		byte[] message = {0x00, 0x03, (byte) cmd, (byte) para, (byte) (0x03 ^ cmd ^ para)};
		int ret = mFrame.typeBSendFrame(message);
		if (ret < 0) {
			return ret;
		}
		byte[] output = new byte[4096];
		ret = mFrame.typeBRecvFrame(output);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -7;
		}
		mSW3 = output[2] & 0xFF;
		int size = ret - 3;
		if (out != null) {
			if (out.length < size) {
				return -12;
			}
			System.arraycopy(output, 3, out, 0, size);
		}
		return size;
	}

	/**
	 * Fills ver with the first ver.length (at most 6) bytes of the MCU check data; 0 on success.
	 */
	public int typeAReadVersion(byte[] ver) {
		byte[] data = new byte[64];
		int ret = typeACommand(CMD_MCU_VERSION, new byte[]{(byte) 0xFF}, CMD_MCU_VERSION, data);
		if (ret < 0) {
			return ret;
		}
		if (ret < ver.length) {
			return -9;
		}
		System.arraycopy(data, 0, ver, 0, ver.length);
		return 0;
	}

	/**
	 * Copies the program code to vBuffer and returns its length.
	 */
	public int typeACheckProgramCode(byte[] vBuffer) {
		return typeACommand(CMD_PROGRAM_CODE, new byte[]{(byte) 0xFF}, CMD_PROGRAM_CODE, vBuffer);
	}

	public int closeFieldStrength() {
		int ret = typeACommand(CMD_CLOSE_FIELD, new byte[]{(byte) 0xFF}, ACK_OK, null);
		return ret < 0 ? ret : 0;
	}

	/**
	 * Checks the reader may be used, the way Common.authWay says: UNLIMIT passes, BY_DEVMODEL needs a
	 * known terminal model (-103), BY_MCUVERSION needs the reader's 6-byte MCU check data when
	 * isCheckMcuver, BY_SAMID needs the SAM ID, NO_PERMIT refuses (-101). 0 when allowed.
	 */
	public int checkAuth(boolean isCheckMcuver) {
		int ret = authCode(isCheckMcuver);
		// a refused reader is left closed
		if (ret != 0) {
			mFrame.close();
		}
		return ret;
	}

	private int authCode(boolean isCheckMcuver) {
		switch (Common.authWay) {
			case UNLIMIT:
				return 0;
			case BY_DEVMODEL:
				return DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN) ? -103 : 0;
			case BY_MCUVERSION:
				if (!isCheckMcuver) {
					return 0;
				}
				int ret = typeAReadVersion(new byte[6]);
				return ret == 0 ? 0 : -102;
			case BY_SAMID:
				return (typeBCommand(0x12, 0xFF, null) == 16 && mSW3 == 0x90) ? 0 : -104;
			default:
				return -101;
		}
	}
}
