/*
 * Decodes the raw byte blocks returned by an ID card reader into Info.IDCardInfo objects and
 * formats the reader's SAM identifier. ParseBaseData, ParseBaseFPData, DecodeBaseMsg and
 * DecodeBaseFPMsg read a big-endian length header and check it with isValidLength. They then slice
 * out the text block, the photo block and, in the FP variants, the fingerprint block. The text
 * block goes to RTN_DecodeBaseMsg, which picks one of four fixed-layout UTF-16LE decoders by the
 * byte at offset 248 or by the id prefix. Each decoder reads its fields in sequence from a
 * ByteBuffer into a reused scratch array, so field order and widths decide every later offset.
 */
package com.evtator.plsy.reader.sdk.common;

import android.text.TextUtils;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Common {
	
	/**
	 * Public, mutable and shared by every caller; nothing in this class reads it, and it starts as
	 * BY_MCUVERSION.
	 */
	public static AuthWay authWay = AuthWay.BY_MCUVERSION;
	
	/**
	 * Leaves id_card_info untouched when the block is null or has 248 bytes or fewer, because the
	 * layout marker sits at offset 248. The China, GAT and old foreign layouts all end their
	 * fields at or before that offset, so those reads cannot run past a block that passed this
	 * check.
	 */
	public static void RTN_DecodeBaseMsg(byte[] bBaseMsg, Info.IDCardInfo id_card_info) 
	{
		if(null == bBaseMsg)
		{
			return;			
		}
		
		if(bBaseMsg.length <= 248)
		{
			return;
		}
        // The cast keeps ASCII bytes as their letters; bytes 0x80 and above turn into large chars
        // and fall through to the id-prefix test.
        if((char)bBaseMsg[248] == 'I')
        {
            RTN_DecodeBaseMsg_Foreign(bBaseMsg, id_card_info);    //外国人永久居留证
        }
        else if((char)bBaseMsg[248] == 'Y')
        {
        	RTN_DecodeBaseMsg_New_Foreign(bBaseMsg, id_card_info);  //新版外国人永久居留证
        }
        else if((char)bBaseMsg[248] == 'J')
        {
            RTN_DecodeBaseMsg_GAT(bBaseMsg, id_card_info);			//港澳台居民居住证,少了民族;
        }
        else
        {
        	try {
				// Offset 122 is 30+2+4+16+70, where both the resident and GAT layouts start their
				// 36-byte id. An id starting with 810000, 820000 or 830000 selects the GAT
				// decoder.
				String gat= new String(bBaseMsg, 122, 36, "UTF-16LE").trim();
				if (gat.startsWith("810000") || gat.startsWith("820000") || gat.startsWith("830000")) {
					RTN_DecodeBaseMsg_GAT(bBaseMsg, id_card_info);	
				} else {
					RTN_DecodeBaseMsg_China(bBaseMsg, id_card_info);		//中国居民身份证
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }

	}

	
	
	/**
	 * Reads 242 bytes in total. Any gender code other than "1", including a blank one, yields "女",
	 * and the code itself is kept as read.
	 */
	static void RTN_DecodeBaseMsg_GAT(byte[] bBaseMsg, Info.IDCardInfo id_card_info)
	{
		//港澳台居民居住证文本信息解析,与居民身份证相比缺少民族,多了通行证号码和签发次数;
		ByteBuffer cdata = ByteBuffer.wrap(bBaseMsg);
		int nLen = 0;
		// Sized for the widest field, the 70-byte address. Each read overwrites only the first
		// nLen bytes, and only those are decoded.
		byte[] strByte = new byte[70];
		try {
			nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.name = new String(strByte,0,nLen,"UTF-16LE");
			if (!TextUtils.isEmpty(id_card_info.name)) {
				id_card_info.name = postProcStr(id_card_info.name);
			}
			
			nLen = 2;
			cdata.get(strByte,0,nLen);
			id_card_info.gender_code = new String(strByte,0,nLen,"UTF-16LE").trim();
			id_card_info.gender = (id_card_info.gender_code.contentEquals("1") ? "男" : "女");
			
			// The skipped bytes keep birthday, address and id at the same offsets as the resident
			// layout, which the id-prefix test relies on.
			cdata.get(strByte,0,4);//跳过4个字节民族码
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.birthday = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 70;
			cdata.get(strByte,0,nLen);
			id_card_info.address = new String(strByte,0,nLen,"UTF-16LE");
			if (!TextUtils.isEmpty(id_card_info.address)) {
				id_card_info.address = postProcStr(id_card_info.address);
			}
			
			nLen = 36;
			cdata.get(strByte,0,nLen);
			id_card_info.id = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.agency = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.expireStart = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.expireEnd = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 18;
			cdata.get(strByte,0,nLen);
			id_card_info.passportNum = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 4;
			cdata.get(strByte,0,nLen);
			id_card_info.issuanceTimes = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			// Same letter as the marker that would route here, although this layout is also chosen
			// by id prefix.
			id_card_info.cardType = 0x4a;				// ASCII 'J'
								
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Reads 220 bytes: name, gender, nation, birthday, address, id, agency and validity dates.
	 */
	static void RTN_DecodeBaseMsg_China(byte[] bBaseMsg, Info.IDCardInfo id_card_info)
	{
		ByteBuffer cdata = ByteBuffer.wrap(bBaseMsg);
		int nLen = 0;
		byte[] strByte = new byte[70];
		
		try {
			nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.name = new String(strByte,0,nLen,"UTF-16LE");
			if (!TextUtils.isEmpty(id_card_info.name)) {
				id_card_info.name = postProcStr(id_card_info.name);
			}
			
			nLen = 2;
			cdata.get(strByte,0,nLen);
			id_card_info.gender_code = new String(strByte,0,nLen,"UTF-16LE").trim();
			// Codes other than "1" or "2" clear both gender fields rather than keep the raw code.
			if(id_card_info.gender_code.contentEquals("1")){
				id_card_info.gender = "男";
			}
			else if(id_card_info.gender_code.contentEquals("2")){
				id_card_info.gender = "女";
			}
			else{
				id_card_info.gender_code = "";
				id_card_info.gender = "";
			}

			nLen = 4;
			cdata.get(strByte,0,nLen);
			try{
				// "01" parses to 1, which selects index 0 of both lists and gives nation_code
				// "01". A non-numeric code throws NumberFormatException, and 0 or a code past the
				// list end throws ArrayIndexOutOfBoundsException. Both fall back to "其他" and leave
				// nation_code as it was.
				int iNation = Integer.parseInt(new String(strByte,0,nLen,"UTF-16LE").trim());
				id_card_info.nation_code = String.format("%1$02d", iNation);
				id_card_info.nation = Info.mStrNationList[iNation - 1];
				id_card_info.nationEn = Info.mStrNationEnList[iNation - 1];
			}catch(Exception nfe){
				id_card_info.nation = "其他";
				id_card_info.nationEn = "";
			}
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.birthday = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 70;
			cdata.get(strByte,0,nLen);
			id_card_info.address = new String(strByte,0,nLen,"UTF-16LE");
			if (!TextUtils.isEmpty(id_card_info.address)) {
				id_card_info.address = postProcStr(id_card_info.address);
			}
			
			nLen = 36;
			cdata.get(strByte,0,nLen);
			id_card_info.id = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.agency = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.expireStart = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.expireEnd = new String(strByte,0,nLen,"UTF-16LE").trim();
												
			id_card_info.cardType = 0x43;				// ASCII 'C'
								
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The field widths sum to exactly 248 bytes, so the last field ends just before the layout
	 * marker.
	 */
	static void RTN_DecodeBaseMsg_Foreign(byte[] bBaseMsg, Info.IDCardInfo id_card_info)
	{
		ByteBuffer cdata = ByteBuffer.wrap(bBaseMsg);
		int nLen = 0;
		byte[] strByte = new byte[120];
		
		try
        {
            // The English name gets trim only; postProcStr would strip the spaces between words.
            nLen = 120;
			cdata.get(strByte,0,nLen);
			id_card_info.englishName = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 2;
			cdata.get(strByte,0,nLen);
			id_card_info.gender_code = new String(strByte,0,nLen,"UTF-16LE").trim();
			if(id_card_info.gender_code.contentEquals("1")){
				id_card_info.gender = "男/M";
			}
			else if(id_card_info.gender_code.contentEquals("2")){
				id_card_info.gender = "女/F";
			}
			else{
				id_card_info.gender_code = "";
				id_card_info.gender = "";
			}

            nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.id = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 6;
			cdata.get(strByte,0,nLen);
			// Six bytes give a three-character nationality code, which the new layout puts at the
			// front of oldId.
			id_card_info.nation = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 30;
			cdata.get(strByte,0,nLen);
			id_card_info.name = new String(strByte,0,nLen,"UTF-16LE");
			if (!TextUtils.isEmpty(id_card_info.name)) {
				id_card_info.name = postProcStr(id_card_info.name);
			}

			nLen = 16;
			cdata.get(strByte,0,nLen);
            id_card_info.expireStart = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.expireEnd = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 16;
			cdata.get(strByte,0,nLen);
			id_card_info.birthday = new String(strByte,0,nLen,"UTF-16LE").trim();
			
			nLen = 4;
			cdata.get(strByte,0,nLen);
            id_card_info.ver = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 8;
			cdata.get(strByte,0,nLen);
			id_card_info.agencyCode = new String(strByte,0,nLen,"UTF-16LE").trim();
			id_card_info.cardType = 'I';						// ASCII 'I'				
								
		} catch (Exception e) {
			e.printStackTrace();
		}
							
	}


    /**
     * The first 14 characters are used. The first three must be 'A' to 'Z' (mapped to 10 to 35)
     * and the rest '0' to '9'. Weights repeat 7,3,1. For example, "ABC" followed by eleven '0'
     * gives 70+33+12 = 115, so the result is '5'. Other characters give out-of-range values but no
     * error.
     */
    static char calForeignIdVerifyCode(String foreignId) {
        //先由数字代替英文字母, 再按权重7 + 3 + 1 + 7 + 3 + 1+ 7 + 3 + 1+ 7 + 3 + 1 + 7 + 3求和
        int idTemp[] = new int[14];
        int power[] = {7, 3, 1, 7, 3, 1, 7, 3, 1, 7, 3, 1, 7, 3};
        int i = 0;

        for (i = 0; i < 3; i++) { //前三位字母
            idTemp[i] = foreignId.charAt(i) - 'A' + 10; //A~Z 10~35
        }

        // i continues from 3, so positions 3 to 13 are read as digits. A string shorter than 14
        // characters throws StringIndexOutOfBoundsException.
        for (; i < idTemp.length; i++) {
            idTemp[i] = foreignId.charAt(i) - '0';
        }

        int sum = 0;
        for (i = 0; i < idTemp.length; i++) {
            sum += (idTemp[i] * power[i]);
        }

        // With in-range input the sum is non-negative, so sum % 10 is a single digit from 0 to 9.
        return (char) ((sum % 10) + '0');
    }

    /**
     * Needs 256 bytes: the 2-byte read at offset 248 consumes the marker itself, and oldVerLink
     * follows it. A shorter block throws BufferUnderflowException there, which the generic catch
     * swallows, leaving cardType and later fields unchanged.
     */
    static void RTN_DecodeBaseMsg_New_Foreign(byte[] bBaseMsg, Info.IDCardInfo id_card_info)
	{
		ByteBuffer cdata = ByteBuffer.wrap(bBaseMsg);
		int nLen = 0;
		byte[] strByte = new byte[120];
		
		try
        {
            String  tmpStr;
            
            nLen = 30;
            cdata.get(strByte,0,nLen);
            id_card_info.name = new String(strByte,0,nLen,"UTF-16LE");
            if (!TextUtils.isEmpty(id_card_info.name)) {
                id_card_info.name = postProcStr(id_card_info.name);
            }
            
            nLen = 2;
            cdata.get(strByte,0,nLen);
            id_card_info.gender_code = new String(strByte,0,nLen,"UTF-16LE").trim();
            if(id_card_info.gender_code.contentEquals("1")){
                id_card_info.gender = "男/M";
            }
            else if(id_card_info.gender_code.contentEquals("2")){
                id_card_info.gender = "女/F";
            }
            else{
                id_card_info.gender_code = "";
                id_card_info.gender = "";
            }

            nLen = 4;
            cdata.get(strByte,0,nLen);
            id_card_info.ver = new String(strByte,0,nLen,"UTF-16LE").trim();

            
            nLen = 16;
            cdata.get(strByte,0,nLen);
            id_card_info.birthday = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 70;
            cdata.get(strByte,0,nLen);
            // Not trimmed yet, so the 22-byte continuation read later joins it with its spacing
            // intact. The full name is 35+11 = 46 characters.
            id_card_info.englishName = new String(strByte,0,nLen,"UTF-16LE");

            nLen = 36;
            cdata.get(strByte,0,nLen);
            id_card_info.id = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 30;
            cdata.get(strByte,0,nLen);
            id_card_info.reserve = new String(strByte,0,nLen,"UTF-16LE").trim();


            nLen = 16;
            cdata.get(strByte,0,nLen);
            id_card_info.expireStart = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 16;
            cdata.get(strByte,0,nLen);
            id_card_info.expireEnd = new String(strByte,0,nLen,"UTF-16LE").trim();

            nLen = 22;
            cdata.get(strByte,0,nLen);
            tmpStr = new String(strByte,0,nLen,"UTF-16LE");
            id_card_info.englishName += tmpStr; //英文名续
            id_card_info.englishName = id_card_info.englishName.trim();

            nLen = 6;
            cdata.get(strByte,0,nLen);
            id_card_info.nation = new String(strByte,0,nLen,"UTF-16LE").trim();


            // The two bytes are the layout marker and the byte after it; they are read only to
            // advance the buffer.
            nLen = 2;
            cdata.get(strByte,0,nLen);
            id_card_info.cardType = 'Y';		// ASCII 'Y'
            
            nLen = 6;
            cdata.get(strByte,0,nLen);
            id_card_info.oldVerLink = new String(strByte,0,nLen,"UTF-16LE").trim(); 

            //生成或计算老证号码
            if(id_card_info.oldVerLink.length() > 0){
                // Nationality (3) + id chars 1–2 + oldVerLink chars 0–1 + id chars 8–13 +
                // oldVerLink char 2 gives 14 characters, and the check digit makes 15. An id
                // shorter than 14 or an oldVerLink shorter than 3 throws
                // StringIndexOutOfBoundsException, caught below, and oldId stays as it was.
                id_card_info.oldId = id_card_info.nation
                                    + id_card_info.id.substring(1, 3)
                                    + id_card_info.oldVerLink.substring(0, 2)
                                    + id_card_info.id.substring(8, 14)
                                    + id_card_info.oldVerLink.substring(2, 3);
                id_card_info.oldId += calForeignIdVerifyCode(id_card_info.oldId);
            }
							
		} catch (Exception e) {
			e.printStackTrace();
		}
						
	}

	/**
	 * Reads 16 little-endian bytes: two shorts, then three ints. A shorter array throws
	 * BufferUnderflowException to the caller; null arguments return -2.
	 */
	public static int parseSAMID(Info.SAMIDInfo samid_info, byte[] sam_id)
	{
		if(samid_info == null || sam_id == null) return -2;
		
		ByteBuffer cdata = ByteBuffer.wrap(sam_id);
		cdata.order(ByteOrder.LITTLE_ENDIAN);
		short[] sbuf = new short[2];
		int[] ibuf = new int[3];
		long[] lbuf = new long[3];
		
		sbuf[0] = cdata.getShort();
		sbuf[1] = cdata.getShort();
		ibuf[0] = cdata.getInt();
		ibuf[1] = cdata.getInt();
		ibuf[2] = cdata.getInt();
		
		// 按无符号32位数处理
		lbuf[0] = ibuf[0];
		if(lbuf[0] < 0){
			lbuf[0] += 4294967296L;
		}
		lbuf[1] = ibuf[1];
		if(lbuf[1] < 0){
			lbuf[1] += 4294967296L;
		}
		lbuf[2] = ibuf[2];
		if(lbuf[2] < 0){
			lbuf[2] += 4294967296L;
		}
		
		// Shorts 5 and 2 with values 123, 4 and 4294967295 give
		// "05.02-00000123-0000000004-4294967295". Widths are minimums, so larger values simply
		// print wider.
		samid_info.SAMID = String.format("%02d.%02d-%08d-%010d-%010d",
				sbuf[0],sbuf[1],lbuf[0],lbuf[1],lbuf[2]);
		return 0;
	}
	
	/**
	 * Fills the caller's object in place and returns 0 on success or -1 on null input or bad
	 * lengths. A header 0x0100 0x0400 means 256 text bytes and 1024 photo bytes, so at least 1280
	 * bytes must follow the 4-byte header. An array under 4 bytes throws BufferUnderflowException
	 * from getShort.
	 */
	public static int ParseBaseData(byte[] pid_data, Info.IDCardInfo id_card_info) 
	{
		if(id_card_info == null || pid_data == null)
			return -1;
		
		ByteBuffer cdata = ByteBuffer.wrap(pid_data);
		cdata.order(ByteOrder.BIG_ENDIAN);
		short mlen, plen;
		mlen = cdata.getShort();
		plen = cdata.getShort();
		// Lengths of 0x8000 or more read as negative shorts and are rejected here before any array
		// is allocated.
		if(!isValidLength(cdata, mlen, plen))
			return -1;
		byte[] mbase = new byte[mlen]; 
		byte[] pwlt = new byte[plen]; 
		cdata.get(mbase,0,mlen);
		id_card_info.baseData = mbase;
		RTN_DecodeBaseMsg(mbase,id_card_info);
		cdata.get(pwlt,0,plen);
		id_card_info.photo = DecodePhoto.RTN_DecodeWlt(pwlt);
		id_card_info.wltData = pwlt;
		id_card_info.fpData = null;
		
		return 0;
	}
	
	/**
	 * Same as ParseBaseData but with a third 16-bit length for fingerprint data, so the header is
	 * 6 bytes.
	 */
	public static int ParseBaseFPData(byte[] pid_data, Info.IDCardInfo id_card_info) 
	{
		if(id_card_info == null || pid_data == null)
			return -1;
		
		ByteBuffer cdata = ByteBuffer.wrap(pid_data);
		cdata.order(ByteOrder.BIG_ENDIAN);
		short mlen, plen, flen;
		mlen = cdata.getShort();
		plen = cdata.getShort();
		flen = cdata.getShort();
		if(!isValidLength(cdata, mlen, plen, flen))
			return -1;
		byte[] mbase = new byte[mlen]; 
		byte[] pwlt = new byte[plen]; 
		byte[] pfind = new byte[flen]; 
		cdata.get(mbase,0,mlen);
		id_card_info.baseData = mbase;
		RTN_DecodeBaseMsg(mbase,id_card_info);
		cdata.get(pwlt,0,plen);
		id_card_info.photo = DecodePhoto.RTN_DecodeWlt(pwlt);
		id_card_info.wltData = pwlt;
		// The array is allocated even when flen is 0, but fpData is set to null in that case.
		if(flen > 0)
		{
			cdata.get(pfind,0,flen);
		    id_card_info.fpData = pfind;
		}
		else
		{
			id_card_info.fpData = null;
		}
		
		return 0;
	}
	
	/**
	 * Splits data into 70-byte records of 35 UTF-16LE chars; n = min(len, data.length)/70, so a
	 * trailing partial record is ignored. A negative len gives no records and still returns 0.
	 */
	public static int parseMoreAddrInfo(Info.MoreAddrInfo addr_info, byte[] data, int len)
	{
		if(addr_info == null || data == null)
			return -1;
		
		int i,j, n;
		n = Math.min(len, data.length)/70;
		String strBuf;
		int ch_index = 34;
		StringBuffer addr_buf;		
		for(i=0; i<n; i++)
		{
			try {
				strBuf = new String(data, (i*70), 70, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				strBuf = "";
				e.printStackTrace();
			}
			addr_buf = new StringBuffer(strBuf);
			// A decoding failure yields "" and skips trimming. Index 0 is never removed, so "AB"
			// plus 33 spaces trims to "AB".
			if(addr_buf.length() >= 35)
			{			
				// 去掉末尾的空格
				for(j=ch_index; j>0; --j)
				{
					if(addr_buf.charAt(j) != ' ')
					{
						break;
					}
					addr_buf.deleteCharAt(j);
				}
			}
			// Only the first four records are stored; later ones are decoded and dropped, and
			// fields for absent records keep their old values.
			switch(i)
			{
			case 0:
				addr_info.addr0 = addr_buf.toString();
				break;
			case 1:
				addr_info.addr1 = addr_buf.toString();
				break;
			case 2:
				addr_info.addr2 = addr_buf.toString();
				break;
			case 3:
				addr_info.addr3 = addr_buf.toString();
				break;
			default:
				break;
			}
		}
		
		return 0;
	}
	
	/**
	 * 解析身份证基本信息 (不含指纹)
	 * @param dta 文字信息长度、照片长度、文字信息和照片数据
	 * @return 解析后的数据, dta为null或长度信息与数据不符时返回null
	 */
	public static Info.IDCardInfo DecodeBaseMsg(byte[] dta)
	{
		// Unlike ParseBaseData, this builds a fresh object per call and reports failure as null
		// instead of -1.
		Info.IDCardInfo info=null;
		
		if(null!=dta)
		{
			info=new Info.IDCardInfo();
			ByteBuffer cdata = ByteBuffer.wrap(dta);
			cdata.order(ByteOrder.BIG_ENDIAN);
			short mlen, plen;
			mlen = cdata.getShort();
			plen = cdata.getShort();
			if(!isValidLength(cdata, mlen, plen))
				return null;
			byte[] mbase = new byte[mlen]; 
			byte[] pwlt = new byte[plen]; 
			cdata.get(mbase,0,mlen);
			info.baseData = mbase;
			RTN_DecodeBaseMsg(mbase,info);
			cdata.get(pwlt,0,plen);
			info.wltData = pwlt;
			info.photo = DecodePhoto.RTN_DecodeWlt(pwlt);
			info.fpData = null;
		}
		
		
		return info;
	}
	
	/**
	 * 解析含有指纹的身份证基本信息
	 * @param dta 
	 *           文字信息长度、照片长度、指纹长度、文字信息、照片和指纹数据
	 * @return 解析后的数据, dta为null或长度信息与数据不符时返回null
	 */
	public static Info.IDCardInfo DecodeBaseFPMsg(byte[] dta)
	{
		Info.IDCardInfo info=null;
		
		if(null!=dta)
		{
			info=new Info.IDCardInfo();
			ByteBuffer cdata = ByteBuffer.wrap(dta);
			cdata.order(ByteOrder.BIG_ENDIAN);
			short mlen, plen, flen;
			mlen = cdata.getShort();
			plen = cdata.getShort();
			flen = cdata.getShort();
			if(!isValidLength(cdata, mlen, plen, flen))
				return null;
			byte[] mbase = new byte[mlen]; 
			byte[] pwlt = new byte[plen]; 
			byte[] pfind = new byte[flen]; 
			cdata.get(mbase,0,mlen);
			info.baseData = mbase;
			RTN_DecodeBaseMsg(mbase,info);
			cdata.get(pwlt,0,plen);
			info.wltData = pwlt;
			info.photo = DecodePhoto.RTN_DecodeWlt(pwlt);
			if(flen > 0)
			{
				cdata.get(pfind,0,flen);
				info.fpData = pfind;
			}
			else
			{
				info.fpData = null;
			}
		}
		
		
		return info;
	}

	/**
	 * The initial value is overwritten in every branch, and unlisted models get USBHID. A null
	 * model would make the enum switch throw NullPointerException.
	 */
	public static ReaderType getReaderType() {
		ReaderType rdrType = ReaderType.USBHID;
		DeviceModel devModel = DeviceInfo.getDeviceModel();
		switch (devModel) {
			case iDR410:
			case iDR500:
			case iDR410_1:
			case iDR500_1:
				rdrType = ReaderType.USBCCID;
				break;
			case iDR420:
			case iDR420_1:
			case CI14T:
			case RK3288CI14TG:
			    rdrType = ReaderType.SERIAL;
				break;
			default:
				rdrType = ReaderType.USBHID;
				break;
		}
		return rdrType;
	}

	/**
	 * Zero lengths pass, and bytes left after the declared blocks are allowed. The sum of a few
	 * non-negative shorts cannot overflow an int.
	 */
	private static boolean isValidLength(ByteBuffer buf, short... lens)
	{
		int total = 0;
		for (short l : lens) {
			if (l < 0) {
				return false;
			}
			total += l;
		}
		return total <= buf.remaining();
	}

    /**
     * Returns null for null or empty input.
     */
    private static String postProcStr(String in)
	{
		if (TextUtils.isEmpty(in)) {
			return null;
		}
		// Removes all whitespace, including spaces inside the text and U+3000, so "张 三" becomes
		// "张三". NUL is not matched by \s and survives this step.
		String str = in.replaceAll("[\\s　]", "");//过滤空白符和中文全角空格0x3000
		str = str.replaceAll("\\s+", ""); //过滤多个空白符如"\r\n","\r\n \r\n"
		int str_index = 0;
		// The test uses > 0, so a match at index 0 does not cut; a field of only NULs comes back
		// as NUL characters.
		if ((str_index = str.indexOf("\\0")) > 0) { // 遇到字面的"\0"文本后断开字符串
			str = str.substring(0, str_index);
		}
		if ((str_index = str.indexOf("\0")) > 0) { // 遇到字符串结束符后断开字符串
			str = str.substring(0, str_index);
		}
		return str;
	}
}
