/*
 * Turns each reader call into one or more request and reply exchanges through a CommonReader that
 * shares this object's frame. Type A requests carry a command code, SN 0xFF and argument bytes,
 * and serve contactless cards, PSAM, SAM power, the beeper, the battery and the MCU. Type B
 * requests carry a command and a parameter and serve the SAM and ID card reading. A negative
 * result is an error (-7 unexpected reply, -9 refused or short reply, -10 bad argument, -12 buffer
 * too small, -15 unsupported); otherwise the result is 0 or a byte count. ID card reading runs
 * find, then select, then read, and the select stores the card serial that keys the optional cache
 * of the last message read.
 */
package com.evtator.plsy.reader.sdk.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.evtator.plsy.device.sdk.SystemProperties;
import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.usb.USBSerialReader;

import java.util.Arrays;

/**
 * Implements every IReader call over the frame that the concrete Impl hands to setFrame. The
 * concrete Impls override opening, closing and the calls their readers do their own way.
 */
public class CommonImpl implements IReader {
	private static final String TAG = "CommonImpl";

	// Type A codes of the calls below (request CMD; the reply echoes it for data replies)
	public static final int CMD_READ_SV = 0x00;
	public static final int CMD_SEARCH_CARD = 0x01;
	public static final int CMD_READ_CID = 0x02;
	public static final int CMD_MCU_SLEEP = 0x39;
	public static final int CMD_DEV_CAPABILITIES = 0x3B;
	public static final int CMD_TRANS_CHANNEL = 0x3C;
	public static final int CMD_PAUSE_READCARD = 0x3D;
	public static final int CMD_CPU_ACTIVE = 0x40;
	public static final int CMD_CPU_DEACTIVE = 0x41;
	public static final int CMD_CPU_APDU = 0x42;
	public static final int CMD_MIFARE_AUTH = 0x50;
	public static final int CMD_MIFARE_READ_BLOCK = 0x51;
	public static final int CMD_MIFARE_WRITE_BLOCK = 0x52;
	public static final int CMD_MIFARE_READ_VALUE = 0x53;
	public static final int CMD_MIFARE_WRITE_VALUE = 0x54;
	public static final int CMD_MIFARE_CHANGE_VALUE = 0x55;
	public static final int CMD_MIFARE_TRANSFER = 0x57;
	public static final int CMD_MIFARE_WRITE_CONTROL = 0x59;
	public static final int CMD_UL_READ = 0x5A;
	public static final int CMD_UL_WRITE = 0x5B;
	public static final int CMD_BCARD_CID = 0x60;
	public static final int CMD_BB_READER_MODE = 0x69;
	public static final int CMD_BATTERY = 0x75;
	public static final int CMD_SAM_POWER = 0x91;
	public static final int CMD_SAM_OPEN = 0x92;
	public static final int CMD_SAM_CLOSE = 0x93;
	public static final int CMD_SMART_LOCK = 0xB0;
	public static final int CMD_PSAM_ATR = 0x32;
	public static final int CMD_PSAM_APDU = 0x33;
	public static final int CMD_PSAM_POWEROFF = 0x34;
	public static final int CMD_BEEP_LED = 0xC0;
	public static final int CMD_BEEP_LED_NOSTOP = 0xC1;
	/**
	 * Code that beep and LED replies carry instead of CommonReader.ACK_OK; beepLed expects it.
	 */
	public static final int ACK_BEEP_LED = 0x58;

	/**
	 * Argument for requests that take none: typeACommand still needs at least one DATA byte, so
	 * such a request has LEN 4.
	 */
	private static final byte[] NO_DATA = {(byte) 0xFF};
	/**
	 * 2 + 2 + 256 + 1024 = 1284 bytes; a base message reply longer than this gives -12 in
	 * typeBCommand.
	 */
	private static final int BASE_MSG_SIZE = 2 + 2 + 256 + 1024;
	/**
	 * 2 + 2 + 2 + 256 + 1024 + 1024 = 2310 bytes, the buffer for the base message with fingerprint
	 * data.
	 */
	private static final int BASE_FP_MSG_SIZE = 2 + 2 + 2 + 256 + 1024 + 1024;

	/**
	 * Null until setFrame, so every call that reaches the frame needs setFrame first.
	 */
	protected IFrame mFrame;
	protected Context mContext;
	/** persist.readcard_mode: 0 or -1 a plain port, 2 and 3 the SAM service. */
	protected int mReadMode;

