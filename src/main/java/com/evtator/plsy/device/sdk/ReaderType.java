/*
 * Lists the ways a card reader can be attached, each tagged with a numeric code, and maps codes
 * back to constants. Parcelling uses the ordinal rather than the code, read back by indexing
 * values().
 */
package com.evtator.plsy.device.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * 读卡器接入方式定义
 */

public enum ReaderType implements Parcelable{
	/**
	 * 串口方式接入
	 */
	SERIAL(1),
	
	/**
	 * USB-CCID方式接入
	 */
	CCID(2),
	
	/**
	 * CI-14T使用的猫口接入方式
	 */
	USB(3),
	
	/**
	 * 未知方式接入（默认使用CI-14T方式）
	 */
	UNKNOWN(255);
	
	private int value;
	
	private ReaderType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Any code without a case, including UNKNOWN's own 255, maps to USB rather than UNKNOWN. So
	 * valueOf(UNKNOWN.getValue()) returns USB.
	 */
	public static ReaderType valueOf(int value)
	{
		switch(value)
		{
		case 1: return SERIAL;
		case 3: return USB;
		case 2: return CCID;
		default: return USB;
		}
	}
	
	/**
	 * Parcelable
	 */
	
	public static final Parcelable.Creator<ReaderType> CREATOR = new Parcelable.Creator<ReaderType>() 
	{
	    // 实现从source中创建出ReaderType对象
	    @Override
	    public ReaderType createFromParcel(Parcel source) 
	    {
	        // The index is the ordinal (0 SERIAL, 1 CCID, 2 USB, 3 UNKNOWN), not the code. Any
	        // other value throws ArrayIndexOutOfBoundsException.
	        int index = source.readInt();
	        
	        return values()[index];
	    }

	    @Override
	    public ReaderType[] newArray(int size) {
	        return new ReaderType[size];
	    }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.ordinal());
	}
}
