/*
 * Exposes a native card-reader library to Java through static methods, each public method calling
 * the private native function of the same name. Some wrappers hand the native int back unchanged;
 * the rest compare its low byte with BCardResult codes and fold it into 0 on success, -7 on a
 * communication error, or -19 when the type B card search fails. Callers supply the output arrays,
 * which the native side fills. The two Ultralight methods build raw command frames and send them
 * through usbTransmit, so they see only its 0 or -7 and must inspect the response bytes
 * themselves, returning -12 for a short buffer and -9 on failure.
 */
package com.evtator.plsy.reader.sdk.ccid;

import com.evtator.plsy.reader.sdk.common.BCardResult;

public class CCIDReader {

	static {
		// Runs once when the class is initialized; if the library cannot be loaded, initialization
		// fails with UnsatisfiedLinkError and no method of this class can be used.
		System.loadLibrary("ccid-reader-jni");
	}

	/**
	 * The native functions report status as an int, which the public wrappers below either return
	 * unchanged or check against BCardResult codes.
	 */
	private static native int FindAndOpenReader(String ifdType);
	
    private static native int OpenSamReader(String ifdType);
	
    private static native int CloseReader();
    
    private static native int PureCloseReader();
    
	private static native int CloseSAMReader();
	
	private static native int ResetSAMReader();
	
	private static native int TypeBSetSAMPower(int slot);
	
	private static native int TypeBGetSAMStatus();
	
	private static native int TypeBGetSAMID(byte[] outData);
	
	private static native int TypeBFindCard(byte[] outData);
	
	private static native int TypeBSelectCard(byte[] outData);
	
	private static native int TypeBReadCardNo(byte[] outData);
	
	private static native int TypeBReadBaseMsg(byte[] outData);
	
	private static native int TypeBReadBaseFPMsg(byte[] outData);
	
	private static native int TypeBReadNewAppMsg(byte[] outData);
	
	private static native int TypeAGetMcuVersion(byte[] outData);

	private static native int TypeASearch(byte[] outData);
	
	private static native int TypeAReadCID(byte[] outData);
	
	private static native int TypeACpuActive(byte[] outData);
	
	private static native int TypeACpuDeactive();
	
	private static native int TypeACpuAPDU(byte []cmdData,int cmdLen,byte[] resData,int resLen);
	
	private static native int USBTransmit(byte[] data,int sendLen,byte[] resData,int resLen);
	
	private static native int SamTransmit(byte[] data,int sendLen,byte[] resData,int resLen);
    
	private static native int TypeAReadBlockEncy(byte block, byte keyA, byte encyMode, byte []key, byte [] data);
	
    private static native int TypeAWriteBlockEncy(byte block, byte keyA, byte encyMode, byte []key, byte [] data);
    
    private static native int TypeAAuth(byte block, byte keyA, byte encyMode, byte []key);
    
    private static native int TypeAReadBlock(byte block, byte encyMode, byte []data);

    private static native int TypeAWriteBlock(byte block, byte encyMode, byte []data);
    
    private static native int TypeAReadValue(byte block, byte encyMode,byte []data);
    
    private static native int TypeAWriteValue(byte block, byte encyMode,byte []data);
    
    private static native int TypeAChangeValue(byte block, byte encyMode, byte valueMode,byte []data);
    
    private static native int TypeATransferResume(byte block, byte encyMode, byte valueMode);
    
    private static native int TypeAWriteControl(byte block, byte encyMode,byte []data);
    
    private static native int TypeAOffFieldStrength();
    
    private static native int TypeASetMcuSleep();

	/**
	 * Returns the native result unchanged, so callers must interpret its codes themselves; the
	 * same holds for every wrapper below that just returns its native call.
	 */
	public static int findAndOpenReader(String devPath) {
		return FindAndOpenReader(devPath);
	}
    
    public static int openSamReader(String samPath) {
    	return OpenSamReader(samPath);
    }
	
	public static int closeReader() {
		return CloseReader();
	}
	
	public static int pureCloseReader() {
		return PureCloseReader();
	}
	
	public static int closeSAMReader() {
		return CloseSAMReader();
	}
	
	public static int resetSAMReader() {
		return ResetSAMReader();
	}
	
