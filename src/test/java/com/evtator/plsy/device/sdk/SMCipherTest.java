/*
 * Tests SMCipher's SM3 hash and its SM4 ECB mode with padding against fixed vectors and round
 * trips. They also check that three ways of setting the key give one key, and they cover the null
 * or exception results for bad input. JUnit builds a new test object for each method, so the key
 * set in one test never carries over.
 */
package com.evtator.plsy.device.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.evtator.plsy.device.sdk.SMCipher.SM4Mode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SMCipherTest {
	/**
	 * The key is 32 hex digits, so 16 bytes. The ECB vector test also uses it as the plaintext.
	 */
	private static final String KEY = "0123456789abcdeffedcba9876543210";

	private final SMCipher cipher = new SMCipher();

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		// Each pair of hex digits becomes one byte, and a bad digit throws NumberFormatException.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void sm3OfAbcIsThePublishedVector() {
		assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
				cipher.SM3("abc".getBytes(StandardCharsets.US_ASCII)));
		assertArrayEquals(hex("1ab21d8355cfa17f8e61194831e81a8f22bec8c728fefb747ed035eb5082aa2b"),
				cipher.SM3(new byte[0]));
		// A null input gives null, not an exception.
		assertNull(cipher.SM3(null));
	}

	@Test
	public void sm4EcbEncryptsThePublishedVectorAndPads() throws Exception {
		cipher.setSm4KeyHexString(KEY);
		byte[] out = cipher.SM4Ecb(hex(KEY), SM4Mode.ENCRYPT);
		// A whole block of plaintext gets a whole block of padding (16 x 0x10) after it.
		assertEquals(32, out.length);
		// Only the first block is compared, because the second block is the padding.
		assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), Arrays.copyOf(out, 16));
		assertArrayEquals(hex(KEY), cipher.SM4Ecb(out, SM4Mode.DECRYPT));
	}

	@Test
	public void roundTripsAnyLengthWithPadding() throws Exception {
		cipher.setSm4Key(hex(KEY));
		for (int n : new int[]{1, 15, 16, 17, 40}) {
			byte[] plain = new byte[n];
			for (int i = 0; i < n; i++) plain[i] = (byte) (i * 7);
			byte[] enc = cipher.SM4Ecb(plain, SM4Mode.ENCRYPT);
			// The output is rounded up to the next whole block, with at least one pad byte: n = 1
			// or 15 gives 16, n = 16 or 17 gives 32, and n = 40 gives 48.
			assertEquals((n / 16 + 1) * 16, enc.length);
			assertArrayEquals(plain, cipher.SM4Ecb(enc, SM4Mode.DECRYPT));
		}
		// Only buf[offset, offset + len) is handled.
		byte[] buf = "xxhello world".getBytes(StandardCharsets.US_ASCII);
		// An offset of 2 and a length of 5 take "hello" out of "xxhello world".
		byte[] part = cipher.SM4Ecb(buf, 2, 5, SM4Mode.ENCRYPT);
		assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), cipher.SM4Ecb(part, SM4Mode.DECRYPT));
	}

	@Test
	public void keysFromBytesTextAndHexAreTheSame() throws Exception {
		byte[] plain = "card data".getBytes(StandardCharsets.UTF_8);
		// The text overload uses the 16 characters themselves as the key bytes. The byte and hex
		// forms that follow must give the same ciphertext.
		cipher.setSm4Key("0123456789ABCDEF");
		byte[] byText = cipher.SM4Ecb(plain, SM4Mode.ENCRYPT);
		String hexText = cipher.SM4EcbEncrypt2HexString("card data", StandardCharsets.UTF_8);
		cipher.setSm4Key("0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(byText, cipher.SM4Ecb(plain, SM4Mode.ENCRYPT));
		cipher.setSm4KeyHexString("30313233343536373839414243444546");
		assertArrayEquals(byText, cipher.SM4Ecb(plain, SM4Mode.ENCRYPT));
		assertArrayEquals(byText, hex(hexText));
		// The hex output is uppercase.
		assertEquals(hexText.toUpperCase(), hexText);
		// A bad hex string leaves the key as it was.
		cipher.setSm4KeyHexString("zz");
		assertArrayEquals(byText, cipher.SM4Ecb(plain, SM4Mode.ENCRYPT));
	}

	@Test
	public void badInputGivesNullOrThrows() throws Exception {
		byte[] data = new byte[16];
		assertNull(cipher.SM4Ecb(data, SM4Mode.ENCRYPT)); // no key yet
		cipher.setSm4Key(hex(KEY));
		// Empty data, a zero length at the end, a range past the end (8 + 9 = 17 > 16) and a
		// negative offset all give null rather than throwing.
		assertNull(cipher.SM4Ecb(new byte[0], SM4Mode.ENCRYPT));
		assertNull(cipher.SM4Ecb(data, 16, 0, SM4Mode.ENCRYPT));
		assertNull(cipher.SM4Ecb(data, 8, 9, SM4Mode.ENCRYPT));
		assertNull(cipher.SM4Ecb(data, -1, 4, SM4Mode.ENCRYPT));
		// Ciphertext that is not whole blocks, or a key that is not 16 bytes: the native refuses (-1).
		assertEquals("SM4 jni err(-1)",
				assertThrows(Exception.class, () -> cipher.SM4Ecb(new byte[5], SM4Mode.DECRYPT)).getMessage());
		// A key of 5 bytes is kept by setSm4Key, but encryption then fails with the same error as
		// unaligned ciphertext.
		cipher.setSm4Key("short");
		assertEquals("SM4 jni err(-1)",
				assertThrows(Exception.class, () -> cipher.SM4Ecb(data, SM4Mode.ENCRYPT)).getMessage());
		// Decrypting with the wrong key leaves no valid padding.
		cipher.setSm4Key(hex(KEY));
		byte[] enc = cipher.SM4Ecb(data, SM4Mode.ENCRYPT);
		cipher.setSm4KeyHexString("00112233445566778899aabbccddeeff");
		assertThrows(IllegalArgumentException.class, () -> cipher.SM4Ecb(enc, SM4Mode.DECRYPT));
	}
}
