/*
 * Bridges a serial-over-USB card reader to a TCP platform server, and also drives firmware
 * upgrades of the same device. Frames arrive from SerialInputOutputManager in onNewData and are
 * dispatched on the command byte at index 4. Each handler updates the static Info.ReaderParas and
 * the callback, sends a follow-up command, or queues a data frame for SocketThread. SocketThread
 * forwards the payload to the socket and returns the server's reply to the reader as a
 * COMMAND_TRANS_DATA frame. Every outgoing frame goes through the synchronized sendUsbSerialCmd,
 * which opens the port on first use. A device named "STM32 DFU" is flashed instead, from an image
 * in memory or from app-private storage.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.logutil.DefaultFlattener;
import com.evtator.plsy.reader.sdk.logutil.FilePrinter;
import com.evtator.plsy.reader.sdk.logutil.clean.NeverCleanStrategy;
import com.evtator.plsy.reader.sdk.logutil.naming.DateFileNameGenerator;
import com.evtator.plsy.reader.sdk.logutil.writer.SimpleWriter;
import com.evtator.plsy.reader.sdk.usb.dfu.DFUDevice;
import com.evtator.plsy.reader.sdk.usb.dfu.DFUFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * onNewData and onRunError run on the SerialInputOutputManager thread, alongside SocketThread,
 * CheckConnStatusThread and UpgradeFirmwareThread. Among the fields below, buffers is a concurrent
 * queue, bTransDataFlag is volatile and the socket is created and closed under mSocketLock; the
 * rest are plain fields.
 */
public class USBSerialReader extends USBReader implements SerialInputOutputManager.Listener  {
    private static final String TAG = "USBSerialReader";

