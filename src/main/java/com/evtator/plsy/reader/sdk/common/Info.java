package com.evtator.plsy.reader.sdk.common;

import android.graphics.Bitmap;

/**
 * Data holders filled by the reader calls and the decoders in Common.
 */
public class Info {

	/**
	 * Nation names by the 2-digit nation code minus 1 (codes 01 to 56).
	 */
	public static final String[] mStrNationList = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮",
			"布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲",
			"高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗",
			"撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克",
			"德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

	public static final String[] mStrNationEnList = {"Han", "Mongol", "Hui", "Zang", "Uygur", "Miao",
			"Yi", "Zhuang", "Buyei", "Chosen", "Man", "Dong", "Yao", "Bai", "Tujia", "Hani", "Kazak",
			"Dai", "Li", "Lisu", "Va", "She", "Gaoshan", "Lahu", "Sui", "Dongxiang", "Naxi", "Jingpo",
			"Kirgiz", "Tu", "Daur", "Mulao", "Qiang", "Blang", "Salar", "Maonan", "Gelao", "Xibe",
			"Achang", "Pumi", "Tajik", "Nu", "Uzbek", "Russ", "Ewenki", "Deang", "Bonan", "Yugur", "Gin",
			"Tatar", "Derung", "Oroqen", "Hezhen", "Monba", "Lhoba", "Jino"};

	/**
	 * One resident ID card, residence permit or foreigner's permanent residence card.
	 */
	public static class IDCardInfo {
		public String name;
		public String englishName;
		public String gender;
		public String gender_code;
		public String nation;
		public String nation_code;
		public String nationEn;
		public String birthday;
		public String address;
		public String id;
		public String agency;
		public String agencyCode;
		public String expireStart;
		public String expireEnd;
		public String passportNum;
		public String issuanceTimes;
		public String ver;
		public String reserve;
		public String oldVerLink;
		public String oldId;
		/** 'C' China, 'J' Hong Kong/Macao/Taiwan, 'I' and 'Y' foreigners. */
		public int cardType;
		public byte[] baseData;
		public byte[] wltData;
		public byte[] fpData;
		public Bitmap photo;
	}

	public static class SAMIDInfo {
		public String SAMID;
	}

	/**
	 * Up to four new addresses, in the order the card holds them.
	 */
	public static class MoreAddrInfo {
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	}

	/**
	 * State of a network reader and its platform, as USBSerialReader reports it.
	 */
	public static class ReaderParas {
		public int isConnected;
		public byte connectType;
		public byte connectionType;
		public int cat1Model;
		public int cat1Status;
		public int useCache;
		public int port;
		public String platformUrl = "";
		public String platformIP;
		public byte[] authData = new byte[256];
	}
}
