package com.evtator.plsy.device.serialcomm;

/**
 * 
 * all ACK for command given to Android:a
 */
public enum AckCodeA {
	/**
	 * Codes the device sends back for type A commands. For most successful commands the code
	 * matches the command code, e.g. read_sn and psam_atr. search_card and ctrl_beep_led are
	 * exceptions.
	 */
	search_card_success(0x56),       //寻卡成功，数据为卡类型buff[3] 0x41:A卡   0x42: B卡  0xFF: Type LowF卡
	read_sn_success(0x02),           //读卡号成功，数据为卡号
	get_mcu_ver_success(0x30),       //获取MCU版本成功，数据为版本号
	psam_atr_success(0x32),          //PSAM ATR成功，数据为ATR
	psam_send_cmd_success(0x33),     //PSAM SendCMD成功，数据为返回内容
	psam_poweroff_success(0x34),     //PSAM PowerOff成功，无数据
	psam_test_success(0x35),         //PSAM测试成功，无数据
	ctrl_beep_led_success(0x58),     //控制beep led成功，无数据回应
	
	exception(0x71),                 //异常（数据为读取寻卡过程错误，读SN错误，ATR错误，SendCMD错误值）
	exception_ctrl_beep_led(0x72),   //控制beep led异常，数据为错误信息
	
	exception_typea(0x81),           //TypeA异常（数据为异常错误代码）
	
	unknown(0xFF);                   //若无法解析，则返回unknown
	
	private int value = 0;
	
	private AckCodeA(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Overloads the String-based valueOf. Any value that is not listed, including 0xFF itself,
	 * gives unknown.
	 */
	public static AckCodeA valueOf(int value)
	{
		switch(value)
		{
		case 0x56:
			return AckCodeA.search_card_success;
		case 0x02:
			return AckCodeA.read_sn_success;
		case 0x30:
			return AckCodeA.get_mcu_ver_success;
		case 0x32:
			return AckCodeA.psam_atr_success;
		case 0x33:
			return AckCodeA.psam_send_cmd_success;
		case 0x34:
			return AckCodeA.psam_poweroff_success;
		case 0x35:
			return AckCodeA.psam_test_success;
		case 0x58:
			return AckCodeA.ctrl_beep_led_success;
			
		case 0x71:
			return AckCodeA.exception;
		case 0x72:
			return AckCodeA.exception_ctrl_beep_led;
			
		// This only matches when the caller passes the raw signed byte (-127). The positive int
		// 129 falls through to unknown.
		case (byte) 0x81: //sign-extended byte value (-127)
			return AckCodeA.exception_typea;
		default:
			break;
		}
		return AckCodeA.unknown;
	}
	
	public int value()
	{
		return value;
	}
}