    /**
     * Product names containing any of these substrings take the serial network path in openDevice,
     * and they are the only devices sendUsbSerialCmd writes to.
     */
    private static final String[] NETWORK_READER_MODELS = {"iDR212", "iDR213", "W211", "W211-N"};
    /**
     * Returns false for a null name; otherwise it is a substring match, so a name containing
     * "W211-N" also matches "W211".
     */
    private boolean isNetworkReader() {
        for(String model : NETWORK_READER_MODELS) {
            if(null != mReaderName && mReaderName.contains(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set on open and cleared on close or on a failed network open, so a second openDevice with
     * the same UsbDevice returns 0 without reopening.
     */
    private UsbDevice mOpenedDevice = null;

    private String mReaderName;

    //是否在连接阅卷平台
    private boolean isOpenReader = true;
    //是否关闭阅卷
    private boolean bIsCloseDevice = false;

    /**
     * Only printed in the initNetworkReader log line.
     */
    private static final boolean PRINT_PORT_LOG = false;
    /**
     * Each code goes out as the first payload byte of a frame and comes back in byte 4 of the
     * reader's frames, where onNewData switches on it.
     */
    private static final byte COMMAND_GET_CAT1_STATUS = 0x01;
    private static final byte COMMAND_CONNECT_SERVER = 0x02;
    private static final byte COMMAND_GET_CONNECTION_STATUS = 0x03;
    private static final byte COMMAND_TRANS_DATA = 0x04;
    private static final byte COMMAND_DISCONNECT = 0x05;
    private static final byte COMMAND_SET_CERT = 0x06;
    private static final byte COMMAND_GET_CERT = 0x07;
    private static final byte COMMAND_SET_PLATFORM_PARAS = 0x08;
    private static final byte COMMAND_GET_PLATFORM_PARAS = 0x09;
    private static final byte COMMAND_REQUEST_CONNECTION = 0x0A;
    private static final byte COMMAND_UPDATE_CONNECTION_STATUS = 0x0B;
    private static final byte COMMAND_TEST_CONNECTION = 0x0C;
    private static final byte COMMAND_REQUEST_DOWNLOAD_FIRMWARE = 0x0D;
    private static final byte COMMAND_GET_FIRMWARE = 0x0E;
    private static final byte COMMAND_NOTICE_UPGRADE = 0x0F;
    private static final byte COMMAND_SET_KEEPALIVE_TIME = 0x10;
    private static final byte COMMAND_GET_KEEPALIVE_TIME = 0x11;

    /**
     * Exec status found at index 5 of reader frames and at index 1 of the replies this class
     * sends.
     */
    private static final byte COMMAND_EXEC_SUCCEED = 0x00;
    private static final byte COMMAND_EXEC_FAILED = 0x01;
    /**
     * Write timeout in milliseconds; a timeout makes sendUsbSerialCmd return -2.
     */
    private static final int WRITE_WAIT_MILLS = 1000;
    /**
     * Used for the port write buffer, the IO manager read buffer and both socket buffers.
     */
    private static final int IO_BUFFER_SIZE = 2500;
    /**
     * Socket connect timeout and read timeout; a read that waits longer ends SocketThread with a
     * SocketTimeoutException.
     */
    private static final int SOCKET_TIME_OUT = 4000;
    /**
     * Pause in milliseconds of SocketThread while the queue is empty and between reply reads.
     */
    private static final int RECV_LOOP_INTERVAL = 10;

    private static final int NO_SECTOR = 0;
    /**
     * The first counted sector never waits for a server reply; the fourth always waits, and the
     * count then restarts.
     */
    private static final int FIRST_SECTOR_COUNT = 1;
    private static final int LAST_SECTOR_COUNT = 4;
    private static final int CONNECT_RETRY_INTERVAL = 1000;
    private static final int SEND_SECTOR_TO_SERVER_INTERVAL = 500;
    //set server ip and port
    private String[] serverIPs;
    /**
     * Address actually dialled: the first resolved address at start, switched to the last one
     * after a failed connect or a socket timeout.
     */
    private String serverIP;
    /**
     * Implemented in the library loaded by the static block below.
     */
    private native static int setKeepAliveTime(int sockfd,int seconds);
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbSerialPort mSerialPort;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Static, so all instances and callbacks share one status object; this class sets isConnected
     * to 0, 1, 2, 5, 97 and 98.
     */
    private static final Info.ReaderParas paras = new Info.ReaderParas();
    //connect once the platform address has been fetched
    private boolean isReadyConnect = false;

    private Socket mSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Reset for each forwarded frame; true makes SocketThread read the server's reply before it
     * sends the next frame.
     */
    private boolean needRecvData = true;
    //set server interval param
    private boolean needSetServerInterval = false;
    private boolean isSetSocketKeepaliveTime = false;
    /**
     * Run of consecutive sector frames seen by SocketThread; reset on connect, on close, on a
     * checksum error and after any non-sector frame.
     */
    private int sectorCount = 0;
    //socket transfer data thread
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Keeps SocketThread and CheckConnStatusThread looping and lets onNewData queue data frames.
     * connToReaderServ only starts a transfer while it is false.
     */
    private volatile boolean bTransDataFlag = false;
    /**
     * Reused for every server reply; only the bytes read in the current pass are forwarded.
     */
    private byte[] recvBuf = new byte[RECV_FROM_SERVER_BUFFER_SIZE];
    private Thread mTransferDataThread;

    private Thread checkConnStatusThread;
    /**
     * Milliseconds between status polls; switched to 10000 once a poll reports a lower isConnected
     * value than before.
     */
    private int checkInterval = 1000;

    private Thread mUpgradeThread;
    private String firmwareVer;
    /**
     * Expected digest, copied from the download request and compared with the MD5 of the
     * downloaded image.
     */
    private static byte[] md5 = new byte[16];
    private String httpUrl;
    /**
     * The whole downloaded image; COMMAND_GET_FIRMWARE requests are served from it by offset.
     */
    private byte[] firmwareBuf;
    /**
     * Static, so a device that re-enumerates as "STM32 DFU" can be flashed from memory without
     * reading storage.
     */
    private static DFUFile dfuFile;
    /**
     * Step byte from the download request. 0x30 sends downloadAns at once, 0x31 makes the upgrade
     * thread parse and announce the image, and the value stays when a request carries no step
     * byte.
     */
    private byte nextUpgradeStep = 0x30;
    /**
     * Reply to the download request: command, exec status, result code, then the content length in
     * bytes 3 to 6, low byte first. The upgrade thread writes the result code as 0x00 on a match,
     * 0x02 on a download failure and 0x03 on a mismatch.
     */
    private byte[] downloadAns = {COMMAND_REQUEST_DOWNLOAD_FIRMWARE,
            COMMAND_EXEC_SUCCEED,
            0x01,
            0x00,0x01,0x00,0x00};

    //reply to the reader's connection request once connected
    private boolean replyConnectReq = false;
    private static final int RECV_FROM_SERVER_BUFFER_SIZE = 2500;

    /**
     * Debug and error output of this class goes to this file printer.
     */
    private final FilePrinter mLogPrinter = new FilePrinter(new FilePrinter.Builder(null)
        .fileNameGenerator(new DateFileNameGenerator())
        .cleanStrategy(new NeverCleanStrategy())
        .flattener(new DefaultFlattener())
        .writer(new SimpleWriter()));

    /**
     * Returns 0 when the device is already open, 2 after a successful DFU flash and another value
     * on a failed one. It returns -201 when no serial driver matches, the nonzero code of
     * initNetworkReader, or else the superclass result. Devices that are neither DFU nor network
     * readers go straight to the superclass.
     */
    @Override
    public int openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        if (mOpenedDevice != null && mOpenedDevice == usbDevice) {
            return 0;
        }
        mOpenedDevice = usbDevice;
        mReaderName = usbDevice.getProductName();
        bIsCloseDevice = false;
        //connect to paltform
        isReadyConnect = false;
        // Opening starts from status 2, so a later poll that reports 0 counts as a new connection.
        paras.isConnected = 2;
        //dfu update
        if ("STM32 DFU".equals(usbDevice.getProductName())) {
            // Stays -121 when no image is in memory and none is found in storage.
            int ret = -121;
            //online update
            if(dfuFile != null) {
                // An image parsed by UpgradeFirmwareThread or by an earlier open is flashed
                // without touching storage.
                mLogPrinter.d(TAG, "firmware in memory is valid, start upgrade......");
                DFUDevice dfuDevice = new DFUDevice(usbDevice, usbManager.openDevice(usbDevice));
                ret = dfuDevice.dfuse_do_dnload(1024,dfuFile);
            }
            //offline update
            else if (null != mContext) {
                // The array has room for every private file, but only the first dfuFileNum slots
                // are filled; the sort is limited to that range so it never sees a null.
                String files[] = mContext.fileList();
                int dfuFileNum = 0;
                File[] dfuFiles = new File[files.length];
                for (String file : files) {
                    if (file.endsWith(".dfu")) {
                        dfuFiles[dfuFileNum] = mContext.getFileStreamPath(file);
                        dfuFileNum++;
                    }
                }
                //invalid firmware file in the different update period: the newest one comes first
                if(dfuFileNum > 1) {
                    // Newest first: for files stamped 100 and 200, compare returns
                    // Long.compare(200, 100) = 1, so the file stamped 200 moves ahead.
                    Arrays.sort(dfuFiles, 0, dfuFileNum, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.compare(rhs.lastModified(), lhs.lastModified());
                        }
                    });
                }

                if(dfuFileNum > 0) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = mContext.openFileInput(dfuFiles[0].getName());
                        // available() on a local file stream is taken as the file size; the loop
                        // below reads until that many bytes are in.
                        int size = fileInputStream.available();
                        byte[] firmwareBuf = new byte[size];

                        int readLen = 0;
                        while(readLen < size) {
                            readLen += fileInputStream.read(firmwareBuf,readLen,size-readLen);
                        }
                        // The parsed image stays in the static dfuFile even when flashing fails,
                        // so the next DFU open takes it from memory.
                        dfuFile = new DFUFile();
                        ret = dfuFile.dfu_load_data(firmwareBuf,firmwareBuf.length,
                                DFUFile.suffix_req.MAYBE_SUFFIX,DFUFile.prefix_req.MAYBE_PREFIX);
                        if(ret == 0) {
                            DFUDevice dfuDevice = new DFUDevice(usbDevice, usbManager.openDevice(usbDevice));
                            ret = dfuDevice.dfuse_do_dnload(1024,dfuFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            // A successful flash is reported as 2, which keeps it apart from the 0 of an ordinary
            // open.
            if(ret == 0) {
                ret = 2;
            }
            return ret;
        }
        //probe usb serial driver
        if(isNetworkReader()) {
            // The custom table maps these vendor and product IDs to the CDC-ACM driver, so only
            // such devices are found. The first driver and its first port are used.
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(1061, 33113, CdcAcmSerialDriver.class);
            customTable.addProduct(1024, 50010, CdcAcmSerialDriver.class);

            UsbSerialProber prober = new UsbSerialProber(customTable);

            List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);
            if(drivers.isEmpty()) {
                mLogPrinter.e(TAG, "UsbSerialProber find drivers is empty");
                mOpenedDevice = null;
                return -201;
            }

            UsbSerialDriver driver = drivers.get(0);
            //init usbdeviceconnection
            if(null == mUsbDeviceConnection) {
                // Kept across opens; closeUsbDevice and onRunError null these, so the next open
                // creates them again.
                mUsbDeviceConnection = usbManager.openDevice(driver.getDevice());
            }
            //init usbserialport
            if(null == mSerialPort) {
                mSerialPort = driver.getPorts().get(0);
            }
            //init network usb reader
            int ret = initNetworkReader();
            // A failed first command leaves the device unmarked, so a retry with the same device
            // runs the full path.
            if(ret != 0){
                mOpenedDevice = null;
                return ret;
            }
        }
        return super.openDevice(usbManager, usbDevice);
    }

    /**
     * Stops the transfer and polling threads and asks the reader to disconnect. The USB side is
     * released later, when the reader's replies arrive in onNewData with bIsCloseDevice set.
     * Always returns 0.
     */
    @Override
    public int closeDevice() {
        mOpenedDevice = null;
        sectorCount = 0;
        buffers.clear();
        try {
            //close data thread flag
            bTransDataFlag = false;
            //close usb device flag
            bIsCloseDevice = true;
            //wait data thread finish
            if(null != mTransferDataThread) {
                // Blocks until SocketThread leaves its loop, which can take as long as a pending
                // socket read or connect timeout.
                mTransferDataThread.join();
            }
            // Status 98 follows COMMAND_NOTICE_UPGRADE, which has already closed the port, so no
            // disconnect frame is sent.
            if(paras.isConnected != 98) {
                disconnect();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stops the IO manager before closing the port it reads from, then closes the connection,
     * marks the reader closed (97) and reports it.
     */
    private void closeUsbDevice() {
        if (mSerialIoManager != null && mSerialIoManager.getState() == SerialInputOutputManager.State.RUNNING) {
            mSerialIoManager.stop();
        }
        mSerialIoManager = null;
        try {
            if(null != mSerialPort) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(null != mUsbDeviceConnection) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        super.closeDevice();
        //change reader status to no opened
        paras.isConnected = 97;
        if(null != mCallback) {
            mCallback.updateReaderStatus(paras);
        }
    }

    /**
     * Chooses the first command of the open sequence from paras.connectionType. Type 1 asks for
     * the platform parameters, or connects at once if the reader has already requested a
     * connection; any other type asks for the CAT1 status. The reply handlers in onNewData carry
     * the sequence on, and the send result goes back to openDevice.
     */
    private int initNetworkReader() {
        mLogPrinter.d(TAG,"initNetworkReader, connection type:"+paras.connectionType +
                ", print port log:" + PRINT_PORT_LOG);
        if(paras.connectionType == 1) {
            // mark CAT1 status as unavailable for W211-N
            if( mReaderName.contains("W211-N")){
                paras.cat1Status=-1;
            }
            if (replyConnectReq)
                return connectToServ(paras.connectionType);
            else
                return getPlatformParas();
        }
        return getCat1Status();
    }

    /**
     * Returns the XOR of length bytes from offset. The sender appends the XOR of all earlier
     * bytes, so a valid whole frame XORs to zero. For bytes 0x01, 0x02 and 0x04 the checksum is
     * 0x07, and 0x01^0x02^0x04^0x07 = 0.
     */
    private byte calcCheckSum(byte[] data, int offset, int length) {
        byte ret = 0x00;
        for(int i = 0; i < length; i++) {
            ret ^= data[offset+i];
        }
        return ret;
    }

    /**
     * Builds a frame of header, two-byte length, payload and XOR checksum, and writes it with a
     * 1000 ms timeout. Returns 0 on success, -15 for a non-network reader, -1 with no connection
     * or port, -2 when the port will not open or the write times out, and -3 on other IO errors.
     * Synchronized so frames from different threads never interleave.
     */
    private synchronized int sendUsbSerialCmd(byte[] data) {
        if(!isNetworkReader()) {
            return -15;
        }
        if(null == mUsbDeviceConnection || null == mSerialPort) {
            return -1;
        }
        // The length counts the payload plus the checksum byte. A 3-byte command gives 4, stored
        // as 0x04 0x00; a length of 300 is stored as 44 then 1, low byte first.
        int packageLen = 1 + data.length;
        int sendLen = TypeAHeader.length + 2 + packageLen;

        ByteBuffer byteBuffer = ByteBuffer.allocate(sendLen);
        //put header
        byteBuffer.put(TypeAHeader);
        //put len
        byteBuffer.put((byte)(packageLen % 256));
        byteBuffer.put((byte)(packageLen / 256));
        //put cmd
        byteBuffer.put(data,0,data.length);
        //put checkSum
        byte checkSum = calcCheckSum(byteBuffer.array(),0,sendLen-1);
        byteBuffer.put(checkSum);
        try {
            // The port is opened at 115200 baud with 8 data bits, 1 stop bit and no parity, on
            // first use and again after closeUsbDevice or onRunError.
            if(!mSerialPort.isOpen()) {
                mSerialPort.open(mUsbDeviceConnection);
                if(!mSerialPort.isOpen()) {
                    return -2;
                }
                mSerialPort.setParameters(115200, UsbSerialPort.DATABITS_8,
                        UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                if (mSerialPort instanceof CommonUsbSerialPort) {
                    ((CommonUsbSerialPort) mSerialPort).setWriteBufferSize(IO_BUFFER_SIZE);
                }
            }
            //set listener
            if(null == mSerialIoManager) {
                // The IO manager delivers the reader's frames to onNewData. It is created once per
                // port and restarted when stopped, for example by a disconnect reply during close.
                mSerialIoManager = new SerialInputOutputManager(mSerialPort,this);
                mSerialIoManager.setReadBufferSize(IO_BUFFER_SIZE);
                mSerialIoManager.start();
            } else if(mSerialIoManager.getState() == SerialInputOutputManager.State.STOPPED){
                mSerialIoManager.start();
            }
            mSerialPort.write(byteBuffer.array(), WRITE_WAIT_MILLS);

            // "OK" at bytes 8-9 of a 21-byte request: query connection status afterwards
            if (data.length==21&&data[8]==0x4f&&data[9]==0x4b){
                // This query re-enters the synchronized method on the same thread, which Java's
                // reentrant monitors allow.
                getConnectionStatus();
            }

            return 0;
        } catch (SerialTimeoutException e) {
            e.printStackTrace();
            return -2;
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * Starts a poller only when none is alive. It also sets bTransDataFlag, without which the
     * poller would exit at once.
     */
    private void startCheckConnStatus() {
        if(null == checkConnStatusThread || !checkConnStatusThread.isAlive()) {
            checkConnStatusThread = new Thread(new CheckConnStatusThread());
            checkConnStatusThread.setPriority(3);
            bTransDataFlag = true;
            checkConnStatusThread.start();
        }
    }

    /**
     * Treats each delivered buffer as one complete frame. A nonzero XOR drops it and resets
     * sectorCount; otherwise byte 4 picks the handler, and byte 5 holds the exec status in most
     * replies. Empty buffers are ignored.
     */
    @Override
    public void onNewData(byte[] data) {
        if (data.length > 0) {
            byte checkSum = calcCheckSum(data,0,data.length);
            if(checkSum != 0x00) {
                sectorCount = 0;
                mLogPrinter.e(TAG, "checkSum error data len:" + data.length
                        + ", checkSum != 0x00 \r\n" + ReaderLog.toHexString(data, data.length));
                return;
            }
            mLogPrinter.d(TAG, "port onNewData length:"+data.length);
            switch (data[4]) {
                //cat status
                case COMMAND_GET_CAT1_STATUS:
                    // On success, bytes 6 and 7 carry the modem model and status; any failure sets
                    // the status to -1.
                    if(data[5] == COMMAND_EXEC_SUCCEED) {
                        //model,status
                        paras.cat1Model = data[6];
                        paras.cat1Status=data[7];
                    }
                    else{
                        paras.cat1Status=-1;
                    }
                    if(null != mCallback) {
                         mCallback.updateReaderStatus(paras);
                    }
                    // Type 2 has the reader connect by itself and then polls its status; any other
                    // type fetches the platform address so this class can open the socket.
                    if(paras.connectionType == 2) {
                        connectToServ(paras.connectionType);
                        startCheckConnStatus();
                    }
                    else{
                        //get platform address and then connect to paltform
                        getPlatformParas();
                    }
                    break;
                //connect server
                case COMMAND_CONNECT_SERVER:
                    //0:execute success, 1:failed
                    if(paras.connectType==2&&
                            data[5] == COMMAND_EXEC_SUCCEED && data[6] == 0x02) {
                        // Polling starts only when the reader confirms a type-2 connection with
                        // 0x02 in byte 6.
                        startCheckConnStatus();
                    }
                    break;
                //connection status
                case COMMAND_GET_CONNECTION_STATUS:
                    // Byte 6 is the new isConnected value and byte 7 the connection type. A drop
                    // in value, for example from the initial 2 to 0, counts as connecting: polling
                    // slows to 10 s and openReaderSuccess fires.
                    if(data[5] == COMMAND_EXEC_SUCCEED) {
                        if(null != mCallback) {
                            //从断开连接变为接通
                            if(data[6] < paras.isConnected) {
                                checkInterval = 10000;
                                //main activity open reader from paltform
                                mCallback.openReaderSuccess();
                            }
                            //from paltform to other status
                            paras.isConnected = data[6];
                            paras.connectType = data[7];
                            mCallback.updateReaderStatus(paras);
                        } else {
                            //从断开连接变为接通
                            if(data[6] < paras.isConnected) {
                                checkInterval = 10000;
                            }
                            paras.isConnected = data[6];
                            paras.connectType = data[7];
                       }
                    }
                    break;
                //transmit data
                case COMMAND_TRANS_DATA:
                    // Data frames that arrive while no transfer is running are dropped, not
                    // queued.
                    if(bTransDataFlag) {
                        buffers.offer(data);
                    }
                    break;
                //disconnect
                case COMMAND_DISCONNECT:
                    // After a successful disconnect, a closing reader is marked USB-only;
                    // otherwise the reader is told to connect again with the current type. During
                    // a close the IO manager is stopped whatever the status.
                    if(data[5] == COMMAND_EXEC_SUCCEED) {
                        if(bIsCloseDevice) {
                            paras.isConnected = 1;
                            if(null != mCallback) {
                                mCallback.updateReaderStatus(paras);
                            }
                        } else {
                            connectToServ(paras.connectType);
                        }
                    }
                    if(bIsCloseDevice && null != mSerialIoManager
                            && mSerialIoManager.getState() == SerialInputOutputManager.State.RUNNING) {
                        mSerialIoManager.stop();
                    }
                    break;
                //get licence
                case COMMAND_GET_CERT:

                    if(data[5] == COMMAND_EXEC_SUCCEED) {
                        // Byte 2, the low byte of the frame length, gives the number of
                        // certificate bytes copied from byte 7 into paras.authData. The socket
                        // connection starts after the copy.
                        System.arraycopy(data, 7, paras.authData, 0, data[2]);
                        connToReaderServ();
                    }
                    break;
                //get platform paras (connect type, use cache, port, platform address)
                case COMMAND_GET_PLATFORM_PARAS:
                    if(data[5] == COMMAND_EXEC_SUCCEED) {

                        // Fixed offsets: type in byte 7 and cache flag in byte 8. The port is in
                        // bytes 9 and 10, low byte first, so 0x90 and 0x1F give 144 + 31*256 =
                        // 8080. The address text runs from byte 11 up to, but not including, the
                        // checksum byte.
                        paras.connectType = data[7];
                        paras.useCache = data[8];
                        paras.port = (data[9] & 0xFF) + (data[10] & 0xFF) * 256;
                        paras.platformUrl = new String(data, 11, data.length - 12);
                        // isReadyConnect is set by a connection request that came before any
                        // address was known. With no such request and no transfer running, the
                        // reader is told to disconnect.
                        if (isReadyConnect) {
                            mLogPrinter.d(TAG,"获取平台地址成功，开始连接...");
                            connToReaderServ();
                            isReadyConnect = false;
                        } else if (!bTransDataFlag) {
                            //when open reader, get platform address
                            //failed to connect platform, so don't connect net, and close idle socket
                            disconnect();
                        }
                    }
                    break;
                //peripheral request connection
                case COMMAND_REQUEST_CONNECTION:
                    // The request is answered with COMMAND_REQUEST_CONNECTION success, either here
                    // when the socket is already up or by createConnToServ once it connects. That
                    // is why replyConnectReq stays set until then.
                    if (data[5] == COMMAND_EXEC_SUCCEED) {
                        replyConnectReq=true;
                        if (mSocket!=null&&mSocket.isConnected()){
                            byte[] send={ COMMAND_REQUEST_CONNECTION,COMMAND_EXEC_SUCCEED, 0x00};
                            sendUsbSerialCmd(send);
                            replyConnectReq=false;
                        }
                        else if(paras.platformUrl.length()>0&&paras.port>0){
                            // A known address and port lead straight to the socket connection.
                            mLogPrinter.d(TAG,"连接平台地址:"+paras.platformUrl
                                    +"平台端口号:"+paras.port);
                            connToReaderServ();
                            isReadyConnect = false;
                        }
                        else {
                            // Without an address, the parameters are fetched first; the
                            // COMMAND_GET_PLATFORM_PARAS handler then connects because
                            // isReadyConnect is true.
                            mLogPrinter.d(TAG,"无平台地址，准备连接...");
                            isReadyConnect = true;
                            getPlatformParas();
                        }
                    }
                    break;
                //update paltform connection status
                case COMMAND_UPDATE_CONNECTION_STATUS:
                    // Reply to the status update that closeSocket(true) sends. During a close it
                    // releases the USB side; otherwise it asks the reader to reconnect, so a
                    // dropped socket leads back to a new connection.
                    if(data[5] == COMMAND_EXEC_SUCCEED ) {
                        if (bIsCloseDevice) {
                            closeUsbDevice();
                        } else {
                            connectToServ(paras.connectType);
                        }
                    }
                    break;
                //look up to new firmware version latest version
                case COMMAND_REQUEST_DOWNLOAD_FIRMWARE:
                    // Payload from byte 5: version text, one space, 16 MD5 bytes and one separator
                    // byte. After that come the URL, an optional space and step byte, and finally
                    // the checksum.
                    int keyWordPos = 0;
                    for(int offset = 5; offset < data.length; offset++) {
                        if(data[offset] == ' ') {
                            break;
                        }
                        keyWordPos++;
                    }
                    // keyWordPos is the version length. For "V1.2" it is 4, so the MD5 starts at
                    // byte 10 and the URL at 23 + 4 = 27, after the separator at byte 26.
                    firmwareVer = new String(data, 5, keyWordPos);
                    System.arraycopy(data,5+keyWordPos+1,md5,0,16);
                    //get firmware file url
                    int offset = 23 + keyWordPos;
                    // This count includes the ending space, hence the minus one below. With no
                    // space the count runs to the end of the frame, and the minus one drops the
                    // checksum byte.
                    keyWordPos = 0;
                    for(int i = offset; i <  data.length; i++) {
                        keyWordPos++;
                        if(data[i] == ' ') {
                            break;
                        }
                    }
                    httpUrl = new String(data, offset, keyWordPos-1);
                    //next upgrade step follows the url
                    if(offset + keyWordPos < data.length && data[offset+keyWordPos-1] == ' ') {
                        // The step byte is read only when a space ended the URL and another byte
                        // follows it.
                        nextUpgradeStep = data[offset + keyWordPos];
                    }
                    //downlod firmware or upgrade firmware
                    if(nextUpgradeStep == 0x30) {
                        // Sends downloadAns as it stands now; the upgrade thread started below
                        // updates it only afterwards, so its result reaches the reader with a
                        // later request.
                        sendUsbSerialCmd(downloadAns);
                    }
                    else if (null != mCallback) {
                        paras.isConnected = 5;
                        mCallback.updateReaderStatus(paras);
                    }
                    //stop trans data from server thread
                    bTransDataFlag = false;
                    // The transfer thread is stopped and awaited before the download, so no socket
                    // traffic runs during the upgrade. This join and the one below block the
                    // serial listener thread.
                    try {
                        if(null != mTransferDataThread) {
                            mTransferDataThread.join();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A download still running is awaited instead of starting a second one; a new
                    // thread starts only when none is alive.
                    if(null != mUpgradeThread && mUpgradeThread.isAlive()) {
                        try {
                            mUpgradeThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mUpgradeThread = new UpgradeFirmwareThread();
                        mUpgradeThread.start();
                    }
                    break;
                case COMMAND_GET_FIRMWARE:
                    // The start address is four bytes and the length two, both low byte first:
                    // bytes 00 04 00 00 and 00 02 ask for 512 bytes from offset 1024.
                    int startAddr = ((data[5]&0xFF) |((data[6]<<8) & 0xFF00)
                            | ((data[7]<<16) & 0xFF0000)  | ((data[8]<<24) & 0xFF000000) );
                    int readLen = ((data[9]&0xFF) | ((data[10]<<8) & 0xFF00));
                    // A request that runs past the image gets no reply.
                    if(startAddr + readLen <= firmwareBuf.length) {
                        // Reply: command, success status, the six request bytes echoed back, then
                        // the image bytes.
                        byte[] sendData = new byte[2 + 6 + readLen];
                        sendData[0] = COMMAND_GET_FIRMWARE;
                        sendData[1] = 0x00;
                        System.arraycopy(data, 5, sendData, 2, 6);
                        System.arraycopy(firmwareBuf, startAddr, sendData, 8, readLen);
                        sendUsbSerialCmd(sendData);
                    }
                    break;
                //upgrade firmware
                case COMMAND_NOTICE_UPGRADE:
                    // The port is released, and status 98 makes a later closeDevice skip the
                    // disconnect command.
                    closeUsbDevice();
                    paras.isConnected = 98;
                    if(null != mCallback) {
                        mCallback.updateReaderStatus(paras);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs when the IO manager fails. It releases the serial objects like closeUsbDevice, but
     * without the superclass close, then sets status 1 and closes the socket. The status update
     * that closeSocket(true) sends returns -1, because the port is already null.
     */
    @Override
    public void onRunError(Exception e) {
        mLogPrinter.e(TAG, "UsbIOManager onRunError:"+e.toString());
        if(null != mSerialIoManager && mSerialIoManager.getState() == SerialInputOutputManager.State.RUNNING) {
            mSerialIoManager.stop();
        }
        mSerialIoManager = null;
        try {
            if(null != mSerialPort) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if(null != mUsbDeviceConnection) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        //change reader status to only connect usb
        paras.isConnected = 1;
        //close socket
        closeSocket(true);
    }

    /**
     * Polls the reader's connection status every checkInterval ms until bTransDataFlag is cleared.
     * The flag is checked again after the sleep, so a close during the wait sends nothing.
     */
    class CheckConnStatusThread implements Runnable {
        @Override
        public void run() {
            while(bTransDataFlag) {
                SystemClock.sleep(checkInterval);
                if(bTransDataFlag) {
                    getConnectionStatus();
                } else {
                    break;
                }
            }
        }
    }

    // read the native descriptor value of a FileDescriptor via reflection
    private int getSockFD(FileDescriptor fd) {
        // Returns -1 whenever the reflective read fails.
        int val = -1;
        try {
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            val = field.getInt(fd);
            field.setAccessible(false);
            return val;
        } catch (Exception e) {
            e.printStackTrace();
            return val;
        }
    }

    /**
     * Returns true when the socket is, or becomes, connected, and false when resolution or
     * connecting fails. Connecting can block for up to SOCKET_TIME_OUT, on the serial thread when
     * reached through connToReaderServ.
     */
    private boolean createConnToServ() {
        // Resolution runs once and the list is reused for every reconnect; a failed lookup leaves
        // it null, so the next call tries again.
        if(null == serverIPs) {
            serverIPs = getIPAddressFromHost(paras.platformUrl);
            if(null == serverIPs) {
                return false;
            }
            serverIP = serverIPs[0];
        }
        // The lock keeps closeSocket from closing the socket while it is being created or
        // connected.
        synchronized (mSocketLock) {
            if(null == mSocket) {
               mSocket = new Socket();
                // A fresh socket re-arms openReaderSuccess, so it fires once per newly created
                // socket.
                isOpenReader = true;
            }
            try {
                if(!mSocket.isConnected()) {
                    SocketAddress socketAddress = new InetSocketAddress(serverIP, paras.port);
                    mSocket.setKeepAlive(true);
                    mSocket.connect(socketAddress, SOCKET_TIME_OUT);
                    // The 4000 ms read timeout makes a silent server end SocketThread; Nagle is
                    // turned off so short frames go out at once.
                    mSocket.setSoTimeout(SOCKET_TIME_OUT);
                    mSocket.setTcpNoDelay(true);
                    mSocket.setSendBufferSize(IO_BUFFER_SIZE);
                    mSocket.setReceiveBufferSize(IO_BUFFER_SIZE);
                    inputStream = mSocket.getInputStream();
                    outputStream = mSocket.getOutputStream();
                    //first connect to server, reset sectorCount and buffers
                    sectorCount = 0;
                    // Frames queued before the connection existed are dropped, so the server sees
                    // no stale data.
                    buffers.clear();
                    //reply per connect
                    if(replyConnectReq) {
                        byte[] send={ COMMAND_REQUEST_CONNECTION,COMMAND_EXEC_SUCCEED, 0x00};
                        sendUsbSerialCmd(send);
                        replyConnectReq=false;
                    }
                    //change reader status
                    paras.isConnected = 0;
                    paras.connectType=1;
                    paras.platformIP=serverIP;
                    //callback
                    if(null != mCallback) {
                        // Every new connection reports status 0 with type 1; openReaderSuccess
                        // fires only on the first connect of this socket object.
                        if(isOpenReader) {
                            mCallback.openReaderSuccess();
                            isOpenReader=false;
                        }
                        mCallback.updateReaderStatus(paras);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure switches to the last resolved address, so with two addresses the
                // retry dials the second. The half-open socket is closed and nulled, so the next
                // call starts fresh.
                serverIP = serverIPs[serverIPs.length-1];
                try {
                    if(null != mSocket) {
                        if(null != inputStream) {
                            inputStream.close();
                        }
                        if(null != outputStream) {
                            outputStream.close();
                        }
                        mSocket.close();
                        mSocket = null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Forwards queued frames one at a time and relays the server's replies to the reader,
     * reconnecting between frames when needed. It ends on a cleared flag, a socket timeout or an
     * IO error and closes the socket each time; only the error exits notify the reader.
     */
    class SocketThread implements Runnable {
        @Override
        public void run() {
            try {
                byte[] data;
                int readLen = -1;
                long sendSectorTime = 0;
                while (bTransDataFlag) {
                    //first check socket connected.
                    if(!createConnToServ()) {
                        // After a failed connect it waits 1 s. It then still checks the queue,
                        // which is dropped while the socket is down.
                        SystemClock.sleep(CONNECT_RETRY_INTERVAL);
                    }
                    //write data to socket
                    if(!buffers.isEmpty()) {
                        if(null != mSocket && mSocket.isConnected()) {
                            data = buffers.poll();
                            //compare data is the lastest sector of one pic data.
                            needRecvData = true;

                            // A sector frame's payload starts with 0x15 0x0D 0x0E. With sectors at
                            // 0, 200, 350 and 600 ms: sector 1 waits for nothing, and sectors 2
                            // and 3 come within 500 ms of the previous one and wait for nothing.
                            // Sector 4 always waits.
                            if ( data[5] ==0x15 &&data[6] == 0x0D &&data[7] ==0x0E){
                                    sectorCount++;
                                if(sectorCount == FIRST_SECTOR_COUNT) {
                                    sendSectorTime = System.currentTimeMillis();
                                    //reader not return data at the first sector
                                    needRecvData = false;
                                } else if(sectorCount < LAST_SECTOR_COUNT){
                                    long curTime = System.currentTimeMillis();
                                    // A sector 2 or 3 that comes 500 ms or more after the previous
                                    // one waits for a reply, and the timestamp is left unchanged.
                                    if((curTime - sendSectorTime) < SEND_SECTOR_TO_SERVER_INTERVAL) {
                                        sendSectorTime = curTime;
                                        //reader not return data at the first sector
                                        needRecvData = false;
                                    }
                                }
                            } else {
                                // Before a non-sector frame that follows sectors, bytes the server
                                // sent for those sectors are read and discarded, so they are not
                                // taken as this frame's reply. The read blocks up to the socket
                                // timeout when nothing is pending.
                                if(sectorCount >= FIRST_SECTOR_COUNT){
                                    while ((readLen = inputStream.read(recvBuf, 0,RECV_FROM_SERVER_BUFFER_SIZE)) != -1) {
                                        if(inputStream.available() > 0) {

                                        } else  {
                                            break;
                                        }
                                    }
                                    mLogPrinter.d(TAG,"sectorCount is not zero, read before write len:"+readLen);
                                }
                                sectorCount = 0;
                            }
                            // The five leading bytes (header, length, command) and the trailing
                            // checksum are stripped, so only the payload reaches the server.
                            outputStream.write(data, 5, data.length-6);
                            outputStream.flush();
                            mLogPrinter.d(TAG, "socket outputStream write data len:"+(data.length-6));
                            while(needRecvData) {
                                //chunks of one reply are gathered after each other in recvBuf
                                int recvLen = 0;
                                // Gathers one reply: after each read it goes on only while more
                                // bytes are already available, and it stops when recvBuf is full.
                                while (recvLen < RECV_FROM_SERVER_BUFFER_SIZE && (readLen = inputStream.read(recvBuf,
                                        recvLen, RECV_FROM_SERVER_BUFFER_SIZE - recvLen)) != -1) {
                                    recvLen += readLen;
                                    if(inputStream.available() > 0) {

                                    } else  {
                                        break;
                                    }
                                }
                                // The gathered total replaces readLen, so a reply split over
                                // several reads is forwarded as one frame.
                                if (recvLen > 0) {
                                    readLen = recvLen;
                                }

                                if (readLen > 0) {
                                    mLogPrinter.d( TAG, "socket inputStream read data len:" + readLen);
                                    // A reply starting 0x01 0x3F 0x02 ends the wait only if the
                                    // buffer text holds "OK" and not "Upgrade"; any other such
                                    // reply is forwarded and reading goes on.
                                    if (recvBuf[0] == 0x01 &&
                                            recvBuf[1] == 0x3F &&
                                            recvBuf[2] == 0x02) {
                                        String str = new String(recvBuf);
                                        if (!str.contains("Upgrade") && str.contains("OK")) {
                                            //auth ok, write to device
                                            needRecvData = false;
                                            needSetServerInterval = true;
                                            mLogPrinter.d(TAG, "reader auth ok");
                                        }
                                    }
                                    else {
                                        //reply received, stop waiting
                                        needRecvData = false;
                                    }

                                    // Every reply, including those that keep the wait going, goes
                                    // back to the reader as a COMMAND_TRANS_DATA frame.
                                    byte[] writeBuf = new byte[readLen+1];
                                    writeBuf[0] = COMMAND_TRANS_DATA;
                                    System.arraycopy(recvBuf, 0,writeBuf,1,readLen);
                                    sendUsbSerialCmd(writeBuf);
                                }
                                else if(readLen == -1) {
                                    break;
                                }
                                SystemClock.sleep(RECV_LOOP_INTERVAL);
                            }
                            if(needSetServerInterval) {
                                // The keepalive command goes out only while
                                // isSetSocketKeepaliveTime is true. It carries two 16-bit values,
                                // low byte first, each 0x0258 = 600.
                                if(isSetSocketKeepaliveTime) {
                                    needSetServerInterval = false;
                                    //set keepalive time (0x0258, 0x0258)
                                    byte[] sendData = {COMMAND_SET_KEEPALIVE_TIME,0x58,0x02,0x58,0x02};
                                    sendUsbSerialCmd(sendData);
                                }
                            }
                            // Once the fourth sector has been answered, the count restarts at
                            // zero.
                            if (sectorCount == LAST_SECTOR_COUNT) {
                                sectorCount = 0;
                            }
                        } else {
                            // With the socket down, the whole queue is dropped, not just one
                            // frame.
                            buffers.clear();
                        }
                    } else {
                        SystemClock.sleep(RECV_LOOP_INTERVAL);
                    }
                }
                // This exit follows a cleared flag, so closeSocket sends no status update to the
                // reader.
                mLogPrinter.d( TAG,  "exit transfer data thread, close socket");
                closeSocket(false);
            }
            catch (SocketTimeoutException e) {
                mLogPrinter.e(TAG, "close socket because of " + e.getMessage());
                // A timeout also moves serverIP to the last resolved address for the next connect.
                serverIP = serverIPs[serverIPs.length-1];
                closeSocket(true);
            }
            catch (IOException e) {
                mLogPrinter.e(TAG, "close socket because of " + e.getMessage());
                closeSocket(true);
            }
        }
    }

    /**
     * Guards creating and closing mSocket and its streams across the transfer thread, the serial
     * thread and closeDevice's callers.
     */
    private final Object mSocketLock = new Object();
    /**
     * Stops both worker loops, drops queued frames and closes the socket. With isNoticeReader it
     * also sends COMMAND_UPDATE_CONNECTION_STATUS with config 1, whose reply makes the reader
     * reconnect unless a close is pending. It always ends with status 1 and a callback.
     */
    private void closeSocket(boolean isNoticeReader) {
        // Clearing the flag without joining lets SocketThread call this on its own exit without
        // waiting on itself.
        bTransDataFlag = false;
        sectorCount = 0;
        buffers.clear();
        synchronized (mSocketLock) {
            try {
                if(null != mSocket) {
                    if(null != inputStream) {
                        inputStream.close();
                    }
                    if(null != outputStream) {
                        outputStream.close();
                    }
                    mSocket.close();
                    mSocket = null;
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        //switch to only connect usb
        if(isNoticeReader) {
            updateNetworkStatus((byte) 1);
        }
        //change reader status
        paras.isConnected = 1;
        //callback
        if(null != mCallback) {
            mCallback.updateReaderStatus(paras);
        }
    }

    //update firmware
    private class UpgradeFirmwareThread extends Thread {

        /**
         * Downloads the image at httpUrl into memory, then records its length and the MD5 result
         * in downloadAns. For step 0x31 it parses the image, saves it and tells the reader to
         * upgrade. Failures are reported only through downloadAns.
         */
        @Override
        public void run() {
            InputStream httpDownloadStream = null;
            ByteArrayOutputStream baos = null;
            FileOutputStream fileOutputStream = null;
            try {
                mLogPrinter.d(TAG,"start download firmware:"+httpUrl);
                // The exec status is reset first, so a failure from an earlier attempt does not
                // persist.
                downloadAns[1] = COMMAND_EXEC_SUCCEED;
                URL url = new URL(httpUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Stored low byte first in bytes 3 to 6: 70000 (0x00011170) gives 0x70, 0x11,
                // 0x01, 0x00. A length of -1, returned when the server sends none, fills all four
                // bytes with 0xFF.
                int length = conn.getContentLength();
                downloadAns[6] = (byte) ((length>>24) & 0xFF);
                downloadAns[5] = (byte) ((length>>16) & 0xFF);
                downloadAns[4] = (byte) ((length>>8) & 0xFF);
                downloadAns[3] = (byte) ((length) & 0xFF);

                httpDownloadStream = conn.getInputStream();
                int readLen = -1;
                baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // firmwareBuf is replaced only after the body is fully read, so
                // COMMAND_GET_FIRMWARE serves the earlier image until then.
                while ((readLen = httpDownloadStream.read(buf)) != -1) {
                    baos.write(buf, 0, readLen);
                }
                baos.flush();
                firmwareBuf = baos.toByteArray();
                conn.disconnect();
                // encryptMD5 returns null for an empty body, which never equals the expected
                // digest, so an empty download counts as a mismatch.
                byte[] curMd5 = encryptMD5(firmwareBuf);
                boolean isCorrectFirmware = Arrays.equals(md5,curMd5);
                if(isCorrectFirmware) {
                    downloadAns[2] = 0x00;
                    // Only step 0x31 prepares and announces the image; other steps just leave
                    // downloadAns updated.
                    if(nextUpgradeStep==0x31) {
                        if (null != mCallback) {
                            paras.isConnected = 5;
                            mCallback.updateReaderStatus(paras);
                        }

                        dfuFile = new DFUFile();
                        int ret = dfuFile.dfu_load_data(firmwareBuf, firmwareBuf.length,
                                DFUFile.suffix_req.MAYBE_SUFFIX, DFUFile.prefix_req.MAYBE_PREFIX);
                        if(ret == 0) {
                            if (null != mContext) {
                                // Named after the last URL path segment; openDevice picks the file
                                // up later only if that name ends in ".dfu".
                                String fileName = httpUrl.substring(httpUrl.lastIndexOf('/') + 1);
                                mLogPrinter.d(TAG,"context is exsit, save dfu file "+fileName);
                                fileOutputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                                fileOutputStream.write(firmwareBuf);
                                fileOutputStream.flush();
                            }
                            // Announces the upgrade; the reader's COMMAND_NOTICE_UPGRADE frame
                            // then closes the port in onNewData.
                            byte[] sendData = {COMMAND_NOTICE_UPGRADE,COMMAND_EXEC_SUCCEED,0x00};
                            sendUsbSerialCmd(sendData);
                        } else {
                            // An image that fails to parse is dropped, so a later DFU open falls
                            // back to storage.
                            dfuFile = null;
                            byte[] sendData = {COMMAND_NOTICE_UPGRADE,COMMAND_EXEC_FAILED,0x00};
                            sendUsbSerialCmd(sendData);
                        }
                    }
                } else {
                    downloadAns[2] = 0x03;//FIRMWARE_MISMATCH
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Both exception kinds give a failed exec status with code 0x02.
                downloadAns[1] = COMMAND_EXEC_FAILED;
                downloadAns[2] = 0x02;//DOWNLOAD_FILE_FAILED
            } catch (IOException e) {
                e.printStackTrace();
                downloadAns[1] = COMMAND_EXEC_FAILED;
                downloadAns[2] = 0x02;
            } finally {
                try {
                    if(null != baos) {
                        baos.close();
                    }
                    if(null != httpDownloadStream) {
                        httpDownloadStream.close();
                    }
                    if(null != fileOutputStream) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the 16-byte MD5 digest, or null for null or empty input or when MD5 is unavailable.
     */
    private static byte[] encryptMD5(byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the platform host to all its addresses as text, and a literal IP resolves to
     * itself; an unknown host gives null.
     */
    private String[] getIPAddressFromHost(String platformUrl) {
        try {
            String[] ips = null;
            InetAddress[] addresses = InetAddress.getAllByName(platformUrl);
            if(null != addresses && addresses.length > 0) {
                ips = new String[addresses.length];
                for(int index = 0; index < addresses.length; index++) {
                    ips[index] = addresses[index].getHostAddress();
                }
            }
            return ips;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each helper below leads its payload with the command byte and returns sendUsbSerialCmd's
     * code; the reply is handled in the matching case of onNewData.
     */
    private int getCat1Status() {
        byte[] cmd={COMMAND_GET_CAT1_STATUS,0,0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * The connection type goes in the second byte.
     */
    private int connectToServ(byte connectType) {
        byte[] cmd={COMMAND_CONNECT_SERVER,connectType, 0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * Called by the poller and after an "OK" data frame; the reply updates isConnected and
     * connectType.
     */
    private int getConnectionStatus() {
        byte[] cmd={COMMAND_GET_CONNECTION_STATUS,0,0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * The command byte is prefixed to a copy of data; the bytes themselves are sent unchanged.
     */
    private int writeDataToReader(byte[] data) {
        byte[] sendData = new byte[data.length+1];
        sendData[0] = COMMAND_TRANS_DATA;
        System.arraycopy(data,0,sendData,1,data.length);
        return sendUsbSerialCmd(sendData);
    }

    private int disconnect() {
        byte[] cmd={COMMAND_DISCONNECT,0,0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * Same framing as writeDataToReader, under COMMAND_SET_CERT.
     */
    private int setLicence(byte[] data) {
        byte[] sendData = new byte[data.length+1];
        sendData[0] = COMMAND_SET_CERT;
        System.arraycopy(data,0,sendData,1,data.length);
        return sendUsbSerialCmd(sendData);
    }

    /**
     * A successful reply copies the certificate and opens the socket connection.
     */
    private int getLicence() {
        byte[] cmd={COMMAND_GET_CERT,0,0};
        return sendUsbSerialCmd(cmd);
    }

    private int setPlatformParas(byte[] data) {
        byte[] sendData = new byte[data.length+1];
        sendData[0] = COMMAND_SET_PLATFORM_PARAS;
        System.arraycopy(data,0,sendData,1,data.length);
        return sendUsbSerialCmd(sendData);
    }

    /**
     * The reply fills in type, cache flag, port and address.
     */
    private int getPlatformParas() {
        byte[] cmd={COMMAND_GET_PLATFORM_PARAS,0,0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * closeSocket sends config 1 through this.
     */
    private int updateNetworkStatus(byte config) {
        byte[] cmd={COMMAND_UPDATE_CONNECTION_STATUS,config,0};
        return sendUsbSerialCmd(cmd);
    }

    /**
     * Runs the first connect attempt on the calling thread, then starts SocketThread, and only
     * while the flag is clear, so repeated calls start no second thread. Returns 0 whether or not
     * the connect succeeded.
     */
    private int connToReaderServ() {
        if(!bTransDataFlag) {
            bTransDataFlag = true;
            createConnToServ();
            mTransferDataThread = new Thread(new SocketThread());
            mTransferDataThread.start();
        }
        return 0;
    }
    /**
     * The handlers in onNewData and the close paths check this for null before calling it.
     */
    private ReaderCallback mCallback = null;

    /**
     * Stores the callback without reporting the current status.
     */
    public void setCallback(ReaderCallback callback) {
        mCallback = callback;
    }

    /**
     * Pushes the current status at once, so the callback must not be null. Always returns 0.
     */
    public int setReaderCallback(ReaderCallback callback) {
        // 监听阅卷区回调
        mCallback = callback;
        mCallback.updateReaderStatus(paras);
        return 0;
    }

    /**
     * Sets both type fields to the same value and clears a pending close. It has to run before
     * openDevice, because initNetworkReader reads connectionType there. Always returns 0.
     */
    public int setTransferType(int type) {
        bIsCloseDevice = false;
        paras.connectionType = (byte) type;
        paras.connectType=(byte)type;
        return 0;
    }

    static{
        // Loads the library behind setKeepAliveTime on class initialization; if it is missing, the
        // class fails to initialize.
        System.loadLibrary("reader-sdk-util");
    }
    /**
     * Its methods are called from the serial listener, transfer and polling threads, not from the
     * main thread.
     */
    public abstract static class ReaderCallback {
        // 阅卷区状态回调
        public abstract void updateReaderStatus(final Info.ReaderParas readerParas);
        // 打开阅卷区成功
        public void openReaderSuccess(){ }
        /**
         * A no-op default, so subclasses override only what they use.
         */
        public void onReaderError(){ }
    }

}
