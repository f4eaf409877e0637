package com.evtator.plsy.reader.sdk.usb.dfu;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A firmware image held in memory. It may end with the 16-byte DFU 1.1 suffix (bcdDevice,
 * idProduct, idVendor, bcdDFU, "UFD", bLength, dwCRC, all little-endian) and may start with the
 * 8-byte TI LM DFU prefix (01 00, address / 1024 (2), payload length (4)). The body in between,
 * firmware[size.prefix .. size.total - size.suffix), is what DFUDevice flashes.
 */
public class DFUFile {
	public enum suffix_req { NO_SUFFIX, NEEDS_SUFFIX, MAYBE_SUFFIX }

	public enum prefix_req { NO_PREFIX, NEEDS_PREFIX, MAYBE_PREFIX }

	public static final int DFU_SUFFIX_LENGTH = 16;
	public static final int LMDFU_PREFIX_LENGTH = 8;

	public static class Size {
		public int total;
		public int prefix;
		public int suffix;
	}

	public final Size size = new Size();
	public byte[] firmware;

	/**
	 * Returns 0 on success; -1 for no data or a suffix that is missing or not wanted, -2 for a bad
	 * suffix length, -3 for a CRC mismatch, -4 for a prefix that is missing or not wanted.
	 */
	public int dfu_load_data(byte[] buf, int len, suffix_req suffixReq, prefix_req prefixReq) {
		if (buf == null || len < 0 || len > buf.length) {
			return -1;
		}
		firmware = Arrays.copyOf(buf, len);
		size.total = len;
		size.prefix = 0;
		size.suffix = 0;

		int s = len - DFU_SUFFIX_LENGTH;
		boolean hasSuffix = s >= 0 && firmware[s + 8] == 'U' && firmware[s + 9] == 'F' && firmware[s + 10] == 'D';
		if (!hasSuffix) {
			if (suffixReq == suffix_req.NEEDS_SUFFIX) {
				DFULog.dfu_err_log("Valid DFU suffix needed");
				return -1;
			}
		} else {
			if (suffixReq == suffix_req.NO_SUFFIX) {
				DFULog.dfu_err_log("DFU suffix present but not wanted");
				return -1;
			}
			int bLength = firmware[s + 11] & 0xFF;
			if (bLength < DFU_SUFFIX_LENGTH || bLength > len) {
				DFULog.dfu_err_log("Unsupported DFU suffix length " + bLength);
				return -2;
			}
			CRC32 crc32 = new CRC32();
			crc32.update(firmware, 0, len - 4);
			// The DFU CRC is CRC-32 without the final inversion that java.util.zip applies.
			long crc = ~crc32.getValue() & 0xFFFFFFFFL;
			long dwCRC = le32(firmware, len - 4);
			if (crc != dwCRC) {
				DFULog.dfu_err_log(String.format("DFU suffix CRC does not match: %08X != %08X", crc, dwCRC));
				return -3;
			}
			size.suffix = bLength;
		}

		int body = len - size.suffix;
		boolean hasPrefix = body >= LMDFU_PREFIX_LENGTH && firmware[0] == 0x01 && firmware[1] == 0x00
				&& le32(firmware, 4) == body - LMDFU_PREFIX_LENGTH;
		if ((hasPrefix && prefixReq == prefix_req.NO_PREFIX)
				|| (!hasPrefix && prefixReq == prefix_req.NEEDS_PREFIX)) {
			DFULog.dfu_err_log("DFU prefix " + (hasPrefix ? "not wanted" : "needed"));
			return -4;
		}
		if (hasPrefix) {
			size.prefix = LMDFU_PREFIX_LENGTH;
		}
		return 0;
	}

	private static long le32(byte[] b, int off) {
		return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
	}
}
