// Stand-in for an STM32 in its DfuSe boot loader (USB product "STM32 DFU"): answers the DFU class
// requests over control transfers (DNLOAD, GETSTATUS, CLRSTATUS, GETSTATE, ABORT). DNLOAD block 0
// carries the DfuSe commands SET_ADDRESS (21 addr) and ERASE_PAGE (41 addr), blocks >= 2 carry data
// written at the address pointer, and an empty DNLOAD asks it to leave (run from the address
// pointer). A request runs on the next GETSTATUS (dfuDNBUSY, then dfuDNLOAD-IDLE). Flash is 16 KB
// read-only then 112 KB of 1 KB pages (FLASH_LAYOUT); a byte can be written once after its page is
// erased; flashed bytes are kept. A run can make it faulty: stuck busy on a block, short replies.
package com.evtator.plsy.sim;

import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.TreeMap;

public class DfuPeer implements UsbPeer {
	/** The interface name of the flash, as DFUDevice reads it. */
	public static final String FLASH_LAYOUT = "@Internal Flash  /0x08000000/16*001Ka,112*001Kg";
	private static final long WRITABLE_START = 0x08004000L, FLASH_END = 0x08020000L;
	private static final int PAGE = 1024;
	private static final int DNLOAD = 1, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;
	private static final int IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, MANIFEST_SYNC = 6, MANIFEST = 7,
			ERROR = 10;
	private static final int OK = 0, ERR_TARGET = 1, ERR_PROG = 6, ERR_ADDRESS = 8;

	private final TreeMap<Long, Byte> flash = new TreeMap<>();
	private int state = IDLE;
	private int status = OK;
	private long pointer;
	private byte[] request;
	private int block;
	/** The address the device runs from once told to leave DFU mode; -1 before. */
	public long leftTo = -1;
	/** A DNLOAD with this block number never ends: dfuDNBUSY with a zero poll timeout from then on. */
	public int stuckBlock = -1;
	/** Bytes in each GETSTATUS reply; fewer than 6 is a short reply. */
	public int statusLength = 6;

	/** length bytes of flash from address; 0xFF where nothing is programmed. */
	public synchronized byte[] read(long address, int length) {
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			out[i] = flash.getOrDefault(address + i, (byte) 0xFF);
		}
		return out;
	}

	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		return -1; // DFU uses the control pipe only
	}

	@Override
	public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int offset, int length, int timeout) {
		if (requestType == 0x21 && request == DNLOAD && (state == IDLE || state == DNLOAD_IDLE)) {
			this.request = buffer == null ? new byte[0] : Arrays.copyOfRange(buffer, offset, offset + length);
			block = value;
			state = length == 0 ? MANIFEST_SYNC : DNLOAD_SYNC;
			return length;
		}
		if (requestType == 0x21 && (request == CLRSTATUS || request == ABORT) && length == 0) {
			status = OK;
			state = IDLE;
			return 0;
		}
		if (requestType == 0xA1 && request == GETSTATUS && length >= 6) {
			if (state == DNLOAD_SYNC) {
				status = run();
				state = status == OK ? DNBUSY : ERROR;
			} else if (state == DNBUSY && block != stuckBlock) {
				state = DNLOAD_IDLE;
			} else if (state == MANIFEST_SYNC) {
				state = MANIFEST;
				leftTo = pointer;
			}
			// bStatus, bwPollTimeout 1 ms (3 bytes LE; 0 while stuck), bState, iString
			byte[] reply = {(byte) status, (byte) (state == DNBUSY && block == stuckBlock ? 0 : 1), 0, 0, (byte) state, 0};
			System.arraycopy(reply, 0, buffer, offset, statusLength);
			return statusLength;
		}
		if (requestType == 0xA1 && request == GETSTATE && length >= 1) {
			buffer[offset] = (byte) state;
			return 1;
		}
		return -1; // stall
	}

	/** Runs the pending DNLOAD; returns the DFU status. */
	private int run() {
		if (block >= 2) {
			long at = pointer + (long) (block - 2) * request.length;
			for (int i = 0; i < request.length; i++) {
				if (at + i < WRITABLE_START || at + i >= FLASH_END) {
					return ERR_ADDRESS;
				}
				if (flash.containsKey(at + i)) {
					return ERR_PROG; // not erased
				}
			}
			for (int i = 0; i < request.length; i++) {
				flash.put(at + i, request[i]);
			}
			return OK;
		}
		if (block != 0 || request.length != 5) {
			return ERR_TARGET;
		}
		long address = (request[1] & 0xFFL) | (request[2] & 0xFFL) << 8 | (request[3] & 0xFFL) << 16
				| (request[4] & 0xFFL) << 24;
		if (request[0] == 0x21) {
			pointer = address;
			return OK;
		}
		if (request[0] == 0x41 && address >= WRITABLE_START && address < FLASH_END) {
			long page = address & ~(PAGE - 1L);
			flash.subMap(page, page + PAGE).clear();
			return OK;
		}
		return request[0] == 0x41 ? ERR_ADDRESS : ERR_TARGET;
	}
}
