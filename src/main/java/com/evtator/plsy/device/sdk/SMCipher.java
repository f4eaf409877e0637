/*
 * Provides SM3 hashing and SM4 ECB encryption and decryption through native routines, with one SM4
 * key held per instance. The key must be set through a setSm4Key method before any SM4 call; until
 * then the SM4 methods return null. Every SM4 path goes through SM4EcbEncryptOrDecrypt. That
 * method checks the bounds, takes the requested slice, pads it when encrypting, calls the native
 * ECB routine with the mode's code, and strips the padding when decrypting. A nonzero native
 * result is thrown as an Exception that carries the code.
 */
package com.evtator.plsy.device.sdk;

import java.nio.charset.Charset;
import java.util.Arrays;

public class SMCipher {

	static {
		System.loadLibrary("SMCipher-jni");
	}

	private byte[] mSm4Key = null;
	
	// c++类型调用声明
	protected static native void SM3(byte[] text, int iTxtLen, byte[] digest);
	protected static native int SM4ECB(int opmode, int msg_len, byte[] key, byte[] msg_in, byte[] msg_out);
	protected static native int SM4CBC(int opmode, int msg_len, byte[] key, byte[] iv, byte[] msg_in, byte[] msg_out);

	public enum SM4Mode {
		/**
		 * Each value is passed to the native routine as its opmode: 0 decrypts and 1 encrypts.
		 */
		DECRYPT(0), ENCRYPT(1);

		private int value;

		private SM4Mode(int v) {
			value = v;
		}
	};
	
	/**
	 * 计算输入字节数组的SM3散列值
	 * 
	 * @param  text  待散列的字节数组
	 * 
	 * @return 	返回的32字节（长度为256bit）的SM3散列值
	 */
	public byte[] SM3(byte[] text) {
		if (null == text)
			return null;

		// An SM3 digest is 256 bits, so the native routine fills exactly 32 bytes.
		byte[] outDigest = new byte[32];
		SM3(text, text.length, outDigest);

		return outDigest;
	}
	
	/**
	 * 设置SM4使用的密钥
	 * 
	 * @param  key 设置的密钥字节数组，该数组长度为16字节
	 */
	public void setSm4Key(byte[] key) {
		mSm4Key = key;
	}

	/**
	 * 设置SM4使用的密钥
	 * 
	 * @param  text 设置的密钥字符串，使用默认字符编码转换成字节，该数组的长度为16字节
	 */
	public void setSm4Key(String text) {
		// getBytes() uses the platform default charset, so the key's byte length depends on the
		// characters and that charset.
		mSm4Key = text.getBytes();
	}

