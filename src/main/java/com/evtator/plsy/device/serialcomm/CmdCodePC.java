/*
 * Maps integer codes 0x01 to 0x06 onto named constants; getValue and value both return a
 * constant's code, and valueOf(int) turns a code back into its constant.
 */
package com.evtator.plsy.device.serialcomm;

/**
 * 
 * all command string given to device: m
 */
public enum CmdCodePC {
	get_face_image(0x01),       //获取人脸图像命令
	face_compare(0x02),         //跟IDCARD数据进行人脸对比关联命令
	modify_param(0x03),         //修改设备参数
	get_face_info(0x04),        //获取名称标签和多人脸框信息
	switch_len_unit(0x05),      //切换身高长度单位
	report_term_info(0x06),     //平台请求获取硬件信息
	
	unknown(0xFF);              //若无法解析，则返回unknown
	
	
	private int value = 0;
	
	private CmdCodePC(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Codes outside 0x01 to 0x06 yield unknown, so a caller can test for unknown instead of
	 * catching an exception.
	 */
	public static CmdCodePC valueOf(int value)
	{
		switch(value)
		{
		case 0x01:
			return CmdCodePC.get_face_image;
		case 0x02:
			return CmdCodePC.face_compare;
		case 0x03:
			return CmdCodePC.modify_param;
		case 0x04:
			return CmdCodePC.get_face_info;
		case 0x05:
			return CmdCodePC.switch_len_unit;
		case 0x06:
			return CmdCodePC.report_term_info;
		default:
			break;
		}
		return CmdCodePC.unknown;
	}
	
	public int value()
	{
		return value;
	}
}
