/*
 * Writes a DfuSe-format firmware file into a USB DFU device's flash over an Android
 * UsbDeviceConnection. dfuse_do_dnload is the entry point: it claims interface 0 and polls and
 * clears the device status until it reports OK. dfuse_do_dfuse_dnload then walks the file's
 * prefix, target and element headers and passes each element to dfuse_dnload_element, which erases
 * the pages the element covers and then writes it chunk by chunk using SET_ADDRESS special
 * commands and DNLOAD requests. Afterwards the device is aborted to idle and sent a leave request
 * at the first element's address, and the connection is released and closed, so an instance serves
 * a single download. Steps share state through fields: memsegmentList from the interface name,
 * dfuse_address from the first element, and last_erased_page between erasing and special commands.
 */
package com.evtator.plsy.reader.sdk.usb.dfu;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DFUDevice {
	private static final String TAG = "DFUDevice"; 
	/**
	 * Both fields are used by every request below; after dfuse_do_dnload or leave the connection
	 * is closed.
	 */
	private UsbDevice mUsbDevice;
	private UsbDeviceConnection mConn;

	public DFUDevice(UsbDevice usbDevice, UsbDeviceConnection conn) {
		this.mUsbDevice = usbDevice;
		this.mConn = conn;
	}

	/**
	 * Device states as found in byte 4 of a GETSTATUS reply; the DFU_STATE_ set further down holds
	 * the same values.
	 */
	private static final int STATE_APP_IDLE = 0x00;
	private static final int STATE_APP_DETACH = 0x01;
	private static final int STATE_DFU_IDLE = 0x02;
	private static final int STATE_DFU_DOWNLOAD_SYNC = 0x03;
	private static final int STATE_DFU_DOWNLOAD_BUSY = 0x04;
	private static final int STATE_DFU_DOWNLOAD_IDLE = 0x05;
	private static final int STATE_DFU_MANIFEST_SYNC = 0x06;
	private static final int STATE_DFU_MANIFEST = 0x07;
	private static final int STATE_DFU_MANIFEST_WAIT_RESET = 0x08;
	private static final int STATE_DFU_UPLOAD_IDLE = 0x09;
	private static final int STATE_DFU_ERROR = 0x0a;


	/**
	 * Status codes as found in byte 0 of a GETSTATUS reply; their order matches the index into
	 * dfu_status_names.
	 */
	private static final int DFU_STATUS_OK = 0x00;
	private static final int DFU_STATUS_ERROR_TARGET = 0x01;
	private static final int DFU_STATUS_ERROR_FILE = 0x02;
	private static final int DFU_STATUS_ERROR_WRITE = 0x03;
	private static final int DFU_STATUS_ERROR_ERASE = 0x04;
	private static final int DFU_STATUS_ERROR_CHECK_ERASED = 0x05;
	private static final int DFU_STATUS_ERROR_PROG = 0x06;
	private static final int DFU_STATUS_ERROR_VERIFY = 0x07;
	private static final int DFU_STATUS_ERROR_ADDRESS = 0x08;
	private static final int DFU_STATUS_ERROR_NOTDONE = 0x09;
	private static final int DFU_STATUS_ERROR_FIRMWARE = 0x0a;
	private static final int DFU_STATUS_ERROR_VENDOR = 0x0b;
	private static final int DFU_STATUS_ERROR_USBR = 0x0c;
	private static final int DFU_STATUS_ERROR_POR = 0x0d;
	private static final int DFU_STATUS_ERROR_UNKNOWN = 0x0e;
	private static final int DFU_STATUS_ERROR_STALLEDPKT = 0x0f;

	/**
	 * Class request codes, sent as bRequest of the control transfers.
	 */
	private static final int DFU_DETACH = 0x00;
	private static final int DFU_DNLOAD = 0x01;
	private static final int DFU_UPLOAD = 0x02;
	private static final int DFU_GETSTATUS = 0x03;
	private static final int DFU_CLRSTATUS = 0x04;
	private static final int DFU_GETSTATE = 0x05;
	private static final int DFU_ABORT = 0x06;

	private static final int DFU_IFF_DFU = 0x0001;
	private static final int DFU_IFF_ALT = 0x0002;

	/**
	 * Bit flags combined into memsegment.memtype; find_segment callers test ERASABLE and
	 * WRITEABLE.
	 */
	private static final int DFUSE_READABLE = 0x01;
	private static final int DFUSE_ERASABLE = 0x02;
	private static final int DFUSE_WRITEABLE = 0x04;

	private static final int DFU_STATE_appIDLE = 0;
	private static final int DFU_STATE_appDETACH = 1;
	private static final int DFU_STATE_dfuIDLE = 2;
	private static final int DFU_STATE_dfuDNLOAD_SYNC = 3;
	private static final int DFU_STATE_dfuDNBUSY = 4;
	private static final int DFU_STATE_dfuDNLOAD_IDLE = 5;
	private static final int DFU_STATE_dfuMANIFEST_SYNC = 6;
	private static final int DFU_STATE_dfuMANIFEST = 7;
	private static final int DFU_STATE_dfuMANIFEST_WAIT_RST = 8;
	private static final int DFU_STATE_dfuUPLOAD_IDLE = 9;
	private static final int DFU_STATE_dfuERROR = 10;

	/**
	 * Timeout in milliseconds for each control transfer, separate from the device's own poll
	 * timeouts.
	 */
	private static final int dfu_timeout = 5 * 1000;

	/**
	 * One flash region: start and end are inclusive addresses, pagesize is the erase unit in
	 * bytes, and memtype holds DFUSE_ flags.
	 */
	class memsegment {
		int start;
		int end;
		int pagesize;
		int memtype;
	}

	/**
	 * Filled by parse_memory_layout and searched by find_segment; null until a layout has been
	 * parsed.
	 */
	private List<memsegment> memsegmentList;

	private List<memsegment> parse_memory_layout(String intf_desc) {
		List<memsegment> list = new ArrayList<>();
		// A name without the leading "@" returns an empty list and leaves memsegmentList as it
		// was.
		if (!intf_desc.startsWith("@")) {
			return list;// not support
		}
		int index = intf_desc.indexOf("/");
		String name = intf_desc.substring(1, index);
		DFULog.dfu_info_log("DfuSe interface name: " + name);
		int next_index = intf_desc.indexOf("/", index + 1);
		String addressString = intf_desc.substring(index + 1, next_index);
		// The "0x" prefix is stripped so the hex digits parse in base 16.
		int address = Integer.parseInt(addressString.replace("0x", ""), 16);
		String temp = intf_desc.substring(next_index + 1);
		String[] splits = temp.split(",");
		for (int i = 0; i < splits.length; i++) {
			Log.i("dfu", splits[i]);
		}
		// the segment layout is fixed; the descriptor is only logged
		memsegment item = new memsegment();
		item.start = address;
		// End is inclusive, so 16 KiB from 0x08000000 ends at 0x08003FFF.
		item.end = address + 16 * 1024 - 1;
		item.pagesize = 1024;
		item.memtype = DFUSE_READABLE;
		list.add(item);
		address += 16 * 1024;
		item = new memsegment();
		item.start = address;
		item.end = address + 112 * 1024 - 1;
		item.pagesize = 1024;
		item.memtype = DFUSE_READABLE | DFUSE_ERASABLE | DFUSE_WRITEABLE;
		list.add(item);
		// Stored so find_segment can look up pages during erase and write.
		this.memsegmentList = list;
		for (int i = 0; i < memsegmentList.size(); i++) {
			memsegment mi = memsegmentList.get(i);
			DFULog.dfu_info_log(String.format("Memory segment at 0x%x size : %d  memtype: %x", mi.start, mi.pagesize,
					mi.memtype));
		}
		return list;
	}

	/**
	 * Aliases with the same values as the DFU_STATUS_ERROR_ constants.
	 */
	private static final int DFU_STATUS_errTARGET = DFU_STATUS_ERROR_TARGET;
	private static final int DFU_STATUS_errFILE = DFU_STATUS_ERROR_FILE;
	private static final int DFU_STATUS_errWRITE = DFU_STATUS_ERROR_WRITE;
	private static final int DFU_STATUS_errERASE = DFU_STATUS_ERROR_ERASE;
	private static final int DFU_STATUS_errCHECK_ERASED = DFU_STATUS_ERROR_CHECK_ERASED;
	private static final int DFU_STATUS_errPROG = DFU_STATUS_ERROR_PROG;
	private static final int DFU_STATUS_errVERIFY = DFU_STATUS_ERROR_VERIFY;
	private static final int DFU_STATUS_errADDRESS = DFU_STATUS_ERROR_ADDRESS;
	private static final int DFU_STATUS_errNOTDONE = DFU_STATUS_ERROR_NOTDONE;
	private static final int DFU_STATUS_errFIRMWARE = DFU_STATUS_ERROR_FIRMWARE;
	private static final int DFU_STATUS_errVENDOR = DFU_STATUS_ERROR_VENDOR;
	private static final int DFU_STATUS_errUSBR = DFU_STATUS_ERROR_USBR;
	private static final int DFU_STATUS_errPOR = DFU_STATUS_ERROR_POR;
	private static final int DFU_STATUS_errUNKNOWN = DFU_STATUS_ERROR_UNKNOWN;
	private static final int DFU_STATUS_errSTALLEDPKT = DFU_STATUS_ERROR_STALLEDPKT;

	/**
	 * A DETACH request whose wValue is the timeout argument; it carries no data.
	 */
	int detach(int timeout) {
		// 0x01: recipient is the interface
		return mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01), DFU_DETACH,
				timeout, 0, null, 0, dfu_timeout);
	}

	/**
	 * A DNLOAD request with wValue set to the transaction (block) number and length bytes of data.
	 */
	int dfu_download(int transaction, byte[] data, int length) {
		return mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01), DFU_DNLOAD,
				transaction, 0, data, length, dfu_timeout);
	}

	private int dfu_clear_status() {
		return mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01),
				DFU_CLRSTATUS, 0, 0, null, 0, dfu_timeout);
	}

	/**
	 * Fields are preset to error, unknown and a zero poll timeout, so a failed or short transfer
	 * leaves a status that no caller treats as OK.
	 */
	int dfu_get_status(DFUStatus status) {
		byte[] buffer = new byte[6];
		status.bStatus = DFU_STATUS_ERROR_UNKNOWN;
		status.bwPollTimeout = 0;
		status.bState = STATE_DFU_ERROR;
		status.iString = 0;
		int result = mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01),
				DFU_GETSTATUS, 0, 0, buffer, 6, dfu_timeout);
		// Only a full 6-byte reply is decoded; the return value is the transfer result either way,
		// so callers check it for a negative.
		if (buffer.length == result) {
			status.bStatus = buffer[0];
			// Bytes 1 to 3 are a little-endian poll timeout in milliseconds: 0x10, 0x27, 0x00
			// gives 0x002710 = 10000.
			status.bwPollTimeout = (0xff & buffer[3]) << 16 | (0xff & buffer[2]) << 8 | 0xff & buffer[1];
			status.bState = buffer[4];
			status.iString = buffer[5];
		}
		return result;
	}

	int dfuse_leave = 1;
	/**
	 * Read by dfuse_dnload_chunk, where a nonzero value also lets download-busy end the status
	 * poll.
	 */
	int dfuse_will_reset = 0;

	/**
	 * Returns -1 if the device can't be brought to status OK, otherwise the result of parsing and
	 * writing the file. The interface is released and the connection closed on both paths,
	 * whatever the abort and leave steps return.
	 */
	public int dfuse_do_dnload(int xfer_size, DFUFile file) {
		int ret = 0;
		// Interface 0 is claimed with force, detaching any kernel driver, before any request goes
		// to it.
		if (mConn != null && mUsbDevice != null && mUsbDevice.getInterfaceCount() > 0) {
			mConn.claimInterface(mUsbDevice.getInterface(0), true);
		}
		DFUStatus status = new DFUStatus();
		DFULog.dfu_info_log("Determining device status...");
		// Repeats until the device reports status OK. Each pass waits the poll timeout the device
		// asked for before sending the next request. A failed status request, or a status still not
		// OK after it was cleared, gives up: the interface is released and -1 returned.
		do {
			ret = dfu_get_status(status);
			if (ret < 0) {
				DFULog.dfu_err_log("error get_status: ");
				break;
			}
			DFULog.dfu_info_log(String.format("DFU state(%d) = %s, status(%d) = %s\n", status.bState,
					dfu_state_to_string(status.bState), status.bStatus, dfu_status_to_string(status.bStatus)));
			try {
				Thread.sleep(status.bwPollTimeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The switch acts on the state just read; the loop condition then checks the status,
			// so a state-only action still loops until the status is OK.
			switch (status.bState) {
			case STATE_DFU_DOWNLOAD_IDLE:
			case STATE_DFU_UPLOAD_IDLE:
				DFULog.dfu_info_log("Aborting previous incomplete transfer");
				DFULog.dfu_err_log("can't send DFU_ABORT");
				break;
			case STATE_DFU_ERROR:
				DFULog.dfu_info_log("Clearing status");
				if (dfu_clear_status() < 0) {
					DFULog.dfu_err_log("error clear_status");
				}
				if (dfu_get_status(status) < 0 || DFU_STATUS_OK != status.bStatus) {
					DFULog.dfu_err_log(String.format("Status is not OK: %d", status.bStatus));
					ret = -1;
				}
				break;
			// Run-time states log an error and then fall through to the default status handling.
			case STATE_APP_IDLE:
			case STATE_APP_DETACH:
				DFULog.dfu_err_log("Device still in Run-Time Mode!");
			// For any other state, a non-OK status is cleared and re-read; a status still not OK
			// sets ret to -1 and ends the loop.
			default:
				if (DFU_STATUS_OK != status.bStatus) {
					DFULog.dfu_info_log(String.format("WARNING: DFU Status: '%s'",
							dfu_status_to_string(status.bStatus)));
					if (dfu_clear_status() < 0) {
						DFULog.dfu_err_log("USB communication error");
					}
					if (dfu_get_status(status) < 0) {
						DFULog.dfu_err_log("USB communication error");
					}
					if (DFU_STATUS_OK != status.bStatus) {
						DFULog.dfu_err_log(String.format("Status is not OK: %d", status.bStatus));
						ret = -1;
					}
					try {
						Thread.sleep(status.bwPollTimeout);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				break;
			}
		} while (ret >= 0 && DFU_STATUS_OK != status.bStatus);
		if (ret < 0) {
			mConn.releaseInterface(mUsbDevice.getInterface(0));
			mConn.close();
			return -1;
		}
		// Parsing and writing use the memory layout taken from interface 0's name inside
		// dfuse_do_dfuse_dnload.
		ret = dfuse_do_dfuse_dnload(xfer_size, file);
		// Abort first so the device is idle before the leave request at dfuse_address.
		dfu_abort_to_idle();
		dfuse_do_leave();
		if (mConn != null) {
			// The short pause gives the leave request time before the interface is released.
			SystemClock.sleep(100);
			mConn.releaseInterface(mUsbDevice.getInterface(0));
			mConn.close();
		}
		return ret;
	}

	/**
	 * Sends a leave request at a given address and closes the connection, without any download;
	 * afterwards the instance's connection can't be used.
	 */
	public void leave(long dfuse_address) {
		dfuse_special_command(dfuse_address, dfuse_command.SET_ADDRESS);
		DFULog.dfu_info_log("dfuse_do_leave");
		DFULog.dfu_info_log("Submitting leave request...");
		// A zero-length DNLOAD with no data is the leave request.
		dfuse_dnload_chunk(null, 0, 0, 2);
		if (mConn != null) {
			SystemClock.sleep(100);
			boolean ret = mConn.releaseInterface(mUsbDevice.getInterface(0));
			Log.d(TAG, "release interface ret:" + ret);
			mConn.close();
		}
	}

	/**
	 * Reads four little-endian bytes: 78 56 34 12 gives 0x12345678. A top byte of 0x80 or more
	 * gives a negative int.
	 */
	private int quad2uint(byte[] bytes, int offset) {
		return (0x000000ff & bytes[offset]) | (0x0000ff00 & (bytes[1 + offset] << 8))
				| (0x00ff0000 & (bytes[2 + offset] << 16)) | (0xff000000 & (bytes[3 + offset] << 24));
	}

	/**
	 * Walks the DfuSe layout: an 11-byte file prefix, then for each target a 274-byte target
	 * prefix, then for each element an 8-byte address-and-size header followed by its data.
	 * Returns 0, -1 on a format error, or the first nonzero result of an element download.
	 */
	private int dfuse_do_dfuse_dnload(int xfer_size, DFUFile file) {
		// Reset so the first page of this download is always erased: no page-aligned address
		// equals 1.
		last_erased_page = 1;
		parse_memory_layout(mUsbDevice.getInterface(0).getName());
		byte[] dfuprefix = new byte[11];
		byte[] targetprefix = new byte[274];
		byte[] elementheader = new byte[8];
		int bFirstAddressSaved = 0;
		// rem counts bytes still unread between the file's prefix and suffix; each header and
		// element is checked against it before copying.
		int rem = file.size.total - file.size.prefix - file.size.suffix;
		int data_index = file.size.prefix;
		// Example: total 1000, prefix 0, suffix 16 gives rem 984; after the 11-byte prefix 973
		// remain, after one target prefix 699, after one element header 691, the most that element
		// may claim.
		if (rem < dfuprefix.length + targetprefix.length + elementheader.length) {
			DFULog.dfu_err_log("File too small for a DfuSe file");
			return -1;
		}
		System.arraycopy(file.firmware, data_index, dfuprefix, 0, dfuprefix.length);
		rem -= dfuprefix.length;
		data_index += dfuprefix.length;
		// Bytes 0 to 4 must spell the signature, byte 5 is the format revision and byte 10 the
		// target count.
		String sDfuPrefix = new String(dfuprefix, 0, 5);
		if (sDfuPrefix.compareTo("DfuSe") != 0) {
			DFULog.dfu_err_log("No valid DfuSe signature");
			return -1;
		}
		if (dfuprefix[5] != 0x01) {
			DFULog.dfu_err_log("DFU format revision  not supported " + dfuprefix[5]);
			return -1;
		}
		int bTargets = dfuprefix[10];
		DFULog.dfu_info_log("File contains DFU images count " + bTargets);
		for (int image = 1; image <= bTargets; image++) {
			DFULog.dfu_info_log("Parsing DFU image " + image);
			if (rem < targetprefix.length) {
				DFULog.dfu_err_log("File too small for target prefix");
				return -1;
			}
			System.arraycopy(file.firmware, data_index, targetprefix, 0, targetprefix.length);
			rem -= targetprefix.length;
			data_index += targetprefix.length;
			String sTargetPrefix = new String(targetprefix, 0, 6);
			if (sTargetPrefix.compareTo("Target") != 0) {
				DFULog.dfu_err_log("No valid target signature");
				return -1;
			}
			// In the target prefix, byte 6 is the alternate setting, byte 7 a name flag, and bytes
			// 266 and 270 hold the total size and element count; the alternate setting is only
			// logged.
			int bAlternateSetting = targetprefix[6];
			if (targetprefix[7] != 0) {
				DFULog.dfu_info_log("Target name: " + new String(targetprefix, 11, 10));
			} else {
				DFULog.dfu_info_log("No target name");
			}
			int dwNbElements = quad2uint(targetprefix, 270);
			DFULog.dfu_info_log("Image for alternate setting " + bAlternateSetting);
			DFULog.dfu_info_log("elements count " + dwNbElements);
			DFULog.dfu_info_log("total size = " + quad2uint(targetprefix, 266));
			for (int element = 1; element <= dwNbElements; element++) {
				DFULog.dfu_info_log("Parsing element " + element);
				if (rem < elementheader.length) {
					DFULog.dfu_err_log("File too small for element header");
					return -1;
				}
				System.arraycopy(file.firmware, data_index, elementheader, 0, elementheader.length);
				rem -= elementheader.length;
				data_index += elementheader.length;
				long dwElementAddress = quad2uint(elementheader, 0);
				long dwElementSize = quad2uint(elementheader, 4);
				DFULog.dfu_info_log(String.format("address = 0x%08x, ", dwElementAddress));
				DFULog.dfu_info_log(String.format("size = %d", dwElementSize));
				// Only the first element's address is kept; dfuse_do_leave later sends the leave
				// request there.
				if (bFirstAddressSaved == 0) {
					bFirstAddressSaved = 1;
					dfuse_address = dwElementAddress;
				}
				// An element whose size is negative or larger than the bytes left stops parsing
				// before any copy.
				if (dwElementSize < 0 || dwElementSize > rem) {
					DFULog.dfu_err_log("File too small for element size");
					return -1;
				}
				DFULog.dfu_info_log("data_index = " + data_index);
				byte[] data = new byte[(int) dwElementSize];
				System.arraycopy(file.firmware, data_index, data, 0, data.length);
				// The element's data is copied into its own array so the download works on offsets
				// from 0.
				int ret = dfuse_dnload_element(dwElementAddress, dwElementSize, data, xfer_size);
				data_index += dwElementSize;
				rem -= dwElementSize;
				if (ret != 0) {
					return ret;
				}
			}
		}
		// Bytes left after the last element are only logged; the result is still 0.
		if (rem != 0) {
			DFULog.dfu_err_log(String.format("%d bytes leftover", rem));
		}
		DFULog.dfu_info_log("Done parsing DfuSe file");
		return 0;
	}

	/**
	 * Returns the first segment whose inclusive range holds the address, or null when none does or
	 * no layout is set.
	 */
	private memsegment find_segment(long address) {
		if (this.memsegmentList != null) {
			for (memsegment item : memsegmentList) {
				if (address >= item.start && address <= item.end) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Two passes over the element: the first erases every page the element covers, the second
	 * writes it. Both step p by xfer_size and trim the last chunk: a 2500-byte element with
	 * xfer_size 1024 gives chunks of 1024, 1024 and 452.
	 */
	private int dfuse_dnload_element(long dwElementAddress, long dwElementSize, byte[] data, int xfer_size) {
		memsegment segment;
		int p = 0;
		// The segment holding the element's last byte is looked up only to log it when missing or
		// not writeable; erasing and writing still go ahead.
		segment = find_segment(dwElementAddress + dwElementSize - 1);
		if (segment == null || ((segment.memtype & DFUSE_WRITEABLE) == 0)) {
			DFULog.dfu_err_log(String.format("Last page at 0x%08x is not writeable",
					dwElementAddress + dwElementSize - 1));
		}
		DFULog.dfu_info_log("Erase ...");
		while (p < dwElementSize) {
			long address = dwElementAddress + p;
			int chunk_size = xfer_size;
			segment = find_segment(address);
			if (segment == null || ((segment.memtype & DFUSE_WRITEABLE) == 0)) {
				DFULog.dfu_err_log(String.format("Page at 0x%08x is not writeable", address));
			}
			// With no segment for the address, the chunk erases nothing, since the page size comes
			// from the segment.
			if (segment != null) {
				int page_size = segment.pagesize;
				if (p + chunk_size > dwElementSize) {
					chunk_size = (int) dwElementSize - p;
				}
				if ((segment.memtype & DFUSE_ERASABLE) != 0) {
					// A page is erased only when its base differs from last_erased_page. With
					// 1024-byte pages and xfer_size 512, the chunk at 0x08004000 erases that page,
					// and the chunk at 0x08004200 has the same base 0x08004000 and erases nothing.
					for (long erase_address = address; erase_address < address + chunk_size; erase_address += page_size) {
						if ((erase_address & ~(page_size - 1)) != last_erased_page) {
							if (dfuse_special_command(erase_address, dfuse_command.ERASE_PAGE) < 0) {
								return -1;
							}
						}
					}
					// A chunk that doesn't start on a page boundary can end in a page the loop
					// above never reached, so the page holding its last byte is checked too.
					if (((address + chunk_size - 1) & ~(page_size - 1)) != last_erased_page) {
						DFULog.dfu_info_log(" Chunk extends into next page, erase it as well");
						if (dfuse_special_command(address + chunk_size - 1, dfuse_command.ERASE_PAGE) < 0) {
							return -1;
						}
					}
					DFULog.dfu_info_log(String.format("Erase %d %d", p, dwElementSize));
				}
			}
			p += xfer_size;
		}
		DFULog.dfu_info_log(String.format("Erase %d %d", dwElementSize, dwElementSize));
		p = 0;
		DFULog.dfu_info_log(String.format("Download %d %d", p, 1));
		while (p < dwElementSize) {
			long address = dwElementAddress + p;
			int chunk_size = xfer_size;
			if (p + chunk_size > dwElementSize) {
				chunk_size = (int) dwElementSize - p;
			}
			DFULog.dfu_info_log(String.format("Download %d %d", p, dwElementSize));
			// Each chunk first moves the device's address pointer to the chunk's start, then sends
			// the data as block 2.
			if (dfuse_special_command(address, dfuse_command.SET_ADDRESS) < 0) {
				return -1;
			}
			int ret = dfuse_dnload_chunk(data, p, chunk_size, 2);
			// A short write counts as failure, and the element stops at that chunk.
			if (ret != chunk_size) {
				DFULog.dfu_err_log(String.format("Failed to write whole chunk: %d of %d bytes", ret, chunk_size));
				return -1;
			}
			p += xfer_size;

		}
		DFULog.dfu_info_log(String.format("Download %d %d", dwElementSize, dwElementSize));
		return 0;
	}

	// transaction = 2
	private int dfuse_dnload_chunk(byte[] data, int index, int size, int transaction) {
		// Sends one DNLOAD and polls status until the block is handled; returns the bytes the
		// transfer reported sent, or a negative or -1 when the transfer, a status read or the
		// final status fails. Null data with size 0 sends an empty request, the leave request.
		int ret;
		DFUStatus dst = new DFUStatus();
		byte[] d = null;
		if (data != null) {
			d = new byte[size];
			System.arraycopy(data, index, d, 0, size);
			DFULog.dfu_info_log(String.format("dfuse_dnload_chunk data[0] = 0x%x size = %d", d[0], size));
		}
		ret = dfuse_download(size, size > 0 ? d : null, transaction);
		if (ret < 0) {
			DFULog.dfu_err_log(String.format("Error during download: %d ()", ret));
			return ret;
		}
		int bytes_sent = ret;
		int zerotimeouts = 0;
		// Polls until the device is done with the block. Download-busy only ends the wait when
		// dfuse_will_reset is set, and it is 0 here. The 100th zero poll timeout in a row gives up.
		do {
			ret = dfu_get_status(dst);
			if (ret < 0) {
				DFULog.dfu_err_log(String.format("Error during download get_status: %d ()", ret));
				return ret;
			}
			try {
				Thread.sleep(dst.bwPollTimeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			zerotimeouts = dst.bwPollTimeout == 0 ? zerotimeouts + 1 : 0;
			if (zerotimeouts == 100) {
				DFULog.dfu_err_log("Device stuck after download request");
				return -1;
			}
		} while (!(dst.bState == STATE_DFU_DOWNLOAD_IDLE || dst.bState == STATE_DFU_ERROR
				|| dst.bState == STATE_DFU_MANIFEST
				|| (dfuse_will_reset != 0 && dst.bState == STATE_DFU_DOWNLOAD_BUSY)));
		// The manifest state ends the poll as well, and is logged here since a leave request can
		// lead to it.
		if (dst.bState == STATE_DFU_MANIFEST) {
			DFULog.dfu_info_log("Transitioning to dfuMANIFEST state");
		}
		// A final status that isn't OK returns -1 even when the device reached an idle state.
		if (dst.bStatus != DFU_STATUS_OK) {
			DFULog.dfu_info_log(" failed!");
			DFULog.dfu_info_log(
					String.format("DFU state(%d) = %s, status(%d) = %s", dst.bState, dfu_state_to_string(dst.bState),
							dst.bStatus, dfu_status_to_string(dst.bStatus)));
			return -1;
		}
		return bytes_sent;
	}

	/**
	 * Same request as dfu_download, with arguments in a different order; special commands use
	 * block 0 and data chunks block 2.
	 */
	private int dfuse_download(int length, byte[] data, int transaction) {
		return mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01), DFU_DNLOAD,
				transaction, 0, data, length, dfu_timeout);
	}

	private int dfu_abort() {
		return mConn.controlTransfer((UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01), DFU_ABORT,
				0, 0, null, 0, dfu_timeout);
	}

	/**
	 * Sends ABORT, reads the status once and waits the poll timeout the device asked for. Not
	 * reaching dfuIDLE is only logged; the return is the status read's result, or -1 if the abort
	 * itself failed.
	 */
	private int dfu_abort_to_idle() {
		DFUStatus dst = new DFUStatus();
		DFULog.dfu_info_log("dfu_abort_to_idle");
		int ret = dfu_abort();
		if (ret < 0) {
			DFULog.dfu_err_log("Error sending dfu abort request");
			return -1;
		}
		ret = dfu_get_status(dst);
		if (ret < 0) {
			DFULog.dfu_err_log("Error during abort get_status");
		}
		if (dst.bState != DFU_STATE_dfuIDLE) {
			DFULog.dfu_err_log("Failed to enter idle state on abort");
		}
		try {
			Thread.sleep(dst.bwPollTimeout);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * Set from the first element of the file by dfuse_do_dfuse_dnload and read by dfuse_do_leave.
	 */
	private long dfuse_address = 0;

	private void dfuse_do_leave() {
		// The leave request makes the device run from the address pointer: the firmware start.
		dfuse_special_command(dfuse_address, dfuse_command.SET_ADDRESS);
		DFULog.dfu_info_log("dfuse_do_leave");
		DFULog.dfu_info_log("Submitting leave request...");
		dfuse_dnload_chunk(null, 0, 0, 2);
	}

	/**
	 * The declaration order must match dfuse_command_name, which is indexed by ordinal.
	 */
	enum dfuse_command {
		SET_ADDRESS, ERASE_PAGE, MASS_ERASE, READ_UNPROTECT
	}

	/**
	 * Sends a DfuSe command as block 0 of a DNLOAD, then polls status while the device is busy.
	 * Returns the last status read's result, or -1 on an erase address outside an erasable
	 * segment, a stuck device or a final status that isn't OK; callers only test for a negative.
	 */
	private int dfuse_special_command(long address, dfuse_command command) {
		String[] dfuse_command_name = { "SET_ADDRESS", "ERASE_PAGE", "MASS_ERASE", "READ_UNPROTECT" };
		DFULog.dfu_info_log(String.format("dfuse_special_command address = 0x%x command = %s", address,
				dfuse_command_name[command.ordinal()]));
		byte[] buf = new byte[5];
		int length = 0;
		int ret;
		DFUStatus dst = new DFUStatus();
		boolean firstpoll = true;
		int zerotimeouts = 0;
		int polltimeout = 0;
		int stalls = 0;
		// Each branch sets the command byte and how many bytes to send; the four address bytes are
		// always filled but only sent when length is 5.
		if (command == dfuse_command.ERASE_PAGE) {
			memsegment segment = find_segment(address);
			if (segment == null || ((segment.memtype & DFUSE_ERASABLE) == 0)) {
				DFULog.dfu_err_log(String.format("Page at 0x%08x can not be erased", address));
				return -1;
			}
			int page_size = segment.pagesize;
			buf[0] = 0x41;
			length = 5;
			// Recorded before sending, so dfuse_dnload_element skips this page for the rest of the
			// element.
			last_erased_page = address & ~(page_size - 1);
		} else if (command == dfuse_command.SET_ADDRESS) {
			buf[0] = 0x21;
			length = 5;
		} else if (command == dfuse_command.MASS_ERASE) {
			buf[0] = 0x41;
			length = 1;
		} else if (command == dfuse_command.READ_UNPROTECT) {
			buf[0] = (byte) 0x92;
			length = 1;
		} else {
			DFULog.dfu_err_log("Non-supported special command %d" + command);
		}
		// The address goes little-endian after the command byte: SET_ADDRESS to 0x08004000 sends
		// 21 00 40 00 08.
		buf[1] = (byte) (address & 0xff);
		buf[2] = (byte) ((address >> 8) & 0xff);
		buf[3] = (byte) ((address >> 16) & 0xff);
		buf[4] = (byte) ((address >> 24) & 0xff);
		// A failed send is only logged; the status polling below still runs.
		ret = dfuse_download(length, buf, 0);
		if (ret < 0) {
			DFULog.dfu_err_log(String.format("Error during special command \"%s\" download: %d ()",
					dfuse_command_name[command.ordinal()], ret));
		}
		do {
			ret = dfu_get_status(dst);
			if (ret < 0) {
				DFULog.dfu_err_log(String.format("Error during special command \"%s\" get_status: %d ",
						dfuse_command_name[command.ordinal()], ret));
			} else {
				// On a failed status read, polltimeout keeps the previous value for the wait.
				polltimeout = dst.bwPollTimeout;
			}
			if (firstpoll) {
				firstpoll = false;
				// The device is expected to be busy right after the command; any other state is
				// only logged.
				if (dst.bState != STATE_DFU_DOWNLOAD_BUSY) {
					DFULog.dfu_info_log(
							String.format("DFU state(%d) = %s, status(%d) = %s", dst.bState,
									dfu_state_to_string(dst.bState), dst.bStatus, dfu_status_to_string(dst.bStatus)));
					DFULog.dfu_err_log(String.format("Wrong state after command \"%s\" download",
							dfuse_command_name[command.ordinal()]));
				}
				// A reported timeout of 100 ms on a mass erase is replaced with a 35-second wait.
				if (command == dfuse_command.MASS_ERASE && dst.bwPollTimeout == 100) {
					polltimeout = 35 * 1000;
					DFULog.dfu_info_log("Setting timeout to 35 seconds");
				}
			}
			try {
				Thread.sleep(polltimeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (command == dfuse_command.READ_UNPROTECT) {
				// Device will reset now!
				return ret;
			}
			// Zero timeouts are counted, and the 100th gives up: the device is stuck.
			if (dst.bwPollTimeout == 0) {
				zerotimeouts++;
				if (zerotimeouts == 100) {
					DFULog.dfu_err_log("Device stuck after special command request");
					return -1;
				}
			} else {
				zerotimeouts = 0;
			}
		} while (dst.bState == STATE_DFU_DOWNLOAD_BUSY);
		if (dst.bStatus != DFU_STATUS_OK) {
			DFULog.dfu_err_log(String.format("%s not correctly executed", dfuse_command_name[command.ordinal()]));
			return -1;
		}
		return ret;
	}

	/**
	 * Page base of the last page erased, shared by dfuse_special_command, which sets it, and
	 * dfuse_dnload_element, which compares against it.
	 */
	private long last_erased_page = 1;

	/**
	 * Maps a state value to its name for logs; an unknown value gives an empty string.
	 */
	private String dfu_state_to_string(int state) {
		String message = "";
		switch (state) {
		case DFU_STATE_appIDLE:
			message = "appIDLE";
			break;
		case DFU_STATE_appDETACH:
			message = "appDETACH";
			break;
		case DFU_STATE_dfuIDLE:
			message = "dfuIDLE";
			break;
		case DFU_STATE_dfuDNLOAD_IDLE:
			message = "dfuDNLOAD-IDLE";
			break;
		case DFU_STATE_dfuDNBUSY:
			message = "dfuDNBUSY";
			break;
		case DFU_STATE_dfuDNLOAD_SYNC:
			message = "dfuDNLOAD-SYNC";
			break;
		case DFU_STATE_dfuMANIFEST_SYNC:
			message = "dfuMANIFEST-SYNC";
			break;
		case DFU_STATE_dfuMANIFEST:
			message = "dfuMANIFEST";
			break;
		case DFU_STATE_dfuMANIFEST_WAIT_RST:
			message = "dfuMANIFEST-WAIT-RESET";
			break;
		case DFU_STATE_dfuUPLOAD_IDLE:
			message = "dfuUPLOAD-IDLE";
			break;
		case DFU_STATE_dfuERROR:
			message = "dfuERROR";
			break;
		default:
			message = "";
			break;
		}
		return message;
	}

	/**
	 * Texts indexed by status code 0 to 15, in the order of the DFU_STATUS_ constants.
	 */
	String[] dfu_status_names = { "No error condition is present",
			"File is not targeted for use by this device",
			"File is for this device but fails some vendor-specific test", "Device is unable to write memory",
			"Memory erase function failed", "Memory erase check failed", "Program memory function failed",
			"Programmed memory failed verification",
			"Cannot program memory due to received address that is out of range",
			"Received DFU_DNLOAD with wLength = 0, but device does not think that it has all data yet",
			"Device's firmware is corrupt. It cannot return to run-time (non-DFU) operations",
			"iString indicates a vendor specific error", "Device detected unexpected USB reset signalling",
			"Device detected unexpected power on reset",
			"Something went wrong, but the device does not know what it was", "Device stalled an unexpected request" };

	String dfu_status_to_string(int status) {
		// Codes above 15 have no entry in the table and map to "INVALID".
		if (status > 15) {
			return "INVALID";
		}
		return dfu_status_names[status];
	}
}
