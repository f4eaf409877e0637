/*
 * Lists the supported device models, each tagged with a fixed numeric code. valueOf maps a code
 * back to its constant, and any unlisted code becomes UNKNOWN. Two separate lookups give a label
 * for each constant: toString gives the model label and getName gives the product name, and the
 * two can differ for the same constant. Parcelling writes the constant's ordinal rather than its
 * code and reads it back by indexing values(), so parcelled data depends on declaration order.
 */
package com.evtator.plsy.device.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceModel implements Parcelable{
	iDR410(1),   //带身份证模块
	iDR500(2),   //不带身份证模块
	iDR420(3),   //身份证模块不带RFID（CVBOX方案）
	iDR350(4),   //老安卓门卫机
	iDR410_1(5), //带无线身份证模块
	iDR500_1(6),  //不带身份证模块 带不干胶标签机,使用蓝牙打印
	CI14T(7),     //安卓一体机,使用串口
	CI24T(8),     //安卓一体机,使用猫口
	iDR420_1(9),    //身份证模块带RFID（CVBOX方案）
	RK3288YF_CIRCLE(10),    //RK3288YF_CIRCLE门卫机
	RK3288BST(11),     //RK3288新主板机器
	RK3288HDX(12),     //RK3288主板机器
	RK3288DW(13),      //RK3288主板机器
	RK3288YF_SQUARE(14),    //RK3288 1654方形门卫机
	RK3288YF_SQUARE_ID(15),    //RK3288 1654方形身份证门卫机(支持身份证模块)
	RK3288iDR710(16),    //RK3288 4+32G门卫机
	RK3288iDR710_D(17),  //RK3288 2+16G门卫机
	RK3288iDR700_Y1(18),  //RK3288 大方身份证门卫机
	RK3399iDR720(19),  //RK3399 4+32G门卫机
	RK3288iDR610(20),  //RK3288 4+16G门卫机
	RK3288iDR700_Y2(21),  //RK3288 二次开发第2版1654方形身份证门卫机(支持身份证模块)
	iDR700_HHF(22),  //RK3706 不带身份证模块 带不干胶标签机,使用蓝牙打印
	RK3288iDR810_SAT(23),//RK3288二次开发1654刷手机的门卫机
	RK3288iDR767_R(24), //zkbio660
	RK3288iDR768_R(25), //zkbio660
	RK3288iDR900_DAT_1(26), //RK3288A800 DAT 主板门卫机(安卓NFC)
	RK3288CI14TG(27),  //刷卡面板机,RK3288主板机器,国产P2P V3
    UNKNOWN(255); //未定义
	
	/**
	 * The code carried by each constant. Listed models use 1 to 27, each one more than its
	 * ordinal; UNKNOWN uses 255, while its ordinal is 27.
	 */
	private int value;
	
	private DeviceModel(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Overloads the built-in valueOf(String) by taking the numeric code instead of the name.
	 * Example: 12 returns RK3288HDX, while 0, 28 and 255 all fall to the default and return
	 * UNKNOWN.
	 */
	public static DeviceModel valueOf(int value)
	{
		switch(value)
		{
		case 1: return iDR410;
		case 2: return iDR500;
		case 3: return iDR420;
		case 4: return iDR350;
		case 5: return iDR410_1;
		case 6: return iDR500_1;
		case 7: return CI14T;
		case 8: return CI24T;
		case 9: return iDR420_1;
		case 10: return RK3288YF_CIRCLE;
		case 11: return RK3288BST;
		case 12: return RK3288HDX;
		case 13: return RK3288DW;
		case 14: return RK3288YF_SQUARE;
		case 15: return RK3288YF_SQUARE_ID;
		case 16: return RK3288iDR710;
		case 17: return RK3288iDR710_D;
		case 18: return RK3288iDR700_Y1;
		case 19: return RK3399iDR720;
		case 20: return RK3288iDR610;
		case 21: return RK3288iDR700_Y2;
		case 22: return iDR700_HHF;
		case 23: return RK3288iDR810_SAT;
		case 24: return RK3288iDR767_R;
		case 25: return RK3288iDR768_R;
		case 26: return RK3288iDR900_DAT_1;
		case 27: return RK3288CI14TG;
		default: return UNKNOWN;
		}
	}
	
	/**
	 * A static helper that takes the model as an argument; the inherited instance toString still
	 * returns the constant name. Example: iDR410_1 gives "iDR410-1" here but "iDR410_1" from
	 * name(). A null argument throws NullPointerException at the switch.
	 */
	public static String toString(DeviceModel devModel)
	{
		switch(devModel)
		{
		case iDR410: return "iDR410";
		case iDR500: return "iDR500";
		case iDR420: return "iDR420";
		case iDR350: return "iDR350";
		case iDR410_1: return "iDR410-1";
		case iDR500_1: return "iDR500-1";
		case CI14T: return "CI-14T";
		case CI24T: return "CI-24T";
		case iDR420_1 : return "iDR420-1";
		case RK3288YF_CIRCLE: return "RK3288YF_CIRCLE";
		case RK3288BST: return "RK3288BST";
		case RK3288HDX: return "RK3288HDX";
		case RK3288DW: return "RK3288DW";
		case RK3288YF_SQUARE: return "RK3288YF_SQUARE";
		case RK3288YF_SQUARE_ID: return "RK3288YF_SQUARE_ID";
		case RK3288iDR710: return "RK3288iDR710";
		case RK3288iDR710_D: return "RK3288iDR710-D";
		case RK3288iDR700_Y1: return "RK3288iDR700_Y1";
		case RK3399iDR720: return "RK3399iDR720";
		case RK3288iDR610: return "RK3288iDR610";
		case RK3288iDR700_Y2: return "RK3288iDR700_Y2";
		case iDR700_HHF: return "iDR700-HHF";		
		case RK3288iDR810_SAT: return "RK3288iDR810-SAT";	
		case RK3288iDR767_R: return "RK3288iDR767-R";	
		case RK3288iDR768_R: return "RK3288iDR768-R";	
		case RK3288iDR900_DAT_1: return "RK3288iDR900-DAT-1";
		case RK3288CI14TG: return "RK3288CI_14TG";
		default: return "UNKNOWN";
		}
	}
	
	/**
	 * Gives the product name, which for several constants differs from toString. Examples: CI14T
	 * gives "iDR600" here but "CI-14T" there, and RK3288CI14TG gives "iDR610-G".
	 */
	public static String getName(DeviceModel devModel)
	{
		switch(devModel)
		{
		case iDR410: return "iDR410";
		case iDR500: return "iDR500";
		case iDR420: return "iDR420";
		case iDR350: return "iDR350";
		case iDR410_1: return "iDR410-1";
		case iDR500_1: return "iDR500-1";
		case CI14T: return "iDR600";
		case CI24T: return "CI-24T";
		case iDR420_1 : return "iDR420-1";
		case RK3288YF_CIRCLE: return "iDR700-RZY";
		case RK3288BST: return "RK3288BST";
		case RK3288HDX: return "RK3288HDX";
		case RK3288DW: return "RK3288DW";
		case RK3288YF_SQUARE: return "RK3288YF_SQUARE";
		case RK3288YF_SQUARE_ID: return "iDR700-RZF";
		case RK3288iDR710: return "iDR710";
		case RK3288iDR710_D: return "iDR710-D";
		case RK3288iDR700_Y1: return "iDR700-RYY";
		case RK3399iDR720: return "iDR720";
		case RK3288iDR610: return "iDR610";
		case RK3288iDR700_Y2: return "iDR700-RYF";
		case iDR700_HHF: return "iDR700-HHF";	
		case RK3288iDR810_SAT: return "iDR810-SAT";	
		case RK3288iDR767_R: return "iDR767-R";	
		case RK3288iDR768_R: return "iDR768-R";	
		case RK3288iDR900_DAT_1: return "iDR900-DAT-1";
		case RK3288CI14TG: return "iDR610-G";
		default: return "UNKNOWN";
		}
	}
	
	/**
	 * Parcelable
	 */
	
	public static final Parcelable.Creator<DeviceModel> CREATOR = new Parcelable.Creator<DeviceModel>() 
	{
	    // 实现从source中创建出DeviceModel对象
	    @Override
	    public DeviceModel createFromParcel(Parcel source) 
	    {
	        // The int read here is the ordinal written by writeToParcel, not the numeric code.
	        // values()[index] throws ArrayIndexOutOfBoundsException for anything outside 0 to 27.
	        int index = source.readInt();
	        
	        return values()[index];
	    }

	    @Override
	    public DeviceModel[] newArray(int size) {
	        return new DeviceModel[size];
	    }
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so the contents flags are zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes the ordinal, so UNKNOWN is written as 27, not 255. Reordering or inserting
		// constants changes what existing parcels decode to.
		parcel.writeInt(this.ordinal());
	}
}
