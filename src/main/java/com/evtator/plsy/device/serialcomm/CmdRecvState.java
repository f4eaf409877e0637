package com.evtator.plsy.device.serialcomm;

/**
 * Receive parser states for A, B and 14-byte frames. Each numeric value equals the constant's
 * declaration position, so inserting a state shifts the ones after it.
 */
public enum CmdRecvState {
	st_idle(0),         //空闲等待
	st_header_a(1),     //已接收到Type A帧头
	st_len_a(2),        //已转入接受数据状态
	st_cmd_a(3),        //已接收到 Type A 指令字节
	st_frame_sn_a(4), 
	st_data_a(5),       //已接收到 Type A 包内数据
	st_chk_a(6),        //已接收到 Type A CRC校验字节
	st_header_b(7),     //已接收到 Type B 帧头
	st_len_b(8),        //已转转入B数据状态
	st_cmd_b(9),  
	st_param_b(10),      //已接收到 Type B 参数
	st_data_b(11),      //已接收到 Type B 数据
	st_chk_b(12),       //已接收到 Type B CRC校验字节
	
	st_len_14t(13),    //已转入14byte模式
	
	st_trans_14t(14),  //透传状态
	st_cmd_14t(15),
	st_data_14t(16),
	st_chk_14t(17),      //已接收到 14-byte Check
	st_pkg_end_14t(18)   //已接收到 14-byte 包结构结尾
	;
	
	private int value = 0;
	   
	private CmdRecvState(int value) { 
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
}