	// Status-returning wrappers map the native status byte to 0 (ok) or -7 (communication error)
	public static int typeBSetSAMPower(int slot) {
		 // The cast keeps only the low 8 bits, and it is what makes the comparison work: a native
		 // 0x90 (144) becomes byte -112, which equals resultOk, whereas the raw int 144 compared
		 // with the widened constant -112 would not match.
		 byte result = (byte)TypeBSetSAMPower(slot);
     if(result != BCardResult.resultOk) return -7;
		 return 0;
	}
	
	public static int typeBGetSAMStatus() {
		 byte result = (byte)TypeBGetSAMStatus();
     if(result != BCardResult.resultOk) return -7;
		 return 0;
	}
	
	public static int typeBGetSAMID(byte [] outData) {
	     // Returns the raw native status; outData must be large enough for whatever the native
	     // side writes into it.
	     return TypeBGetSAMID(outData);
	}
	
	public static int typeBFindCard(byte [] outData) {
		byte result = (byte)TypeBFindCard(outData);
    // Three outcomes: 0x9F gives 0, 0x80 gives -19, and any other byte, including 0x90, gives -7.
    if (result == BCardResult.resultFindBCardSuccess) return 0;
    if (result == BCardResult.resultFindBCardFail) return -19;
    
    return -7;
	}
	
	public static int typeBSelectCard(byte [] outData) {
		int result = TypeBSelectCard(outData);
		// The int is narrowed only for the comparison; the same low-byte check against resultOk is
		// repeated in most wrappers below.
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;
	}
	
	public static int typeBReadCardNo(byte [] outData) {
		return TypeBReadCardNo(outData);
	}
	
	public static int typeBReadBaseMsg(byte [] outData) {
		int result = TypeBReadBaseMsg(outData);
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;
	}
	
	public static int typeBReadBaseFPMsg(byte[] outData) {
		int result = TypeBReadBaseFPMsg(outData);
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;		
	}
	
	public static int typeBReadNewAppMsg(byte [] outData) {
		byte byteResult = (byte)TypeBReadNewAppMsg(outData);
		// Both 0x90 and 0x91 count as success, so callers cannot tell from the return value which
		// of the two the card reported.
		if(byteResult != BCardResult.resultOk && byteResult != BCardResult.resultNoInfo) return -7;
		return 0;
	}

	public static int typeAGetMcuVersion(byte [] outData) {
		return TypeAGetMcuVersion(outData);
	}
	
	// Returns the card type derived from the SAK byte, or -7 on communication error
	public static int typeASearch() {
		// A one-byte buffer receives the single byte that the type mapping below reads.
		byte []outData=new byte[1];
		
		int result = TypeASearch(outData);
		if((byte)result != BCardResult.resultOk) return -7;

		// Exact matches are tested before the bit test, so 0x00, 0x08 and 0x18 never reach it; for
		// example 0x28 matches none of them and has bit 0x20 set, giving 2, while 0x10 falls
		// through to 0.
		if (outData[0] == 0x00) {
			result = 4;
		} else if (outData[0] == 0x08) {
			result = 1;
		} else if (outData[0] == 0x18) {
			result = 3;
		} else if ((outData[0] & 0x20) == 0x20) {
			result = 2;
		} else {
			result = 0;
		}
		return result;
	}
	
	public static int typeAReadCID(byte [] outData) {
		return TypeAReadCID(outData);
	}
	
	public static int typeACpuActive(byte [] outData) {
		int result = TypeACpuActive(outData);
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;
	}
	
