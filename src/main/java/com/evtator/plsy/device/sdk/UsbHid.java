/*
 * Wraps a native USB HID library; each instance keeps a device handle, and the timeouts are held
 * in Java and passed on every read and write. open stores a positive native handle and splits the
 * millisecond timeouts into seconds and microseconds. read and write return -2 until open
 * succeeds, and close releases the handle and resets the state. The length-unit and debug-level
 * settings pass no handle, so they do not depend on open.
 */
package com.evtator.plsy.device.sdk;

public class UsbHid {

	static {
		System.loadLibrary("usbhid");
	}

	/**
	 * Level codes to pass to setDebugLevel.
	 */
	public static int USB_DEBUG_LEVEL_CLOSE = 0;
    public static int USB_DEBUG_LEVEL_ERROR = 1;
    public static int USB_DEBUG_LEVEL_ALL = 2;

	private int mFileID = -1;
	/**
	 * The default read and write timeouts are 0 s plus 500000 µs, that is 500 ms. open and the
	 * timeout setters overwrite them.
	 */
	private int mReadTimeoutSec = 0;
	private int mReadTimeoutUsec = 500000;
	private int mWriteTimeoutSec = 0;
	private int mWriteTimeoutUsec = 500000;
	private boolean isOpened = false;

	private native int usbOpen(String portName);

	private native int usbClose(int fileId);

	private native int usbRead(int fileId, byte[] data, int dataLen,
			int mReadTimeoutSec, int mReadTimeoutUsec);

	private native int usbWrite(int fileId, byte[] data, int dataLen,
			int mWriteTimeoutSec, int mWriteTimeoutUsec);

	private native int usbSetLenUnit(int lenUnit);

	private native int usbGetLenUnit();

    private native void usbSetDebugLevel(int debugLevel);

    private native int usbGetDebugLevel();

	/**
	 * 打开USB HID设备端口(/dev/hidraw)，并设置读写超时
	 * 
	 * @param portName       要打开的设备文件路径
	 * 
	 * @param read_timeout  设置的读超时值（单位是ms）
	 * 
	 * @param write_timeout 设置的写超时值（单位是ms）
	 * 
	 * @return 函数执行情况，0表示成功，其它错误码见UsbHidErrCode文件定义
	 */
	public int open(String portName, int read_timeout, int write_timeout) {
		int ret = usbOpen(portName);

		// As with the serial port, only a positive handle counts as success. Any other result is
		// returned unchanged, and the timeouts keep their earlier values.
		if (ret > 0) {
			mFileID = ret;
			isOpened = true;
            // Splits milliseconds into whole seconds and leftover microseconds. Example: 1500 ms
            // gives 1 s and 500000 µs; 250 ms gives 0 s and 250000 µs.
            mReadTimeoutSec = read_timeout / 1000;
            mReadTimeoutUsec = (read_timeout % 1000) * 1000;
            mWriteTimeoutSec = write_timeout / 1000;
            mWriteTimeoutUsec = (write_timeout % 1000) * 1000;
			return 0;
		}

		return ret;
	}

    /**
     * Can be called before or after open, but a later open replaces what was set here.
     */
    public void setReadTimeout(int read_timeout) {
        mReadTimeoutSec = read_timeout / 1000;
        mReadTimeoutUsec = (read_timeout % 1000) * 1000;
    }

    public void setWriteTimeout(int write_timeout) {
        mWriteTimeoutSec = write_timeout / 1000;
        mWriteTimeoutUsec = (write_timeout % 1000) * 1000;
    }

	public void close() {
		if (isOpened) {
			// The native result is ignored; the handle and flag are reset either way.
			usbClose(mFileID);
			mFileID = -1;
			isOpened = false;
		}
	}

	/**
	 * 从USB HID设备中读取返回数据
	 * 
	 * @param data      调用该函数传递的缓冲区字节数组，接口会将读取的数据保存在该数组内
	 * 
	 * @param dataLen   调用该函数传递的缓冲数组大小，当然，这个大小应该要比实际数据长度大一些
	 * 
	 * @return 读取到的数据长度，或者是函数执行错误时的返回值，错误码见UsbHidErrCode文件定义
	 */
	public int read(byte[] data, int dataLen) {

		if (!isOpened) {
			return -2;
		}

		return usbRead(mFileID, data, dataLen, mReadTimeoutSec, mReadTimeoutUsec);
	}

	/**
	 * 向USB HID设备写入命令数据
	 *
	 * @param data      写入到设备的数据（命令）
	 *
	 * @param dataLen   写入数据的长度
	 *
	 * @return 函数执行情况，0表示成功，其它错误码见UsbHidErrCode文件定义
	 */
	public int write(byte[] data, int dataLen) {

		if (!isOpened) {
			return -2;
		}

		// These checks run before the native call: a null buffer returns -1001, and a dataLen
		// larger than the buffer returns -1002.
		if (data == null) {
			return -1001;
		}

		if (data.length < dataLen) {
			return -1002;
		}

		return usbWrite(mFileID, data, dataLen, mWriteTimeoutSec, mWriteTimeoutUsec);
	}

	/**
	 * 设置JNI与usb hid设备中对字节长度的标识，默认值是1
	 * <p/>
	 * 因为设备厂商对传输命令的数据长度采用不同的标识，可能是一个字节
	 * （二进制表示）或者多个字节（字符串表示），所以需要指定
	 * 
	 * @param lenUnit    USB HID设备中的命令数据，标识命令数据长度的单位字节数
	 * 
	 * @return 函数执行情况：0表示成功
	 */
	public int setLenUnit(int lenUnit) {

		// Passed straight to the native side. This Java object keeps no copy and needs no open
		// handle.
		return usbSetLenUnit(lenUnit);
	}

	/**
	 * 获取JNI使用的长度单位，即长度标识所用字节数 <br>
	 * 默认值是1
	 * 
	 * @return lenUnit
	 */
	public int getLenUnit() {

		return usbGetLenUnit();
	}

    /**
     * 设置USB Debug Level
     *
     * @param debugLevel    启用USB Debug Level，默认值是USB_DEBUG_LEVEL_CLOSE
     */
    public void setDebugLevel(int debugLevel) {

        usbSetDebugLevel(debugLevel);
    }

    /**
     * 获取USB Debug Level
     *
     * @return usbDebugLevel
     */
    public int getDebugLevel() {

        return usbGetDebugLevel();
    }

}