	/**
	 * 设置SM4使用的密钥
	 * 
	 * @param  HexString 设置的密钥的HEX字符串，即字符串中每两个字符代表一个字节
	 */
	public void setSm4KeyHexString(String HexString) {
		// An odd-length string drops its last character, so "0A1" yields the single byte 0x0A. A
		// non-hex pair makes parseInt throw; the error is printed and the previous key stays in
		// place.
		int keyLen = HexString.length() / 2;
		byte[] key = new byte[keyLen];

		try {
			for (int i = 0; i < keyLen; i++) {
				String buf = HexString.substring(2 * i, 2 * i + 2);
				key[i] = (byte) Integer.parseInt(buf, 16);
			}

			mSm4Key = key;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用SM4的ECB加解密模式对输入字节数组进行加密或解密
	 * 
	 * @param  content 输入待处理的字节数组
	 * 
	 * @param  mode 处理的模式，可选值为SM4Mode.ENCRYPT（加密）和SM4Mode.DECRYPT（解密）
	 * 
	 * @return 加解密处理后的字节数组；没有调用setSm4Key()方法设置密钥，或content长度为0时返回null
	 * 
	 * @throws Exception SM4的JNI接口失败时抛出，异常信息为"SM4 jni err(错误码)"，
	 * 					 这个字符串中最后括号内的数字是JNI接口的具体错误码。
	 */
	public byte[] SM4Ecb(byte[] content, SM4Mode mode)
			throws Exception {

		// Processes the whole array. An empty array gets null back from the helper.
		return SM4EcbEncryptOrDecrypt(content, 0, content.length, mode);
	}

	/**
	 * 使用SM4的ECB加解密模式对输入字节数组的一部分进行加密或解密
	 * 
	 * @param  buf  		 			输入待处理的字节数组
	 * 
	 * @param  offset 		 			从输入字节数组的某个偏移量开始处理
	 * 
	 * @param  len 			 			处理的字节数组长度
	 * 
	 * @param  mode 					处理的模式，可选值为SM4Mode.ENCRYPT（加密）和SM4Mode.DECRYPT（解密）
	 * 
	 * @return 加解密处理后的字节数组；以下情况返回null：
	 * 					 1.调用该ECB方法接口前，没有调用setSm4Key()方法设置密钥；
	 * 					 2.参数buf为null或者长度为0，或参数offset的值大于等于buf的长度，或参数offset+len的值大于buf的长度。
	 * 
	 * @throws Exception SM4的JNI接口失败时抛出，异常信息为"SM4 jni err(错误码)"，
	 * 					 这个字符串中最后括号内的数字是JNI接口的具体错误码。
	 */
	public byte[] SM4Ecb(byte[] buf, int offset, int len, SM4Mode mode)
			throws Exception {

		return SM4EcbEncryptOrDecrypt(buf, offset, len, mode);
	}
	
	/**
	 * 先将输入的字符串用指定字符编码转换成字节数组，之后再对该字节数组进行ECB加密模式的加密处理，最后将加密后的字节数组转换成16进制字符串后返回
	 * 
	 * @param  text 			      输入待处理的字符串
	 * 
	 * @param  charset 		 	  text的字符编码

	 * @return 加密成功后的16进制字符串
	 * 
	 * @throws Exception SM4的JNI接口失败时抛出
	 */
	public String SM4EcbEncrypt2HexString(String text, Charset charset)
			throws Exception {
		// Takes the text's bytes in the given charset, encrypts them and hex-encodes the result. A
		// null result, from a missing key or empty text, comes back as null.
		return toHexString(SM4Ecb(text.getBytes(charset), SM4Mode.ENCRYPT));
	}
	
	private String toHexString(byte[] ba) {
		if (null == ba) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		// %02X on a byte prints two uppercase hex digits and shows negative bytes unsigned, so -1
		// becomes "FF".
		for (byte b : ba)
			sb.append(String.format("%02X", b));

		return sb.toString();
	}

	private byte[] SM4EcbEncryptOrDecrypt(byte[] buf, int offset, int len,
			SM4Mode opmode) throws Exception {

		// Returns null for a missing key, a null or empty buffer, or a slice that falls outside
		// the buffer. Example with a 10-byte buffer: offset 4 with len 6 passes, offset 4 with len
		// 7 returns null, and offset 10 returns null even with len 0.
		if (null == mSm4Key || null == buf || 0 == buf.length
				|| offset >= buf.length || offset > buf.length
				|| offset + len > buf.length
				|| offset < 0 || len < 0)
			return null;

		// 只处理offset开始的len个字节
		byte[] part = (offset == 0 && len == buf.length) ? buf
				: Arrays.copyOfRange(buf, offset, offset + len);
		// The slice is the caller's own array when it covers the whole buffer, otherwise a copy.
		// Padding changes the input only when encrypting.
		byte[] bytes = padding(part, opmode);
		// ECB output is the same length as its input, so the output buffer matches the padded
		// input.
		byte[] outBuf = new byte[bytes.length];

		int ret = SM4ECB(opmode.value, bytes.length, mSm4Key,
				bytes, outBuf);
		if (0 != ret)
			throw new Exception("SM4 jni err(" + ret + ")");

		return clearPadding(outBuf, opmode);
	}

	private byte[] padding(byte[] input, SM4Mode opmode) {

		if (opmode == SM4Mode.ENCRYPT) {
			// Always appends 1 to 16 bytes, each equal to the count. Example: 20 bytes gives p =
			// 12 and a 32-byte block ending in twelve 0x0C bytes. Exactly 16 bytes gains a full
			// extra block of sixteen 0x10 bytes.
			int p = 16 - input.length % 16;
			byte[] ret = new byte[input.length + p];
			System.arraycopy(input, 0, ret, 0, input.length);
			for (int i = 0; i < p; i++) {
				ret[input.length + i] = (byte) p;
			}
			return ret;
		} else {
			return input;
		}
	}

	private byte[] clearPadding(byte[] input, SM4Mode opmode) {

		if (opmode == SM4Mode.DECRYPT) {
			if (input.length == 0) {
				return input;
			}
			// The last byte holds the pad count. Being a signed byte, values of 0x80 and above
			// read as negative and are rejected. Only this byte is checked. Example: a 32-byte
			// result ending in 0x0C returns its first 20 bytes. A bad count throws
			// IllegalArgumentException, not the native-error Exception.
			int p = input[input.length - 1];
			if (p < 1 || p > 16 || p > input.length) {
				throw new IllegalArgumentException("invalid SM4 padding");
			}
			byte[] ret = new byte[input.length - p];
			System.arraycopy(input, 0, ret, 0, ret.length);
			return ret;
		} else {
			return input;
		}
	}

}