	public static int typeACpuDeactive() {
		int result = TypeACpuDeactive();
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
	
	public static int typeACpuAPDU(byte []cmdData,int cmdLen,byte[] resData,int resLen) {
		// cmdLen and resLen go to the native side as given, so callers must keep them within the
		// sizes of cmdData and resData.
		return TypeACpuAPDU(cmdData,cmdLen,resData,resLen);
	}    
    
    /*****************************************************USB通讯指令部分**/	
	public static int usbTransmit(byte[] data,int sendLen,byte[] resData,int resLen) {
		// Only the low byte of the native result is checked; response bytes stay in resData, and
		// the caller sees just 0 or -7.
		int result = USBTransmit(data,sendLen,resData,resLen);
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
	
	public static int samTransmit(byte[] data,int sendLen,byte[] resData,int resLen) {
		int result = SamTransmit(data,sendLen,resData,resLen);
		if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    /*****************************************************A卡部分*******/	
	public static int typeAReadBlockEncy(byte block, byte keyA, byte encyMode, byte []key, byte [] data) {
		// Unlike typeAWriteBlockEncy, this read returns the native status unchanged, so its value
		// follows the native codes rather than the 0 or -7 scheme.
		return TypeAReadBlockEncy(block, keyA, encyMode, key, data);
	}
	
    public static int typeAWriteBlockEncy(byte block, byte keyA, byte encyMode, byte []key, byte [] data) {
   	    int result = TypeAWriteBlockEncy(block,keyA, encyMode,key,data);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;		
	}
    
    public static int typeAAuth(byte block, byte keyA, byte encyMode, byte []key) {
   	    int result = TypeAAuth(block,keyA, encyMode,key);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;		
	}
    
    
    /**
     * In this group the read methods return raw native codes, while the write, value change,
     * transfer and control methods return 0 or -7.
     */
    public static int typeAReadBlock(byte block, byte encyMode, byte []data) {
   	    return TypeAReadBlock(block,encyMode,data);
	}

    public static int typeAWriteBlock(byte block, byte encyMode, byte []data) {
   	    int result = TypeAWriteBlock(block,encyMode,data);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;
	}
    
    public static int typeAReadValue(byte block, byte encyMode,byte []data) {
   	    return TypeAReadValue(block,encyMode,data);
	}
    
    public static int typeAWriteValue(byte block, byte encyMode,byte []data) {
   	    int result = TypeAWriteValue(block,encyMode,data);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    public static int typeAChangeValue(byte block, byte encyMode, byte valueMode,byte []data) {
   	    int result = TypeAChangeValue(block,encyMode, valueMode,data);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    public static int typeATransferResume(byte block, byte encyMode, byte valueMode) {
   	    int result = TypeATransferResume(block,encyMode,valueMode);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    public static int typeAWriteControl(byte block, byte encyMode,byte []data) {
   	    int result = TypeAWriteControl(block,encyMode,data);
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    public static int typeAOffFieldStrength() {
   	    int result = TypeAOffFieldStrength();
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;	
	}
    
    public static int typeASetMcuSleep() {
   	    int result = TypeASetMcuSleep();
   	    if((byte)result != BCardResult.resultOk) return -7;
		return 0;			
	}  
    
    public static int typeAReadUltraLightCard(byte block, byte []data) {
    	int result;
    	// The length check comes before any transmit, so a short buffer returns -12 without
    	// touching the reader, and a null data array throws NullPointerException.
    	if(data.length < 16) return -12;
    	
    	// Seven-byte frame with the block number at index 5 and a trailing zero.
    	byte []cmdData = new byte[]{(byte) 0xFF, (byte) 0x97, 0x10,0x13,0x01,block,00};
    	// The 16 data bytes are followed by the status word 90 00 at index 16, so the buffer must
    	// hold at least 18 bytes.
    	byte []resData = new byte[32];
    	
    	// usbTransmit reports only 0 or -7, so a card-level failure can only be detected from the
    	// response bytes.
    	result = CCIDReader.usbTransmit(cmdData, cmdData.length, resData, resData.length);
    	
    	if(result == 2 && resData[0] == (byte)0xED) {
    		return -9;
    	}
    	
    	// data is written only when the transmit succeeds and 0x90 sits at index 16. On any failure
    	// data keeps its previous contents.
    	if(resData[16] != BCardResult.resultOk || result != 0) {
    		return -9;
    	}
    	// Copies the first 16 response bytes; any elements of data past index 15 are left
    	// unchanged.
    	System.arraycopy(resData, 0, data, 0, 16);
    	return 0;
    }
    
    public static int typeAWriteUltraLightCard(byte block, byte []data) {
    	int result;
    	// At least 4 bytes are required, and only data[0] to data[3] are sent, so extra bytes in a
    	// longer array are ignored.
    	if(data.length < 4) return -12;
    	
    	// The four data bytes sit between the block number and the trailing zero; unlike the read,
    	// data is only a source here and is never modified.
    	byte []cmdData = new byte[]{(byte) 0xFF, (byte) 0x97, 0x10,0x14,0x05,block,data[0],data[1],data[2],data[3],00};
    	byte []resData = new byte[32];
    	
    	result = CCIDReader.usbTransmit(cmdData, cmdData.length, resData, resData.length);
    	
    	// A failed transmit, or a first byte other than 0x90 (the status word 90 00), yields -9.
    	if(result == 2 && resData[0] == (byte)0xEC) {
    		return -9;
    	}
    	
    	if(result != 0 || resData[0] != BCardResult.resultOk) {
    		return -9;
    	}
    	
    	return 0;
    }
    
 }
