package com.evtator.plsy.reader.sdk.common;

/*
 *@Descripiton: b卡命令返回常量类
 */
public class BCardResult {
    /*
     * 错误命令
     */
    public static final byte resultWrongCmd = 0x21;
    /*
     * 未知错误
     */
    public static final byte resultUnknownErr = 0x24;

    /*
     * b卡认证sam a卡失败
     */
    public static final byte resultBCardAuthSAM_AFail = 0x31;
    /*
     * sam a卡认证b卡认证失败
     */
    public static final byte resultSAM_AAuthBCardFail = 0x32;

    /*
     * 读b卡错误
     */
    public static final byte resultReadBCardFail = 0x41;

    /*
     * 寻卡失败
     */
    public static final byte resultFindBCardFail = (byte)0x80;
    /*
     * 寻卡成功
     */
    public static final byte resultFindBCardSuccess = (byte)0x9F;
    /*
     * 选卡失败
     */
    public static final byte resultSelectBCardFail = (byte)0x81;

    /*
     * 操作成功
     */
    public static final byte resultOk = (byte)0x90;

    /*
     * 返回码-无信息
     */
    public static final byte resultNoInfo =(byte)0x91;

}
