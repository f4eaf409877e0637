package com.evtator.plsy.reader.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

/**
 * Starts with a plain USBReader. SDT_OpenPort swaps in a USBSerialReader for certain product
 * names, and the last transfer type and callback set are held here and applied to each new one.
 */
public class USBImpl extends CommonImpl {
    private static final String TAG = "USBImpl";
    private USBReader mReader;//USBSerialReader
    private int mTransferType = -1;
    private USBSerialReader.ReaderCallback mReaderCallback;
    private Context mContext;

    public USBImpl() {
        mReader = new USBReader();
        setFrame(mReader.getFrame());
    }

    @Override
    public int SDT_OpenPort(UsbManager manager, UsbDevice device) {
        // A null product name keeps the current reader. Any listed name builds a fresh
        // USBSerialReader on every open, replacing the one before.
        if(device.getProductName()!=null
                && (device.getProductName().equals("iDR212")
                || device.getProductName().contains("iDR213")
                || device.getProductName().equals("W211")
                || device.getProductName().contains("W211-N1")
                || device.getProductName().equals("STM32 DFU")
        ))
        {
            Log.d(TAG, "open network reader " + device.getProductName());
            // USBSerialReader 设备在这里处理
            mReader = new USBSerialReader();
            setFrame(mReader.getFrame());
            // -1 means setTransferType was never called, so the serial reader keeps its own
            // default.
            if(mTransferType > -1) {
                ((USBSerialReader)mReader).setTransferType(mTransferType);
            }
            if(mReaderCallback != null) {
                ((USBSerialReader)mReader).setCallback(mReaderCallback);
            }
            // The context reaches only the serial reader, so setAppContext must come before
            // SDT_OpenPort.
            mReader.setContext(mContext);
        }

        return mReader.openDevice(manager, device);
    }


    @Override
    public int SDT_ClosePort() {
        return mReader.closeDevice();
    }


    @Override
    public void setAppContext(Context context) {
        mContext = context;
    }

    @Override
    public int smartLockOpen(int faceID, byte mode, byte operateCode) {
        return mReader.smartLockOpen(faceID, mode, operateCode);
    }

    @Override
    public int smartLockGetIMEI(byte[] imei) {
        	/* error code
	     * SDT_OK		0
	     * CMDFAIL		-7
	     * ERRINVALID	-9
	     * INPUTKEYTYPEERR 暂时无效
	    */
        return mReader.smartLockGetIMEI(imei);
    }

    @Override
    public int RTN_TypeACheckProgramCode(byte[] ProgramCode) {
        return mReader.typeACheckProgramCode(ProgramCode);
    }

    @Override
    public int typeASetBBReaderMode(byte type) {
        return mReader.typeASetBBReaderMode(type);
    }


    @Override
    public int setReaderCallback(USBSerialReader.ReaderCallback callback) {
        // Held for every serial reader SDT_OpenPort creates later. The plain reader never gets it,
        // and 0 is returned anyway.
        mReaderCallback = callback;
        if(mReader instanceof USBSerialReader) {
            Log.d(TAG, "setReaderCallback network reader");
            return ((USBSerialReader)mReader).setReaderCallback(callback);
        }
        return  0;
    }
    @Override
    public int setTransferType(int type) {
        // Held like the callback. It reaches only serial readers, and 0 is returned regardless.
        mTransferType = type;
        if(mReader instanceof USBSerialReader) {
            return ((USBSerialReader)mReader).setTransferType(type);
        }
        return 0;
    }
}
