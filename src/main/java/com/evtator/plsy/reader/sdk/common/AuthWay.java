/*
 * Defines five authorization modes, each carrying an int code equal to its ordinal, with
 * conversion from an int code and Parcelable support so a mode can be passed between Android
 * components.
 */
package com.evtator.plsy.reader.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 授权方式
 */
public enum AuthWay implements Parcelable {
	
	UNLIMIT(0),
	BY_DEVMODEL(1),
	BY_MCUVERSION(2),
	BY_SAMID(3),
	NO_PERMIT(4);
	
	private int value;
	
	private AuthWay(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
    /**
     * Any code outside 0 to 3, including 4 and negative values, maps to NO_PERMIT.
     */
    public static AuthWay valueOf(int value){
    	switch(value){
    		case 0:
    			return UNLIMIT;
    		case 1:
    			return BY_DEVMODEL;
    		case 2:
    			return BY_MCUVERSION;
    		case 3:
    			return BY_SAMID;
    		default:
    			return NO_PERMIT;
    	}
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes the ordinal rather than value; createFromParcel indexes values() with it, which
		// matches the codes only while declaration order does.
		parcel.writeInt(ordinal());	
	}
	
	public static final Creator<AuthWay> CREATOR = new Creator<AuthWay>() {
		@Override
		public AuthWay createFromParcel(Parcel source) {
			// An int outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
			return AuthWay.values()[source.readInt()];
		}
		
		@Override
		public AuthWay[] newArray(int size) {
			return new AuthWay[size];
		}
	};
}
