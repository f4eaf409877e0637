/*
 * Parses and builds framed packets for a serial link in two formats. The first is an escaped
 * format delimited by 0xC0 flag bytes, carrying a 4-byte little-endian length, a command byte,
 * data and an XOR checksum. The second is a pair of A/B frame formats that start with a fixed
 * header and carry a 1- or 2-byte length. Bytes arrive one at a time through
 * serial_data_recved_14t, serial_data_recved or serial_data_recved_from_mcu, each a state machine
 * that keeps partial fields in instance fields and hands a checked frame to the callback set by
 * setCallback. The receivers share mrecvSt, so a 14t state falls into the default branch of the
 * A/B receivers and vice versa, and that byte is ignored. The static pack_ methods build outgoing
 * frames in the matching layouts.
 */
package com.evtator.plsy.device.serialcomm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SerialComm {
	private String TAG = "SerialComm";

	/**
	 * Stays null until setCallback is called; every receiver checks for null before delivering, so
	 * frames parsed without a callback are discarded.
	 */
	private SerialCommInterface mCallback = null;

	// 接收数据的状态
	private CmdRecvState mrecvSt = CmdRecvState.st_idle;
	/**
	 * State the machine was in before the current one; the 14t receiver uses it to restore the
	 * state after an escape pair and to tell a raw control byte from one produced by unescaping.
	 */
	private CmdRecvState mrecvSt_last = CmdRecvState.st_idle;

	// 整包中的参数
	// 数据头
	private byte[] header = new byte[5];
	/**
	 * Position within header; the array holds 5 bytes so it fits the longer B header, while A
	 * frames use only the first 2.
	 */
	private byte header_index = 0;

	// 包数据部分的长度
	private byte[] len = new byte[2];
	private byte len_index = 0;
	/**
	 * For A and B command frames this counts command, second byte, data and checksum, so the data
	 * length is pkg_len - 3.
	 */
	private short pkg_len = 0;

	// 命令码
	private byte cmd;
	// A命令中PCB（protocol control byte）的帧号
	private byte frame_sn_a;
	// 命令参数
	private byte param_b;

	// 数据部分
	private byte[] data = new byte[2400];
	/**
	 * One buffer is reused for every A/B frame, and the callback receives this same array, so its
	 * contents are overwritten by the next frame.
	 */
	private short data_index = 0;

	// 校验和
	private byte chk_sum = 0;

	/** HZIC B命令码：常用命令定义 **/
	// 查询SAM模块级信息
	public static final byte[] CMD_GET_VER = {(byte) 0xff,(byte) 0x97,0x10,0x10,0x00};
	//关闭读卡模块电源
	public static final byte[] CMD_CLOSE_FIELD = {(byte) 0xff,(byte) 0x97,0x10,0x12,0x00};

	/** 以下参数请查阅HZIC 二代证接口协议中的相关部分 **/
	// 命令成功执行
	public static final byte ACK_SUCCESS = (byte)0x90;
	public static final byte ACK_SUCCESS_EX = (byte)0x91;
	// 命令错误
	public static final byte ACK_UNKNOWN_ERR = 0x24;

	/** HZIC 接口协议中数据帧的帧头定义 **/
	// 采用HZIC 定义的B命令
	private static final byte[] CMD_HEADER_B = { (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0x96, (byte) 0x69 };
	// A命令的帧头
	private static final byte[] CMD_HEADER_A = { (byte) 0x55, (byte) 0xaa };

	/** 数据帧中包长度部分的定义 **/
	// A命令中，包长度部分的长度
	private static final int MAX_LENGTH_LEN_A = 1;
	// HZIC 定义的B命令中，包长度部分的长度
	private static final int MAX_LENGTH_LEN_B = 2;

	/** A命令中PCB(protocol control byte ) 的帧号部分定义 **/
	// 这里采用全1 方式
	private static final byte DEF_FRAME_SN_A = (byte) 0xFF;

	/** HZIC 接口协议中HZIC 返回参数的定义 **/
	// 身份证模块成功找到卡并读到卡号
	public static final byte CARD_S50 = 0x08;// ISO 14443_A 四字节序列号的Mifarel 卡
	public static final byte NOT_FOUND_A = 0x01;// 在天线范围内没有找到A 型卡
	public static final byte LENGTH_SN_A = 0x04;// A 卡卡号为4 个字节
	// 身份证模块读A 卡失败
	public static final byte READ_SN_A_FAIL = 0x01;
	// 读取设备校验码失败
	public static final byte READ_MCU_VER_FAIL = 0x01;
	// 6 字节,硬件有效校验信息
	public static final byte LENGTH_MCU_VER = 0x06;
	// 16 字节,SAM 模块ID
	public static final byte LENGTH_SAM_ID = 0x10;
	// 找到身份证成功
	public static final byte FIND_ID_CARD_SUCCESS = (byte) 0x9F;
	// 卡号为4 字节
	public static final byte LENGTH_ID_CARDNO = 0x04;
	// 8 字节,二代证模块序列号
	public static final byte LENGTH_ID_SERIAL_NO = 0x08;
	// 1284 字节,证件全部信息的长度(带照片信息）
	public static final int LENGTH_BASE_MSG = 1284;
	// 70 字节,追加住址信息的长度
	public static final int LENGTH_MORE_ADDR = 70;
	// 28 字节,证卡管理号
	public static final int LENGTH_ID_CARD_MNG_NO = 28;
	// 控制蜂鸣器和LED 失败
	public static final byte CTRL_BEEP_LED_FAIL = 0x00;
	// 非法接触式卡类型
	public static final byte TYPEA_FAIL = 0x01;
	// 读取身份证基本信息失败
	public static final byte READ_B_FAIL = 0x41;
	// 在天线区未找到身份证
	public static final byte FIND_B_FAIL = (byte) 0x80;
	// 选卡失败
	public static final byte SELECT_B_FAIL = (byte) 0x81;
	// 设置安全模块通讯波特率失败
	public static final byte PSAM_FAIL = 0x00;

	/** 数据帧中特殊的转义字符 **/
	private static final byte FLAG_CHAR_14T = (byte) 0xC0;
	/**
	 * In the 14t format a 0xC0 inside a frame is sent as DB DC and a 0xDB as DB DD, so a raw 0xC0
	 * only ever marks a frame boundary.
	 */
	private static final byte ESC_CHAR_14T = (byte) 0xDB;
	private static final byte ESC_FLAG_14T = (byte) 0xDC;
	private static final byte ESC_ESC_14T = (byte) 0xDD;

	/** HZ 老接口传送数据帧中定义 **/
	// 数据帧的长度部分
	private static final byte[] PACK_LENGTH_14T = new byte[4];
	/**
	 * Counts the length bytes collected so far, from 0 to 4.
	 */
	private int pack_length_14t_index = 0;
	private int pack_length_14t = 0;
	// 命令码
	private byte cmd_14t = 0;
	// 数据部分
	private byte[] data_14t;
	private int data_length_14t_index = 0;
	/**
	 * Set to pack_length_14t - 2, since the length field also counts the command and checksum
	 * bytes.
	 */
	private int data_length_14t = 0;
	// 校验和
	private byte chk_sum_14t = 0;
	// 计算得到的校验和
	private byte pkg_chk_sum_14t = 0;

	/**
	 * Little-endian split: 5 gives {05,00,00,00} and 0x01020304 gives {04,03,02,01}.
	 */
	private static byte[] intToByteArray(final int number) {
		byte[] abyte = new byte[4];
		// "&" 与（AND），对两个整型操作数中对应位执行布尔代数，两个位都为1时输出1，否则0。
		abyte[0] = (byte) (0xff & number);
		// ">>"右移位，若为正数则高位补0，若为负数则高位补1
		abyte[1] = (byte) ((0xff00 & number) >> 8);
		abyte[2] = (byte) ((0xff0000 & number) >> 16);
		abyte[3] = (byte) ((0xff000000 & number) >> 24);
		return abyte;
	}

	/**
	 * Reads the first four bytes as a little-endian int, the inverse of intToByteArray;
	 * {05,00,00,00} gives 5. The array needs at least four bytes or getInt throws
	 * BufferUnderflowException.
	 */
	public static int bytesToInt(byte[] bytes, int length) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}

	/*
	 * B命令格式，数据帧由以下部分组成： 0xAA,0xAA,0xAA,0x96,0x69 ：数据帧的起始字节，标示这是一个接口数据帧； LEN
	 * ：包长度（2 字节） CMD ：命令代码 PARAM ：命令参数 DATA ：数据（可选）
	 * CHK ：校验位，从LEN 到DATA 之间的所有字节的异或操作结果。
	 * A命令格式，数据帧由以下部分组成：
	 * 0x55,0xAA:数据帧的起始字节，标示这是一个接口数据帧； LEN ：包长度（1 字节） CMD ：命令代码 SN
	 * ：PCB 帧号控制 DATA ：数据（可选） CHK ：从帧头到DATA 之间所有字节的异或和
	 */

	/**
	 * serial_data_recved_14t: 逐字节解析HZ 老接口数据帧，收到完整帧后调用回调函数 on_got_frame_14t 参数说明：
	 * data：接收的一个字节
	 */
	public int serial_data_recved_14t(byte data) {
		int ret = 0;
		// Each non-idle state first checks for a raw 0xC0, which aborts the frame, and for a raw
		// 0xDB, which saves the current state in mrecvSt_last and enters st_trans_14t.
		switch (mrecvSt) {
		case st_idle:
			// Only a flag byte leaves idle; the length index and running checksum are reset here
			// for the new frame.
			if (data == FLAG_CHAR_14T) {
				pack_length_14t_index = 0;// 包长标示索引
				pkg_chk_sum_14t = 0;// 包校验和

				setCmdRecvState(CmdRecvState.st_len_14t);
				setLastCmdRecvState(CmdRecvState.st_idle);
			}
			break;
		case st_len_14t:
			// The mrecvSt_last test makes bytes fed back after unescaping count as data. A raw
			// 0xC0 here aborts to idle without opening a new frame, so the next frame needs its
			// own leading flag.
			if (data == FLAG_CHAR_14T
					&& !mrecvSt_last.equals(CmdRecvState.st_trans_14t)) {
				pack_length_14t_index = 0;// 包长标示索引
				pkg_chk_sum_14t = 0;// 包校验和

				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
				break;
			} else if (!mrecvSt_last.equals(CmdRecvState.st_trans_14t)
					&& data == ESC_CHAR_14T) {
				setLastCmdRecvState(mrecvSt);
				setCmdRecvState(CmdRecvState.st_trans_14t);
				break;
			}
			// After an unescaped byte, mrecvSt_last is st_trans_14t; resetting it here lets the
			// next raw 0xC0 or 0xDB be seen as a control byte again.
			if (!mrecvSt_last.equals(CmdRecvState.st_len_14t)) {
				setLastCmdRecvState(mrecvSt);
			}

			if (pack_length_14t_index < PACK_LENGTH_14T.length) {
				PACK_LENGTH_14T[pack_length_14t_index++] = data;
				pkg_chk_sum_14t ^= data;// 统计包校验和
				if (pack_length_14t_index == PACK_LENGTH_14T.length) {
					// With length bytes 05 00 00 00 the value is 5: one command byte, 3 data bytes
					// and a checksum byte.
					pack_length_14t = bytesToInt(PACK_LENGTH_14T,
							PACK_LENGTH_14T.length);
					// A high length byte of 0x80 or more yields a negative value and fails the
					// first test, dropping the frame.
					if (pack_length_14t >= 2 && pack_length_14t - 2 <= this.data.length) {// 包长至少含命令码和校验和，数据不超过帧缓冲
						setCmdRecvState(CmdRecvState.st_cmd_14t);
						setLastCmdRecvState(CmdRecvState.st_cmd_14t);
					} else {
						setCmdRecvState(CmdRecvState.st_idle);
						setLastCmdRecvState(CmdRecvState.st_idle);
						data_14t = null;
					}
				}
			}
			break;
		case st_cmd_14t:
			if (data == FLAG_CHAR_14T
					&& !mrecvSt_last.equals(CmdRecvState.st_trans_14t)) {
				pack_length_14t_index = 0;// 包长标示索引
				pkg_chk_sum_14t = 0;// 包校验和

				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
				break;
			} else if (!mrecvSt_last.equals(CmdRecvState.st_trans_14t)
					&& data == ESC_CHAR_14T) {
				setLastCmdRecvState(mrecvSt);
				setCmdRecvState(CmdRecvState.st_trans_14t);
				break;
			}
			// 读取命令码
			cmd_14t = data;
			pkg_chk_sum_14t ^= data;// 统计包校验和

			data_length_14t_index = 0;// 数据长度索引
			data_length_14t = pack_length_14t - 2;// 包长包含命令码和校验和
			// A length of exactly 2 means no data, so the parser goes straight to the checksum.
			// Otherwise a fresh array is allocated per frame, so an array already handed to the
			// callback is not reused.
			if (data_length_14t > 0) {
				data_14t = new byte[data_length_14t];// 让data释放归于垃圾回收管理
				setCmdRecvState(CmdRecvState.st_data_14t);
				setLastCmdRecvState(CmdRecvState.st_data_14t);
			} else {
				setCmdRecvState(CmdRecvState.st_chk_14t);
				setLastCmdRecvState(CmdRecvState.st_chk_14t);
			}
			break;
		case st_data_14t:
			if (data == FLAG_CHAR_14T
					&& !mrecvSt_last.equals(CmdRecvState.st_trans_14t)) {
				pack_length_14t_index = 0;// 包长标示索引
				pkg_chk_sum_14t = 0;// 包校验和
				data_14t = null;// data释放

				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
				break;
			} else if (!mrecvSt_last.equals(CmdRecvState.st_trans_14t)
					&& data == ESC_CHAR_14T) {
				setLastCmdRecvState(mrecvSt);
				setCmdRecvState(CmdRecvState.st_trans_14t);
				break;
			}
			// Same reset of mrecvSt_last as in the length state, so escapes keep working after an
			// unescaped data byte.
			if (!mrecvSt_last.equals(CmdRecvState.st_data_14t)) {
				setLastCmdRecvState(mrecvSt);
			}
			if (data_length_14t_index < data_length_14t) {
				if (data_14t != null) {
					data_14t[data_length_14t_index++] = data; // 包数据
				}
				pkg_chk_sum_14t ^= data;
				// Once data_length_14t bytes have been stored, the next byte is taken as the
				// checksum.
				if (data_length_14t_index == data_length_14t) {
					setCmdRecvState(CmdRecvState.st_chk_14t);
					setLastCmdRecvState(CmdRecvState.st_chk_14t);
				}
			}
			break;
		case st_chk_14t:
			if (data == FLAG_CHAR_14T
					&& !mrecvSt_last.equals(CmdRecvState.st_trans_14t)) {
				pack_length_14t_index = 0;// 包长标示索引
				pkg_chk_sum_14t = 0;// 包校验和

				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
				break;
			} else if (!mrecvSt_last.equals(CmdRecvState.st_trans_14t)
					&& data == ESC_CHAR_14T) {
				setCmdRecvState(mrecvSt);
				setCmdRecvState(CmdRecvState.st_trans_14t);
				break;
			}
			// 读取校验和
			chk_sum_14t = data;
			setCmdRecvState(CmdRecvState.st_pkg_end_14t);
			setLastCmdRecvState(CmdRecvState.st_pkg_end_14t);
			break;
		case st_pkg_end_14t:
			// Only a flag right after the checksum completes the frame. The XOR of the unescaped
			// length, command and data bytes must equal the received checksum, or the frame is
			// dropped. ret is 1 in both cases; any other byte discards the frame.
			if (data == FLAG_CHAR_14T) {// 包尾
				// 比较进行校验
				if (pkg_chk_sum_14t == chk_sum_14t) {
					// 向上层递交数据
					if (null != mCallback) {
						mCallback.on_got_frame_14t(cmd_14t, data_14t,
								data_length_14t);
					}
				} else {
					// 释放data
					data_14t = null;
				}
				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
				ret = 1;// 收包完毕
			} else { // 丢包，复位状态机，解析结束
				// 释放data
				data_14t = null;
				setCmdRecvState(CmdRecvState.st_idle);
				setLastCmdRecvState(CmdRecvState.st_idle);
			}
			break;
		case st_trans_14t:// 转义
			// DB DC decodes to 0xC0 and DB DD to 0xDB. The saved state is restored, mrecvSt_last
			// is set to st_trans_14t, and the decoded byte is fed back through this method so it
			// is stored as ordinary data; in st_data_14t, DB DC appends 0xC0.
			switch (data) {
			case ESC_FLAG_14T:
				setCmdRecvState(mrecvSt_last);// 退出转义
				setLastCmdRecvState(CmdRecvState.st_trans_14t);
				serial_data_recved_14t(FLAG_CHAR_14T);// 内部调用
				break;
			case ESC_ESC_14T:
				setCmdRecvState(mrecvSt_last);// 退出转义
				setLastCmdRecvState(CmdRecvState.st_trans_14t);
				serial_data_recved_14t(ESC_CHAR_14T);
				break;
			default:
				// 被误接收，要复位到帧头
				if (data == FLAG_CHAR_14T) {
					setCmdRecvState(CmdRecvState.st_idle);
					setLastCmdRecvState(CmdRecvState.st_idle);
					serial_data_recved_14t(data);// 内部调用
				} else {// 丢帧
					setCmdRecvState(CmdRecvState.st_idle);
					setLastCmdRecvState(CmdRecvState.st_idle);
					// 释放data
					data_14t = null;
				}
				break;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * pack_cmd_14t:按HZ 老接口格式打包命令 根据命令码cmd、数据数组data[]和长度data_len,
	 * 生成校验和并转义，返回发送数据
	 * 
	 * @return 返回发送的数组；
	 */
	public static byte[] pack_cmd_14t(byte cmd, byte[] data, int data_len) {
		// Sized as 2 + (6 + data_len) * 2, more than the 4 + 1 + data_len + 1 bytes written into
		// it before escaping.
		byte[] temp_data = new byte[2 + (5 + data_len + 1) * 2];
		int temp_data_index = 0;
		// 包长度转为四字节小端
		byte[] len_bytes = intToByteArray(data_len + 2);
		System.arraycopy(len_bytes, 0, temp_data, temp_data_index,
				len_bytes.length);
		temp_data_index += len_bytes.length;

		// 统计命令
		temp_data[temp_data_index++] = cmd;

		// 统计数据
		if (data != null && data_len > 0) {
			System.arraycopy(data, 0, temp_data, temp_data_index, data_len);
			temp_data_index += data_len;
		}

		// 计算包校验和
		// 此时temp_data[]内保存帧长度四个字节，命令码一个字节，以及数据域
		byte chk_sum = 0;
		// XOR over the length bytes, command and data, the same bytes the receiver accumulates in
		// pkg_chk_sum_14t.
		for (int i = 0; i < temp_data_index; i++) {
			chk_sum = (byte) (chk_sum ^ temp_data[i]);
		}
		temp_data[temp_data_index++] = chk_sum;

		// 转义帧
		byte[] trans_data = new byte[2 + (6 + data_len) * 2];
		int trans_data_index = 0;
		// Command 0x01 with no data: length 02 00 00 00, checksum 02^01 = 03, giving C0 02 00 00
		// 00 01 03 C0.
		trans_data[trans_data_index++] = FLAG_CHAR_14T;// 转义首标志帧头
		for (int i = 0; i < temp_data_index; i++) {
			switch (temp_data[i]) {
			case FLAG_CHAR_14T:
				trans_data[trans_data_index++] = ESC_CHAR_14T;
				trans_data[trans_data_index++] = ESC_FLAG_14T;
				break;
			case ESC_CHAR_14T:
				trans_data[trans_data_index++] = ESC_CHAR_14T;
				trans_data[trans_data_index++] = ESC_ESC_14T;
				break;
			default:
				trans_data[trans_data_index++] = temp_data[i];
				break;
			}
		}
		trans_data[trans_data_index++] = FLAG_CHAR_14T;// 转义尾标志帧尾

		// 输出数据
		byte[] out_data = new byte[trans_data_index];
		System.arraycopy(trans_data, 0, out_data, 0, trans_data_index);
		return out_data;
	}

	public void setCallback(SerialCommInterface callback) {
		mCallback = callback;
	}

	/**
	 * Returns true if both arrays are null or are the same array, and false if only one is null.
	 * Otherwise it compares at most len bytes, limited also by both array lengths, so {1,2} and
	 * {1,2,3} with len 3 return true.
	 */
	public static boolean memcmp(byte[] data1, byte[] data2, int len) {
		if (data1 == null && data2 == null) {
			return true;
		} else {
			if (data1 == null || data2 == null)
				return false;
		}

		if (data1 == data2) {
			return true;
		} else {
			boolean bEquals = true;

			for (int i = 0; (i < data1.length) && (i < data2.length); i++) {
				if (i >= len) {// 比较完毕
					bEquals = true;
					break;
				} else if (data1[i] != data2[i]) {
					bEquals = false;
					break;
				}
			}
			return bEquals;

		}
	}

	private CmdRecvState setCmdRecvState(CmdRecvState recvSt) {
		mrecvSt = recvSt;
		return mrecvSt;
	}

	private CmdRecvState setLastCmdRecvState(CmdRecvState lastRecvSt) {
		mrecvSt_last = lastRecvSt;
		return mrecvSt_last;
	}

	/**
	 * serial_data_recved: 逐字节解析A/B命令数据帧，收到完整帧后调用回调函数 on_got_frame_a/on_got_frame_b 参数说明：
	 * ch:接收的一个字节
	 */
	public int serial_data_recved(byte ch) {
		int ret = 0;
		// Reallocates the shared buffer if it is null before any state writes into it.
		if (data == null) {
			data = new byte[2400];
		}
		switch (mrecvSt) {
		case st_idle:
			// The first byte picks the format: 0x55 starts an A header, 0xAA starts a B header,
			// and any other byte is ignored.
			header_index = 0;
			if (ch == CMD_HEADER_A[header_index]) {
				header[header_index++] = ch;
				setCmdRecvState(CmdRecvState.st_header_a);
			} else if (ch == CMD_HEADER_B[header_index]) {
				header[header_index++] = ch;
				setCmdRecvState(CmdRecvState.st_header_b);
			}
			break;
		case st_header_a:
			if (header_index < CMD_HEADER_A.length) { // check header
				if (ch == CMD_HEADER_A[header_index]) {
					header[header_index++] = ch;
					if (header_index == CMD_HEADER_A.length) {
						len_index = 0;
						setCmdRecvState(CmdRecvState.st_len_a);
					}
				} else {
					header_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_len_a:
			// The A length is one unsigned byte: 0x05 gives pkg_len 5, meaning command, frame
			// number, 2 data bytes and checksum. Values below 3 drop the frame.
			len[len_index++] = ch;
			if (len_index >= MAX_LENGTH_LEN_A) { // the package length is at
													// least 3
				pkg_len = (short) (len[0] & 0xFF);
				if (pkg_len - 3 >= 0) {
					setCmdRecvState(CmdRecvState.st_cmd_a);
				} else {
					header_index = 0;
					len_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_cmd_a:
			cmd = ch;
			setCmdRecvState(CmdRecvState.st_frame_sn_a);
			break;
		case st_frame_sn_a:
			frame_sn_a = ch;
			// pkg_len exactly 3 means no data, so the next byte is the checksum.
			if (pkg_len > 3) {
				data_index = 0;
				setCmdRecvState(CmdRecvState.st_data_a);
			} else {
				setCmdRecvState(CmdRecvState.st_chk_a);
			}
			break;
		case st_data_a:
			data[data_index++] = ch;
			if (data_index >= pkg_len - 3) {
				setCmdRecvState(CmdRecvState.st_chk_a);
			}
			break;
		case st_chk_a:
			chk_sum = ch;
			// The state resets to idle whether or not the checksum matches; the callback gets the
			// shared buffer with pkg_len - 3 as the data length.
			if (check_sum_a()) {
				if (null != mCallback && null != data) {
					mCallback.on_got_frame_a(cmd, frame_sn_a, data, pkg_len - 3);
				}
			}
			pkg_len = 0;
			header_index = 0;
			len_index = 0;
			data_index = 0;
			setCmdRecvState(CmdRecvState.st_idle);
			// ret becomes 1 only here; a completed B frame leaves it 0.
			ret = 1;// 收包完毕
			break;
		case st_header_b:
			if (header_index < CMD_HEADER_B.length) {
				if (ch == CMD_HEADER_B[header_index]) {
					header[header_index++] = ch;
					if (header_index == CMD_HEADER_B.length) {
						len_index = 0;
						setCmdRecvState(CmdRecvState.st_len_b);
					}
				} else {
					header_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_len_b:
			len[len_index++] = ch;
			if (len_index >= MAX_LENGTH_LEN_B) { // the package length is at
													// least 3
				pkg_len = (short) (((short) len[0] << 8) + (len[1] & 0xFF));
				if (pkg_len - 3 >= 0 && pkg_len - 3 <= data.length) {
					setCmdRecvState(CmdRecvState.st_cmd_b);
				} else {
					header_index = 0;
					len_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_cmd_b:
			cmd = ch;
			setCmdRecvState(CmdRecvState.st_param_b);
			break;
		case st_param_b:
			param_b = ch;
			if (pkg_len > 3) { // There is data in the package
				data_index = 0;
				setCmdRecvState(CmdRecvState.st_data_b);
			} else {
				setCmdRecvState(CmdRecvState.st_chk_b);
			}
			break;
		case st_data_b:
			data[data_index++] = ch;
			if (data_index >= pkg_len - 3) {
				setCmdRecvState(CmdRecvState.st_chk_b);
			}
			break;
		case st_chk_b:
			chk_sum = ch;
			// check_sum_b leaves out the header bytes, unlike the A check.
			if (check_sum_b()) {
				if (null != mCallback) {
					mCallback.on_got_frame_b(cmd, param_b, data, pkg_len - 3);
				}
			}
			pkg_len = 0;
			header_index = 0;
			len_index = 0;
			data_index = 0;
			setCmdRecvState(CmdRecvState.st_idle);
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * XORs both header bytes, the length byte, command, frame number and data. Example with header
	 * 55 AA, length 03, command 10, frame number FF and no data: FF^03 = FC, ^10 = EC, ^FF = 13.
	 */
	private boolean check_sum_a() {
		byte new_chk_sum = 0;
		int i = 0;
		for (i = 0; i < CMD_HEADER_A.length; i++) {
			new_chk_sum = (byte) (new_chk_sum ^ header[i]);
		}
		new_chk_sum = (byte) (new_chk_sum ^ len[0]);
		new_chk_sum = (byte) ((int) new_chk_sum ^ (int) cmd);
		new_chk_sum = (byte) ((int) new_chk_sum ^ (int) frame_sn_a);
		for (i = 0; i < (pkg_len - 3); i++) {
			new_chk_sum = (byte) (new_chk_sum ^ data[i]);
		}
		return new_chk_sum == chk_sum;
	}

	/**
	 * XORs from the two length bytes through the data, matching the B layout in the block comment
	 * above.
	 */
	private boolean check_sum_b() {
		byte new_chk_sum = 0;
		int i = 0;
		for (i = 0; i < MAX_LENGTH_LEN_B; i++) {
			new_chk_sum = (byte) (new_chk_sum ^ len[i]);
		}
		new_chk_sum = (byte) ((int) new_chk_sum ^ (int) cmd);
		new_chk_sum = (byte) ((int) new_chk_sum ^ (int) param_b);
		for (i = 0; i < (pkg_len - 3); i++) {
			new_chk_sum = (byte) (new_chk_sum ^ data[i]);
		}
		return new_chk_sum == chk_sum;
	}

	/**
	 * Maps a command and parameter pair to a CmdCodeB; any pair not listed yields unknown.
	 */
	public static CmdCodeB getCmdB(byte cmd, byte param) {
		CmdCodeB codeB = CmdCodeB.unknown;
		if (cmd == 0x11 && param == (byte) 0xFF) {
			codeB = CmdCodeB.get_sam_status;
		} else if (cmd == 0x12 && param == (byte) 0xFF) {
			codeB = CmdCodeB.get_sam_id;
		} else if (cmd == 0x20 && param == 0x01) {
			codeB = CmdCodeB.find_card;
		} else if (cmd == 0x20 && param == 0x02) {
			codeB = CmdCodeB.select_card;
		} else if (cmd == 0x30 && param == 0x01) {
			codeB = CmdCodeB.read_base;
		} else if (cmd == 0x30 && param == 0x03) {
			codeB = CmdCodeB.read_more_addr;
		} else if (cmd == 0x30 && param == 0x05) {
			codeB = CmdCodeB.read_cardno;
		} else if (cmd == 0x30 && param == 0x10) {
			codeB = CmdCodeB.read_base_fp;

		} else if (cmd == 0x10 && param == (byte) 0xFF) {
			codeB = CmdCodeB.reset;
		} else if (cmd == 0x61 && param == (byte) 0xFF) {
			codeB = CmdCodeB.set_maxsize;
		} else if (cmd == 0x60) {// 设置波特率，不区分参数
			codeB = CmdCodeB.set_baudrate;
		}
		return codeB;
	}

	/**
	 * For frames from the MCU there is no separate command or parameter: the two length bytes and
	 * all pkg_len - 1 body bytes are XORed.
	 */
	private boolean check_sum_b_from_mcu() {
		byte new_chk_sum = 0;
		int i = 0;
		for (i = 0; i < MAX_LENGTH_LEN_B; i++) {
			new_chk_sum = (byte) (new_chk_sum ^ len[i]);
		}
		for (i = 0; i < (pkg_len - 1); i++) {
			new_chk_sum = (byte) (new_chk_sum ^ data[i]);
		}
		return new_chk_sum == chk_sum;
	}

	/**
	 * Layout is header 55 AA, length byte, command, frame number, data and checksum; data_len 2
	 * gives an 8-byte frame with length byte 5. The frame number is always DEF_FRAME_SN_A.
	 */
	public static byte[] pack_ack_a(byte cmd, byte[] data, int data_len) {
		int pkg_len = CMD_HEADER_A.length + 1 + 1 + 1 + data_len + 1;
		byte[] out_data = new byte[pkg_len];
		int index = 0;
		System.arraycopy(CMD_HEADER_A, 0, out_data, index, CMD_HEADER_A.length);
		index += CMD_HEADER_A.length;
		byte len = (byte) (data_len + 1 + 1 + 1);
		out_data[index++] = len;
		out_data[index++] = cmd;
		out_data[index++] = DEF_FRAME_SN_A;
		// Data is copied only if present and at least data_len long.
		if (null != data && data.length >= data_len) {
			System.arraycopy(data, 0, out_data, index, data_len);
			index += data_len;
		}
		byte chk_sum = 0;
		int i = 0;
		for (i = 0; i < index; i++) {
			// The checksum includes the header bytes, matching check_sum_a on the receiving side.
			chk_sum = (byte) (chk_sum ^ out_data[i]);
		}
		out_data[index++] = chk_sum;
		return out_data;
	}

	/**
	 * 1.MCU应答B命令： 命令应答信息分为两个部分：“执行结果”(sw，至少3 字节)及“返回数据”。
	 * 其它：根据需要返回硬件中读取的操作结果数据，如返回二代证用户信息
	 */
	public static byte[] pack_ack_b(byte[] sw, byte[] data, int data_len) {
		// sw must hold at least three status bytes or nothing is built.
		if (null == sw || sw.length < 3) {
			return null;
		}

		int pkg_len = CMD_HEADER_B.length + 2 + sw.length + data_len + 1;
		byte[] out_data = new byte[pkg_len];
		int index = 0;
		System.arraycopy(CMD_HEADER_B, 0, out_data, index, CMD_HEADER_B.length);
		index += CMD_HEADER_B.length;
		// With a 3-byte sw the length counts sw, data and checksum: data_len 2 gives 6, sent as 00
		// 06, in a 13-byte frame.
		short len = (short) (data_len + 4);
		out_data[index++] = (byte) (len >> 8);// high_len;
		out_data[index++] = (byte) (len & 0xFF);// low_len;
		System.arraycopy(sw, 0, out_data, index, sw.length);
		index += sw.length;
		if ((null != data) && (data.length >= data_len)) {
			System.arraycopy(data, 0, out_data, index, data_len);
			index += data_len;
		}
		byte chk_sum = 0;
		int i = 0;
		// 异或除包头外的所有字节
		for (i = CMD_HEADER_B.length; i < index; i++) {
			chk_sum = (byte) (chk_sum ^ out_data[i]);
		}
		out_data[index++] = chk_sum;
		return out_data;
	}

	/**
	 * Parses A frames exactly as serial_data_recved does; B frames differ in that everything after
	 * the length, status bytes included, is read as one body of pkg_len - 1 bytes.
	 */
	public int serial_data_recved_from_mcu(byte ch) {
		if (null == data) {
			data = new byte[2400];
		}
		int ret = 0;
		switch (mrecvSt) {
		case st_idle:
			header_index = 0;
			if (ch == CMD_HEADER_A[header_index]) {
				header[header_index++] = ch;
				setCmdRecvState(CmdRecvState.st_header_a);
			} else if (ch == CMD_HEADER_B[header_index]) {
				header[header_index++] = ch;
				setCmdRecvState(CmdRecvState.st_header_b);
			}
			break;
		case st_header_a:
			if (header_index < CMD_HEADER_A.length) { // check header
				if (ch == CMD_HEADER_A[header_index]) {
					header[header_index++] = ch;
					if (header_index == CMD_HEADER_A.length) {
						len_index = 0;
						setCmdRecvState(CmdRecvState.st_len_a);
					}
				} else {
					header_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_len_a:
			len[len_index++] = ch;
			if (len_index >= MAX_LENGTH_LEN_A) { // the package length is at
													// least 3
				pkg_len = (short) (len[0] & 0xFF);
				if (pkg_len - 3 >= 0) {
					setCmdRecvState(CmdRecvState.st_cmd_a);
				} else {
					header_index = 0;
					len_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_cmd_a:
			cmd = ch;
			setCmdRecvState(CmdRecvState.st_frame_sn_a);
			break;
		case st_frame_sn_a:
			frame_sn_a = ch;
			if (pkg_len > 3) {
				data_index = 0;
				setCmdRecvState(CmdRecvState.st_data_a);
			} else {
				setCmdRecvState(CmdRecvState.st_chk_a);
			}
			break;
		case st_data_a:
			data[data_index++] = ch;
			if (data_index >= pkg_len - 3) {
				setCmdRecvState(CmdRecvState.st_chk_a);
			}
			break;
		case st_chk_a:
			chk_sum = ch;
			if (check_sum_a()) {
				if (null != mCallback && null != data) {
					mCallback.on_got_frame_a(cmd, frame_sn_a, data, pkg_len - 3);
				}
			}
			pkg_len = 0;
			header_index = 0;
			len_index = 0;
			data_index = 0;
			setCmdRecvState(CmdRecvState.st_idle);
			ret = 1;// 收包完毕
			break;

		case st_header_b:
			if (header_index < CMD_HEADER_B.length) { // check header
				if (ch == CMD_HEADER_B[header_index]) {
					header[header_index++] = ch;
					if (header_index == CMD_HEADER_B.length) {
						len_index = 0;
						setCmdRecvState(CmdRecvState.st_len_b);
					}
				} else {
					header_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_len_b:
			len[len_index++] = ch;
			if (len_index >= MAX_LENGTH_LEN_B) { // the package length is at
													// least 4
				pkg_len = (short) (((short) len[0] << 8) + (len[1] & 0xFF));
				// At least 4 means three status bytes plus the checksum; length 00 06 gives a
				// 5-byte body that must fit the 2400-byte buffer.
				if (pkg_len - 4 >= 0 && pkg_len - 1 <= data.length) {
					data_index = 0;
					setCmdRecvState(CmdRecvState.st_data_b);
				} else {
					header_index = 0;
					len_index = 0;
					setCmdRecvState(CmdRecvState.st_idle);
				}
			}
			break;
		case st_data_b:
			data[data_index++] = ch;
			if (data_index >= pkg_len - 1) {
				setCmdRecvState(CmdRecvState.st_chk_b);
			}
			break;
		case st_chk_b:
			chk_sum = ch;
			if (check_sum_b_from_mcu()) {
				if (null != mCallback) {
					// The callback gets the whole body and its length, and ret stays 0 for this
					// frame type.
					mCallback.on_got_frame_b_from_mcu(data, pkg_len - 1);
				}
			}
			pkg_len = 0;
			header_index = 0;
			len_index = 0;
			data_index = 0;
			setCmdRecvState(CmdRecvState.st_idle);
			break;
		default:
			break;
		}

		return ret;
	}

}