	/**
	 * Builds and parses the frames for every request; its mSW3 is read right after each type B
	 * call, before any other request can overwrite it.
	 */
	private final CommonReader mCommon = new CommonReader();
	private String mPortName = "";
	/**
	 * Only stored and returned here; no method in this class opens a port with it.
	 */
	private int mBaudrate = 115200;
	private boolean mUsingCache = false;
	/**
	 * PSAM card number for SendCmd and PowerOff; 1 until RTN_PSAMCard_ATRS sets another.
	 */
	private byte mPsamCardId = 1;
	/**
	 * DATA of the last successful select; the cache serves data only while this still equals the
	 * serial the data was read under.
	 */
	private byte[] mSelectedSN;
	private byte[] mCacheSN;
	private byte[] mCacheData;
	private int mCachePara;

	public CommonImpl() {
		String mode = SystemProperties.get("persist.readcard_mode", "-1");
		// With the property unreadable, SystemProperties.get returns "unknown", which becomes -1
		// like an unset property.
		mReadMode = mode.equals("unknown") ? -1 : Integer.parseInt(mode);
	}

	public void setFrame(IFrame frame) {
		mFrame = frame;
		// Both this object and mCommon hold the same frame, so their requests share one link and
		// one reply stream.
		mCommon.setFrame(frame);
	}

	/**
	 * Keeps a negative error as it is and turns any byte count, 0 included, into 0, for calls
	 * whose result is only success or failure.
	 */
	private static int status(int ret) {
		return ret < 0 ? ret : 0;
	}

	/**
	 * The reply must carry ackCmd: ACK_OK for plain acknowledgements, the request's own code for
	 * data replies.
	 */
	private int typeA(int cmd, byte[] data, int ackCmd, byte[] out) {
		return mCommon.typeACommand(cmd, data, ackCmd, out);
	}

	/** A type B request whose reply must carry SW3 okSW3; its DATA goes to out. */
	private int typeB(int cmd, int para, int okSW3, byte[] out) {
		// typeBCommand has already stored SW3 in mCommon.mSW3 and may have copied DATA into out; a
		// wrong SW3 still gives -7.
		int ret = mCommon.typeBCommand(cmd, para, out);
		if (ret < 0) {
			return ret;
		}
		return mCommon.mSW3 == okSW3 ? ret : -7;
	}

	@Override
	public String getSDKVersion() {
		return SDKVersion;
	}

	@Override
	public boolean isDebug() {
		return mFrame.isDebug();
	}

	@Override
	public void setDebug(boolean isDebug) {
		mFrame.setDebug(isDebug);
	}

	@Override
	public void SDT_SetPortParam(String portName, int Baudrate) {
		mPortName = portName;
		mBaudrate = Baudrate;
	}

	@Override
	public void setPortName(String portName) {
		mPortName = portName;
	}

	@Override
	public String getPortName() {
		return mPortName;
	}

	@Override
	public void setBaudrate(int baudrate) {
		mBaudrate = baudrate;
	}

	@Override
	public int getBaudrate() {
		return mBaudrate;
	}

	@Override
	public void setUsingCache(boolean usingCache) {
		mUsingCache = usingCache;
		// Clearing on every toggle means data read under an earlier setting is never served after
		// the cache is turned on again.
		mCacheData = null;
	}

	@Override
	public boolean isUsingCache() {
		return mUsingCache;
	}

	// Each Impl opens its own kind of link; the other kinds are not supported (-15).
	@Override
	public int SDT_OpenPort(String iPortName, int iBaudrate) {
		return -15;
	}

	@Override
	public int SDT_OpenPort() {
		return -15;
	}

	@Override
	public int SDT_OpenPort(UsbManager mUsbManager, UsbDevice usbDevice) {
		return -15;
	}

	@Override
	public int SDT_OpenPort(BluetoothDevice btDevice) {
		return -15;
	}

	@Override
	public int SDT_OpenPort(BluetoothDevice btDevice, Handler mHandler) {
		return -15;
	}

	@Override
	public int SDT_ClosePort() {
		return mFrame.close();
	}

