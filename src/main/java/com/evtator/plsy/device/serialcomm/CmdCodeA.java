package com.evtator.plsy.device.serialcomm;

/**
 * 
 *all command string given to device: a
 */
public enum CmdCodeA {
	/**
	 * Type A command bytes sent to the device. The PSAM codes are the same ones the BLE reader
	 * writes into its request frames.
	 */
	search_card(0x01),        //寻卡
	read_sn(0x02),            //读卡号
	get_mcu_ver(0x30),        //获取MCU版本信息
	psam_atr(0x32),           //PSAM ATR 指令，与B100命令一致
	psam_send_cmd(0x33),      //PSAM SendCMD 指令，与B100命令一致
	psam_poweroff(0x34),      //PSAM PowerOff 指令，与B100命令一致
	psam_test(0x35),          //PSAM测试
	ctrl_beep_led(0xC0),      //控制beep，led闪烁
	send_bcard_info(0xFD),    //发送B型卡卡信息
	get_imei(0xFE),           //获取IMEI
	unknown(0xFF);    
	
	private int value = 0;	
	private CmdCodeA(int value) { 
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Codes 0x80 and above are matched as sign-extended bytes, so pass the raw byte value.
	 * Anything unmatched gives unknown.
	 */
	public static CmdCodeA valueOf(int value) {
		switch(value)
		{
		// The positive int 192 would not match here and would give unknown.
		case (byte) 0xC0: //sign-extended byte value (-64)
			return CmdCodeA.ctrl_beep_led;
		case (byte) 0xFE: //sign-extended byte value (-2)
			return CmdCodeA.get_imei;
		case (byte) 0xFD: //sign-extended byte value (-3)
			return CmdCodeA.send_bcard_info;
		case 0x01:
			return CmdCodeA.search_card; 
		case 0x02:
			return CmdCodeA.read_sn;
		case 0x30:
			return CmdCodeA.get_mcu_ver; 
		case 0x32:
			return CmdCodeA.psam_atr; 
		case 0x33:
			return CmdCodeA.psam_send_cmd; 
		case 0x34:
			return CmdCodeA.psam_poweroff; 
		case 0x35:
			return CmdCodeA.psam_test;
		default:
			break;
		}
		return CmdCodeA.unknown;
	}
	public int value()
	{
		return value;
	}
}
