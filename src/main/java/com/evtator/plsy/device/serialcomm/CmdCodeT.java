/*
 * Maps the TLV tag codes 0x01 to 0x09 onto named constants; getValue and value return a constant's
 * tag, and valueOf(int) decodes a tag back to its constant, with unknown for anything else.
 */
package com.evtator.plsy.device.serialcomm;

/**
 * 
 * 7、TLV中数据类型Tag定义(数据内容：m)
 * 
 */
public enum CmdCodeT {
	send_idcard_info(0x01),                //上报基本数据
	rpt_face_compare_info(0x02),           //上报人脸对比信息(单脸对比模式)
	rpt_face_compare_info_multi(0x03),     //上报人脸对比信息(多脸对比模式)
	rpt_heartbeat(0x04),                   //设备上报心跳、硬件状态信息(MCU按秒定时上报)
	rpt_face_image_multi(0x05),            //上报人脸抓拍图像(多脸模式)
	req_face_info(0x06),                   //设备请求平台获取人脸信息(多人脸模式)
	rpt_get_face_info(0x07),               //PC上报label和多人脸框数据信息
    rpt_face_check_result(0x08),           //人脸比对信息(后幼儿园模式)
    rpt_term_info(0x09),                   //设备主动上报终端硬件信息
	
	unknown(0xFF);                         //若无法解析，则返回unknown
	
	
	private int value = 0;
	
	private CmdCodeT(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return this.value;
	}
	/**
	 * Every listed tag is below 0x80, so a signed byte widened to int matches the same case with
	 * no cast; for example byte 0x07 gives rpt_get_face_info, while byte 0xFF widens to -1 and
	 * yields unknown.
	 */
	public static CmdCodeT valueOf(int value)
	{
		switch(value)
		{
		case 0x01:
			return CmdCodeT.send_idcard_info;
		case 0x02:
			return CmdCodeT.rpt_face_compare_info;
		case 0x03:
			return CmdCodeT.rpt_face_compare_info_multi;
		case 0x04:
			return CmdCodeT.rpt_heartbeat;
		case 0x05:
			return CmdCodeT.rpt_face_image_multi;
		case 0x06:
			return CmdCodeT.req_face_info;
		case 0x07:
			return CmdCodeT.rpt_get_face_info;
		case 0x08:
			return CmdCodeT.rpt_face_check_result; 
		case 0x09:
			return CmdCodeT.rpt_term_info;
		default:
			break;
		}
		return CmdCodeT.unknown;
	}
	
	public int value()
	{
		return this.value;
	}
}