	@Override
	public int RTN_SetSAMPower(int iIfOpen) {
		// Only 0 and 1 are sent; any other value gives -10 with no request made.
		if (iIfOpen != 0 && iIfOpen != 1) {
			return -10;
		}
		return status(typeA(CMD_SAM_POWER, new byte[]{(byte) iIfOpen}, CommonReader.ACK_OK, null));
	}

	@Override
	public int SDT_GetSAMStatus() {
		// Type B 11 FF succeeds only with SW3 0x90; the DATA length is dropped.
		return status(typeB(0x11, 0xFF, 0x90, null));
	}

	@Override
	public int SDT_GetSAMID(byte[] pMsg) {
		return status(typeB(0x12, 0xFF, 0x90, pMsg));
	}

	@Override
	public int SDT_GetSAMIDToStr(Info.SAMIDInfo samID) {
		// 16 bytes; a longer SAM ID reply gives -12 from typeBCommand before parsing.
		byte[] id = new byte[16];
		int ret = SDT_GetSAMID(id);
		if (ret < 0) {
			return ret;
		}
		return Common.parseSAMID(samID, id);
	}

	@Override
	public int SDT_FindIDCard(byte[] piBuff) {
		// Called directly, not through typeB, because two SW3 values are meaningful: 0x9F (card
		// found) gives 0, 0x80 gives -19, any other SW3 gives -7.
		int ret = mCommon.typeBCommand(0x20, 0x01, piBuff);
		if (ret < 0) {
			return ret;
		}
		if (mCommon.mSW3 == 0x9F) {
			return 0;
		}
		return mCommon.mSW3 == 0x80 ? -19 : -7;
	}

	@Override
	public int SDT_SelectIDCard(byte[] piBuff) {
		int ret = typeB(0x20, 0x02, 0x90, piBuff);
		if (ret < 0) {
			return ret;
		}
		// Keeps only the ret DATA bytes of the reply as the selected serial, for example 8 bytes
		// out of a 64-byte piBuff.
		mSelectedSN = Arrays.copyOf(piBuff, ret);
		return 0;
	}

	@Override
	public int RTN_Authenticate() {
		// 64-byte buffers for the find and select replies; a reply longer than 64 DATA bytes gives
		// -12.
		int ret = SDT_FindIDCard(new byte[64]);
		if (ret < 0) {
			return ret;
		}
		return SDT_SelectIDCard(new byte[64]);
	}

	@Override
	public int SDT_ReadIINSNDN(byte[] pucIIN) {
		// Returns the DATA length, not 0, on success.
		return typeB(0x30, 0x05, 0x90, pucIIN);
	}

	/**
	 * Reads 30 01 or 30 10 into out and returns the byte count. With the cache on, the data read
	 * for the card selected last is given again without asking the reader.
	 */
	private int readCardMsg(int para, byte[] out) {
		// A cache hit needs the cache on, data present, the same parameter (0x01 or 0x10) and the
		// same selected serial; Arrays.equals also counts two null serials as equal.
		if (mUsingCache && mCacheData != null && mCachePara == para
				&& Arrays.equals(mCacheSN, mSelectedSN)) {
			// A buffer too small for the cached data gives -12, as typeBCommand does for a live
			// reply.
			if (out.length < mCacheData.length) {
				return -12;
			}
			System.arraycopy(mCacheData, 0, out, 0, mCacheData.length);
			return mCacheData.length;
		}
		int ret = typeB(0x30, para, 0x90, out);
		// Only reads with at least one DATA byte are stored; errors and empty replies leave the
		// previous cache in place.
		if (ret > 0 && mUsingCache) {
			mCacheData = Arrays.copyOf(out, ret);
			mCachePara = para;
			// SDT_SelectIDCard puts a new array in mSelectedSN rather than changing the old one,
			// so this reference keeps the serial the data was read under.
			mCacheSN = mSelectedSN;
		}
		return ret;
	}

	@Override
	public int SDT_ReadBaseMsg(byte[] pucCHMsg) {
		return readCardMsg(0x01, pucCHMsg);
	}

	@Override
	public int SDT_ReadBaseFPMsg(byte[] pucFPMsg) {
		return readCardMsg(0x10, pucFPMsg);
	}

