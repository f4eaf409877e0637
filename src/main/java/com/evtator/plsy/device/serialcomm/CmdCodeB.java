/*
 * Maps the integer command codes 0x01 to 0x0B onto named constants and back: getValue gives a
 * constant's code, and valueOf(int) finds the constant for a code, falling back to unknown.
 */
package com.evtator.plsy.device.serialcomm;

/**
 * 
 * 6、所有字符串封装为B数组的数据内容：b
 */
public enum CmdCodeB {
	get_sam_status(0x01),    //检测安全模块状态命令
	get_sam_id(0x02),        //获取安全模块SAM ID命令
	find_card(0x03),         //寻卡命令，只对Type B有效（ISO14443B）
	select_card(0x04),       //选卡命令，只对Type B有效（ISO14443B）
	read_base(0x05),         //读取id、手机号、人脸信息
	read_more_addr(0x06),    //读取多个扇区
	read_cardno(0x07),       //读取手机号
	read_base_fp(0x08),      //读取base+指纹
	reset(0x09),             //读卡模块复位
	set_maxsize(0x0A),       //设置package最大包长度
	set_baudrate(0x0B),      //设置串口速率
	
	unknown(0xFF);                 //若无法解析，则返回unknown
	
	private int value = 0;
	
	private CmdCodeB(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * An int overload beside the built-in valueOf(String); any code outside 0x01 to 0x0B,
	 * including 0xFF itself and negative sign-extended bytes, reaches the default branch and
	 * yields unknown.
	 */
	public static CmdCodeB valueOf(int value)
	{
		switch(value)
		{
		case 0x01:
			return CmdCodeB.get_sam_status;
		case 0x02:
			return CmdCodeB.get_sam_id;
		case 0x03:
			return CmdCodeB.find_card;
		case 0x04:
			return CmdCodeB.select_card;
		case 0x05:
			return CmdCodeB.read_base;
		case 0x06:
			return CmdCodeB.read_more_addr;
		case 0x07:
			return CmdCodeB.read_cardno;
		case 0x08:
			return CmdCodeB.read_base_fp;
		case 0x09:
			return CmdCodeB.reset;
		case 0x0a:
			return CmdCodeB.set_maxsize;
		case 0x0b:
			return CmdCodeB.set_baudrate;
		default:
			break;
		}
		return CmdCodeB.unknown;
	}
}