	/** Returns the byte count of the new addresses, 0 when the card holds none (SW3 0x91). */
	@Override
	public int SDT_ReadNewAppMsg(byte[] pucAppMsg) {
		// Called directly because SW3 0x91 is not an error here; any SW3 other than 0x90 or 0x91
		// gives -7.
		int ret = mCommon.typeBCommand(0x30, 0x03, pucAppMsg);
		if (ret < 0) {
			return ret;
		}
		if (mCommon.mSW3 == 0x91) {
			return 0;
		}
		return mCommon.mSW3 == 0x90 ? ret : -7;
	}

	@Override
	public int RTN_ReadBaseMsg(Info.IDCardInfo idCardInfo) {
		byte[] buf = new byte[BASE_MSG_SIZE];
		int ret = SDT_ReadBaseMsg(buf);
		if (ret < 0) {
			return ret;
		}
		// The parser's result is returned; the byte count read is not passed to it.
		return Common.ParseBaseData(buf, idCardInfo);
	}

	@Override
	public int RTN_ReadBaseFPMsg(Info.IDCardInfo idCardInfo) {
		byte[] buf = new byte[BASE_FP_MSG_SIZE];
		int ret = SDT_ReadBaseFPMsg(buf);
		if (ret < 0) {
			return ret;
		}
		return Common.ParseBaseFPData(buf, idCardInfo);
	}

	@Override
	public int RTN_ReadNewAppMsg(Info.MoreAddrInfo addr) {
		// 70 * 4 = 280 bytes; a longer reply gives -12.
		byte[] buf = new byte[70 * 4];
		int ret = SDT_ReadNewAppMsg(buf);
		if (ret < 0) {
			return ret;
		}
		return Common.parseMoreAddrInfo(addr, buf, ret);
	}

	@Override
	public int RTN_TypeASearch() {
		// card kind, then the card's SAK
		byte[] kind = new byte[2];
		int ret = typeA(CMD_SEARCH_CARD, NO_DATA, CommonReader.ACK_OK, kind);
		// No DATA byte gives -9; otherwise the first byte is returned unsigned, for example DATA
		// 04 08 returns 4. More than 2 DATA bytes give -12.
		return ret < 1 ? (ret < 0 ? ret : -9) : (kind[0] & 0xFF);
	}

	@Override
	public int RTN_TypeAReadCID(byte[] Pbuffer) {
		// Returns the length of the CID put in Pbuffer.
		return typeA(CMD_READ_CID, NO_DATA, CMD_READ_CID, Pbuffer);
	}

	@Override
	public int RTN_TypeACpuActive() {
		// The activation reply is read into a scratch buffer and dropped, so a reply over 256 DATA
		// bytes gives -12.
		return status(typeA(CMD_CPU_ACTIVE, NO_DATA, CMD_CPU_ACTIVE, new byte[256]));
	}

	@Override
	public int RTN_TypeACpuDeactive() {
		return status(typeA(CMD_CPU_DEACTIVE, NO_DATA, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAGetMcuVersion(byte[] mcuVersion) {
		// Returns the version's byte count, not 0.
		return typeA(CommonReader.CMD_MCU_VERSION, NO_DATA, CommonReader.CMD_MCU_VERSION, mcuVersion);
	}

	@Override
	public int RTN_TypeACloseFieldStrength() {
		return mCommon.closeFieldStrength();
	}

	@Override
	public int RTN_TypeASetMcuSleep() {
		return status(typeA(CMD_MCU_SLEEP, NO_DATA, CommonReader.ACK_OK, null));
	}

	/** Sends the APDU in CmdBytes and returns the length of the response put in DatBytes. */
	@Override
	public int RTN_TypeACpuAPDU(byte[] CmdBytes, byte[] DatBytes) {
		// CmdBytes is sent whole as the request's DATA, so its length must be the APDU length.
		return typeA(CMD_CPU_APDU, CmdBytes, CMD_CPU_APDU, DatBytes);
	}

	/**
	 * Joins the arrays in order, for example {1, 2} and {3} give {1, 2, 3}.
	 */
	private static byte[] concat(byte[]... parts) {
		int size = 0;
		for (byte[] p : parts) {
			size += p.length;
		}
		byte[] all = new byte[size];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, at, p.length);
			at += p.length;
		}
		return all;
	}

	@Override
	public int RTN_TypeAReadBlockEncy(byte SectorNo, byte BlockNo, byte KeyAorB, byte[] KeyVale, byte[] ReadData) {
		// The block is read only after authentication with the key has succeeded; an
		// authentication error is returned as it is.
		int ret = RTN_TypeAAuth(SectorNo, BlockNo, KeyAorB, KeyVale);
		return ret < 0 ? ret : RTN_TypeAReadBlock(SectorNo, BlockNo, ReadData);
	}

	@Override
	public int RTN_TypeAWriteBlockEncy(byte SectorNo, byte BlockNo, byte KeyAorB, byte[] KeyVale, byte[] WriteData) {
		int ret = RTN_TypeAAuth(SectorNo, BlockNo, KeyAorB, KeyVale);
		return ret < 0 ? ret : RTN_TypeAWriteBlock(SectorNo, BlockNo, WriteData);
	}

	@Override
	public int RTN_TypeAReadBlock(byte SectorNo, byte BlockNo, byte[] ReadData) {
		return status(typeA(CMD_MIFARE_READ_BLOCK, new byte[]{SectorNo, BlockNo}, CMD_MIFARE_READ_BLOCK, ReadData));
	}

	@Override
	public int RTN_TypeAWriteBlock(byte SectorNo, byte BlockNo, byte[] WriteData) {
		// Arrays.copyOf pads WriteData with zeros or cuts it to 16 bytes, so the request DATA is
		// always 18 bytes.
		byte[] data = concat(new byte[]{SectorNo, BlockNo}, Arrays.copyOf(WriteData, 16));
		return status(typeA(CMD_MIFARE_WRITE_BLOCK, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAAuth(byte SectorNo, byte BlockNo, byte KeyAorB, byte[] KeyVale) {
		// The key is padded or cut to 6 bytes, giving 9 bytes of DATA.
		byte[] data = concat(new byte[]{SectorNo, BlockNo, KeyAorB}, Arrays.copyOf(KeyVale, 6));
		return status(typeA(CMD_MIFARE_AUTH, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAReadValue(byte SectorNo, byte BlockNo, byte[] ReadValue) {
		return status(typeA(CMD_MIFARE_READ_VALUE, new byte[]{SectorNo, BlockNo}, CMD_MIFARE_READ_VALUE, ReadValue));
	}

	@Override
	public int RTN_TypeAWriteValue(byte SectorNo, byte BlockNo, byte[] WriteValue) {
		// The value is padded or cut to 4 bytes, giving 6 bytes of DATA.
		byte[] data = concat(new byte[]{SectorNo, BlockNo}, Arrays.copyOf(WriteValue, 4));
		return status(typeA(CMD_MIFARE_WRITE_VALUE, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAChangeValue(byte SectorNo, byte BlockNo, byte operType, byte[] ChangeValue) {
		byte[] data = concat(new byte[]{SectorNo, BlockNo, operType}, Arrays.copyOf(ChangeValue, 4));
		return status(typeA(CMD_MIFARE_CHANGE_VALUE, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeATransferResume(byte SectorNo, byte BlockNo, byte operType) {
		return status(typeA(CMD_MIFARE_TRANSFER, new byte[]{SectorNo, BlockNo, operType}, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAWriteControl(byte SectorNo, byte BlockNo, byte[] EncyKeyA, byte[] BlockCtl, byte[] EncyKeyB) {
		// Keys of 6 bytes and 4 access bytes give 2 + 6 + 4 + 6 = 18 bytes of DATA.
		byte[] data = concat(new byte[]{SectorNo, BlockNo}, Arrays.copyOf(EncyKeyA, 6),
				Arrays.copyOf(BlockCtl, 4), Arrays.copyOf(EncyKeyB, 6));
		return status(typeA(CMD_MIFARE_WRITE_CONTROL, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_TypeAReadBCardCID(byte[] setSnr) {
		return typeA(CMD_BCARD_CID, NO_DATA, CMD_BCARD_CID, setSnr);
	}

	@Override
	public int RTN_OpenSAM() {
		return status(typeA(CMD_SAM_OPEN, NO_DATA, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_CloseSAM() {
		return status(typeA(CMD_SAM_CLOSE, NO_DATA, CommonReader.ACK_OK, null));
	}

	@Override
	public int RTN_ResetSAM() {
		// Type B 10 FF must answer SW3 0x90.
		return status(typeB(0x10, 0xFF, 0x90, null));
	}

	/** Returns the ATR length; later PSAM calls address the same card. */
	@Override
	public int RTN_PSAMCard_ATRS(byte vPSAMcardno, byte vVoltage, byte vProtocol, byte[] vRevBuffer) {
		// Stored before the request is sent, so a failed ATR still changes the card that later
		// PSAM calls address.
		mPsamCardId = vPSAMcardno;
		return typeA(CMD_PSAM_ATR, new byte[]{vPSAMcardno, vVoltage, vProtocol}, CMD_PSAM_ATR, vRevBuffer);
	}

	@Override
	public int RTN_PSAMCard_SendCmd(byte[] vSCmdBuffer, int vSCmdLen, byte[] vRecvBuffer, int vRevBufferLen) {
		// Takes vSCmdLen bytes of vSCmdBuffer, padded with zeros if the buffer is shorter, after
		// the card number.
		byte[] data = concat(new byte[]{mPsamCardId}, Arrays.copyOf(vSCmdBuffer, vSCmdLen));
		// A reply longer than vRevBufferLen gives -12; on success only ret bytes are copied, so
		// vRecvBuffer must hold at least that many.
		byte[] out = new byte[vRevBufferLen];
		int ret = typeA(CMD_PSAM_APDU, data, CMD_PSAM_APDU, out);
		if (ret > 0) {
			System.arraycopy(out, 0, vRecvBuffer, 0, ret);
		}
		return ret;
	}

	@Override
	public int RTN_PSAMCard_PowerOff() {
		return status(typeA(CMD_PSAM_POWEROFF, new byte[]{mPsamCardId}, CMD_PSAM_POWEROFF, null));
	}

	@Override
	public int RTN_TypeAReadUltraLightCard(byte blockNo, byte[] readData) {
		return status(typeA(CMD_UL_READ, new byte[]{blockNo}, CMD_UL_READ, readData));
	}

	@Override
	public int RTN_TypeAWriteUltraLightCard(byte blockNo, byte[] writeData) {
		byte[] data = concat(new byte[]{blockNo}, Arrays.copyOf(writeData, 4));
		return status(typeA(CMD_UL_WRITE, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int smartLockOpen(int channel, byte lockType, byte opt) {
		// Subcommand 0x01, then channel as 4 little-endian bytes; for example channel 0x0102 gives
		// 01 02 01 00 00, followed by lockType and opt.
		byte[] data = {0x01, (byte) channel, (byte) (channel >> 8), (byte) (channel >> 16),
				(byte) (channel >> 24), lockType, opt};
		return status(typeA(CMD_SMART_LOCK, data, CommonReader.ACK_OK, null));
	}

	@Override
	public int smartLockGetIMEI(byte[] vBuff) {
		// Subcommand 0x02; the reply DATA goes to vBuff, but its length is reduced to 0 by status.
		return status(typeA(CMD_SMART_LOCK, new byte[]{0x02}, CommonReader.ACK_OK, vBuff));
	}

	@Override
	public int typeASetBBReaderMode(byte vMode) {
		return status(typeA(CMD_BB_READER_MODE, new byte[]{vMode}, CommonReader.ACK_OK, null));
	}

	@Override
	public Bitmap RTN_DecodeWlt(byte[] wltData) {
		return DecodePhoto.RTN_DecodeWlt(wltData);
	}

	@Override
	public Info.IDCardInfo DecodeBaseMsg(byte[] rawdata) {
		return Common.DecodeBaseMsg(rawdata);
	}

	@Override
	public void RTN_DecodeBaseMsg(byte[] rawdata, Info.IDCardInfo idcard) {
		Common.ParseBaseData(rawdata, idcard);
	}

	@Override
	public Info.IDCardInfo DecodeBaseFPMsg(byte[] rawdata) {
		return Common.DecodeBaseFPMsg(rawdata);
	}

	@Override
	public void writeLog(String text) {
		ReaderLog.getInstance().writeLog(text);
	}

	@Override
	public int setReadPackInterval(int read_event_sleep_ms) {
		return mFrame.setReadPackInterval(read_event_sleep_ms);
	}

	@Override
	public int RTN_GetBatteryLevel() {
		byte[] level = new byte[2];
		int ret = typeA(CMD_BATTERY, NO_DATA, CMD_BATTERY, level);
		// Two bytes, high byte first: DATA 01 2C gives 300. Fewer than 2 DATA bytes give -9, and
		// more than 2 give -12.
		return ret < 2 ? (ret < 0 ? ret : -9) : ((level[0] & 0xFF) << 8 | (level[1] & 0xFF));
	}

	private int beepLed(int cmd, int led, int on, int off, byte... more) {
		// led is one byte, and on and off are 16-bit values sent high byte first; for example on =
		// 500 gives 01 F4. Any bytes in more follow.
		byte[] data = concat(new byte[]{(byte) led, (byte) (on >> 8), (byte) on, (byte) (off >> 8), (byte) off}, more);
		return status(typeA(cmd, data, ACK_BEEP_LED, null));
	}

	@Override
	public int SDT_TypeBBeepLed(int led, int beepMs, int interval) {
		// Sends the same request as RTN_TypeABeepLed, with beepMs as the on time and interval as
		// the off time.
		return beepLed(CMD_BEEP_LED, led, beepMs, interval);
	}

	@Override
	public int RTN_TypeABeepLed(int led, int vOnDelay, int vOffDelay) {
		return beepLed(CMD_BEEP_LED, led, vOnDelay, vOffDelay);
	}

	@Override
	public int RTN_TypeABeepLedNostop(int led, int vOnDelay, int vOffDelay, int beepTimes, int vContinueBeep, int vChkCardCount) {
		// The three counts keep only their low byte, so 300 becomes 0x2C.
		return beepLed(CMD_BEEP_LED_NOSTOP, led, vOnDelay, vOffDelay,
				(byte) beepTimes, (byte) vContinueBeep, (byte) vChkCardCount);
	}

	@Override
	public int RTN_TypeACheckProgramCode(byte[] vBuffer) {
		return mCommon.typeACheckProgramCode(vBuffer);
	}

	@Override
	public int RTN_SetTransmissionChannel(boolean vFlg) {
		return status(typeA(CMD_TRANS_CHANNEL, new byte[]{(byte) (vFlg ? 1 : 0)}, CommonReader.ACK_OK, null));
	}

	/**
	 * Finds and selects the card, then reads its base message into vInfo.
	 */
	@Override
	public int RTN_GetBaseMsg(Info.IDCardInfo vInfo) {
		// Any find or select error stops the read and is returned.
		int ret = RTN_Authenticate();
		return ret < 0 ? ret : RTN_ReadBaseMsg(vInfo);
	}

	@Override
	public int RTN_TypeAGetDevCapabilities() {
		byte[] caps = new byte[1];
		int ret = typeA(CMD_DEV_CAPABILITIES, NO_DATA, CMD_DEV_CAPABILITIES, caps);
		// One capability byte returned unsigned; an empty reply gives -9.
		return ret < 1 ? (ret < 0 ? ret : -9) : (caps[0] & 0xFF);
	}

	@Override
	public int RTN_PauseReadcard() {
		return status(typeA(CMD_PAUSE_READCARD, NO_DATA, CommonReader.ACK_OK, null));
	}

	// Only the network reader of USBImpl has a callback and a transfer type.
	@Override
	public int setReaderCallback(USBSerialReader.ReaderCallback callback) {
		return -15;
	}

	@Override
	public int setTransferType(int transferType) {
		return -15;
	}

	@Override
	public void setAppContext(Context context) {
		mContext = context;
		// The context goes to mCommon too, so both hold the same one.
		mCommon.setContext(context);
	}

	/**
	 * Sends vSend as it is (a whole type A or type B frame) and returns the reply's bytes (CMD SN
	 * DATA, or SW1 SW2 SW3 DATA), or null on failure.
	 */
	@Override
	public byte[] transmit(byte[] vSend) {
		// The bytes go straight to the transport with no header or check added, so vSend must
		// already be a complete frame.
		int ret = mFrame.getTrans().send(vSend);
		if (ret < 0) {
			return null;
		}
		byte[] out = new byte[4096];
		// A first byte of 0x55 is read back as a type A frame; anything else is read as type B.
		ret = (vSend[0] == (byte) 0x55) ? mFrame.typeARecvFrame(out) : mFrame.typeBRecvFrame(out);
		if (ret < 0) {
			return null;
		}
		// a type A count includes the length byte, which is not copied
		return Arrays.copyOf(out, vSend[0] == (byte) 0x55 ? ret - 1 : ret);
	}

	@Override
	public int RTN_TypeBTestNetSpeed(byte[] cmdbuf) {
		return typeB(0xAB, 0xCD, 0x90, cmdbuf);
	}
}
