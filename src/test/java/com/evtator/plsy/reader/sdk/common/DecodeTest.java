package com.evtator.plsy.reader.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeTest {

	/** 256 bytes of UTF-16LE spaces with each (offset, text) pair written over them. */
	private static byte[] text(Object... fields) {
		byte[] t = new byte[256];
		// A UTF-16LE space is 0x20 0x00, so only even bytes are set; odd bytes stay zero.
		for (int i = 0; i < t.length; i += 2) t[i] = ' ';
		for (int i = 0; i < fields.length; i += 2) {
			byte[] s = ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_16LE);
			// Offsets are in bytes, and each character takes two, so "张 三" at 0 covers bytes 0 to
			// 5.
			System.arraycopy(s, 0, t, (Integer) fields[i], s.length);
		}
		return t;
	}

	/** Big-endian lengths of all parts, then the parts, as the reader sends them. */
	private static byte[] frame(byte[]... parts) {
		int n = 0;
		// For CHINA and WLT this gives 2 + 256 + 2 + 1024 = 1284.
		for (byte[] p : parts) n += 2 + p.length;
		ByteBuffer b = ByteBuffer.allocate(n);
		// All lengths come first, then all parts, in the same order.
		for (byte[] p : parts) b.putShort((short) p.length);
		for (byte[] p : parts) b.put(p);
		return b.array();
	}

	/**
	 * Even an all-zero photo decodes to a 102 x 126 bitmap, as assertPhoto checks below.
	 */
	private static final byte[] WLT = new byte[1024];

	/**
	 * Offsets: name 0, gender 30, nation 32, birthday 36, address 52, id 122, agency 158, validity
	 * start 188 and end 204. The inner spaces of name and address are dropped in the decoded
	 * fields.
	 */
	private static final byte[] CHINA = text(0, "张 三", 30, "1", 32, "01", 36, "19900101",
			52, "北京市东城区 某街1号", 122, "110101199001011234", 158, "北京市公安局",
			188, "20200101", 204, "20400101");

	/** Several values as one text, so that a test compares them in one assertion. */
	private static String f(Object... v) {
		return Arrays.toString(v);
	}

	private static void assertPhoto(Bitmap photo) {
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
	}

	@Test
	public void decodeBaseMsgThroughTheReaderGivesTheChinaCard() {
		IReader reader = new SerialImpl();
		Info.IDCardInfo info = reader.DecodeBaseMsg(frame(CHINA, WLT));
		// Gender "1" maps to 男 and nation "01" maps to 汉 / Han; cardType is 'C' for this layout.
		assertEquals(f((int) 'C', "张三", "男", "01", "汉", "Han", "19900101", "北京市东城区某街1号",
				"110101199001011234", "北京市公安局", "20200101", "20400101"),
				f(info.cardType, info.name, info.gender, info.nation_code, info.nation, info.nationEn,
				info.birthday, info.address, info.id, info.agency, info.expireStart, info.expireEnd));
		assertArrayEquals(CHINA, info.baseData);
		assertArrayEquals(WLT, info.wltData);
		assertNull(info.fpData);
		assertPhoto(info.photo);

		Info.IDCardInfo filled = new Info.IDCardInfo();
		reader.RTN_DecodeBaseMsg(frame(CHINA, WLT), filled);
		assertEquals("110101199001011234", filled.id);
		assertPhoto(filled.photo);
		assertPhoto(reader.RTN_DecodeWlt(WLT));
		assertNull(reader.RTN_DecodeWlt(new byte[0]));
		// An empty fingerprint part gives a null fpData rather than an empty array.
		assertNull(Common.DecodeBaseFPMsg(frame(CHINA, WLT, new byte[0])).fpData);
	}

	@Test
	public void nationAndGenderCodesAtTheEdgesOfTheLists() {
		Info.IDCardInfo info = new Info.IDCardInfo();
		Common.RTN_DecodeBaseMsg(text(30, "2", 32, "56"), info);
		assertEquals(f("女", "基诺", "Jino"), f(info.gender, info.nation, info.nationEn));
		Common.RTN_DecodeBaseMsg(text(30, "9", 32, "1"), info);
		// Gender 9 matches no entry and gives "", while nation "1" is read as code "01".
		assertEquals(f("", "01", "汉"), f(info.gender, info.nation_code, info.nation));
		Common.RTN_DecodeBaseMsg(text(32, "57"), info);
		// Code 57 lies past the list, so the nation falls back to 其他 with an empty English name.
		assertEquals(f("其他", ""), f(info.nation, info.nationEn));
	}

	@Test
	public void gatLayoutByMarkerAndBy81IdPrefix() {
		Info.IDCardInfo byMarker = new Info.IDCardInfo();
		// The J at 248 selects this layout: passport number at 220, issuance count at 238, and no
		// nation.
		Common.RTN_DecodeBaseMsg(text(0, "陈大文", 30, "2", 32, "01", 122, "830000199001011234",
				220, "H12345678", 238, "01", 248, "J"), byMarker);
		assertEquals(f((int) 'J', "陈大文", "女", null, "H12345678", "01"), f(byMarker.cardType,
				byMarker.name, byMarker.gender, byMarker.nation, byMarker.passportNum, byMarker.issuanceTimes));

		// No marker here, yet an id starting with 81 still yields cardType J.
		Info.IDCardInfo byPrefix = Common.DecodeBaseMsg(frame(text(122, "810000199001011234",
				220, "H87654321", 238, "02"), WLT));
		assertEquals(f((int) 'J', "810000199001011234", "H87654321"),
				f(byPrefix.cardType, byPrefix.id, byPrefix.passportNum));
	}

	@Test
	public void foreignLayout() {
		Info.IDCardInfo info = Common.DecodeBaseMsg(frame(text(0, "SMITH JOHN", 120, "1",
				122, "USA110085010112", 152, "USA", 158, "约翰", 188, "20100101", 204, "20200101",
				220, "19850101", 236, "01", 240, "1100", 248, "I"), WLT));
		assertEquals(f((int) 'I', "SMITH JOHN", "男/M", "USA110085010112", "USA", "约翰", "20100101",
				"20200101", "19850101", "01", "1100"),
				f(info.cardType, info.englishName, info.gender, info.id, info.nation, info.name,
				info.expireStart, info.expireEnd, info.birthday, info.ver, info.agencyCode));
	}

	@Test
	public void newForeignLayoutWithFingerprintJoinsTheEnglishNameAndComputesTheOldId() {
		// The 35-character field at 52 and "SMITH" at 220 are joined with one space into
		// englishName.
		byte[] t = text(0, "约翰", 30, "2", 32, "02", 36, "19850101", 52, "A".repeat(34) + " ",
				122, "911840198501011234", 158, "R", 188, "20240101", 204, "20340101",
				220, "SMITH", 242, "USA", 248, "Y", 250, "231");
		byte[] fp = new byte[512];
		fp[0] = 0x43;
		Info.IDCardInfo info = Common.DecodeBaseFPMsg(frame(t, WLT, fp));
		assertArrayEquals(fp, info.fpData);
		assertPhoto(info.photo);
		assertEquals(f((int) 'Y', "约翰", "女/F", "02", "A".repeat(34) + " SMITH", "911840198501011234",
				"R", "USA", "231"), f(info.cardType, info.name, info.gender, info.ver, info.englishName,
				info.id, info.reserve, info.nation, info.oldVerLink));
		// USA + 11 + 23 + 850101 + 1, check = (30*7+28*3+10+1*7+1*3+2+3*7+8*3+5+0+1*3+0+1*7+1*3) % 10
		assertEquals("USA1123850101" + "1" + "9", info.oldId);

		Info.IDCardInfo shorter = new Info.IDCardInfo();
		// Cutting at 250 drops the field read from offset 250, so oldId stays null while nation is
		// still decoded.
		Common.RTN_DecodeBaseMsg(Arrays.copyOf(t, 250), shorter);
		assertEquals(f("USA", null), f(shorter.nation, shorter.oldId));
	}

	@Test
	public void lengthsLargerThanTheDataAreRejected() {
		// 1283 bytes, one short of the 1284 the lengths declare.
		byte[] cut = Arrays.copyOf(frame(CHINA, WLT), 4 + 256 + 1023);
		assertNull(Common.DecodeBaseMsg(cut));
		// The three parts declare 6 + 256 + 1024 + 8 = 1294 bytes, but only 1290 remain.
		assertNull(Common.DecodeBaseFPMsg(Arrays.copyOf(frame(CHINA, WLT, new byte[8]), 1290)));
		assertEquals(-1, Common.ParseBaseData(cut, new Info.IDCardInfo()));
		byte[] negative = frame(CHINA, WLT);
		// A high byte of 0x80 makes the first length negative as a signed short.
		negative[0] = (byte) 0x80;
		assertNull(Common.DecodeBaseMsg(negative));
		assertNull(Common.DecodeBaseMsg(null));

		Info.IDCardInfo untouched = new Info.IDCardInfo();
		new SerialImpl().RTN_DecodeBaseMsg(cut, untouched);
		// Neither call changes the info: the first gets a short frame and the second only 248
		// bytes of text.
		Common.RTN_DecodeBaseMsg(Arrays.copyOf(CHINA, 248), untouched);
		assertNull(untouched.name);
	}

	@Test
	public void samIdTextUsesUnsignedInts() {
		ByteBuffer b = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Little-endian fields: two shorts printed as 05.01, the plain date int, then ints printed
		// unsigned and padded to ten digits, so 0xFFFFFFFF gives 4294967295 and 7 gives
		// 0000000007.
		b.putShort((short) 5).putShort((short) 1).putInt(20190101).putInt(0xFFFFFFFF).putInt(7);
		Info.SAMIDInfo sam = new Info.SAMIDInfo();
		assertEquals(0, Common.parseSAMID(sam, b.array()));
		assertEquals("05.01-20190101-4294967295-0000000007", sam.SAMID);
		assertEquals(-2, Common.parseSAMID(sam, null));
	}

	@Test
	public void newAddressesAreTrimmedRecordByRecord() {
		// Two 70-byte records; each is trimmed, but inner spaces stay, unlike the card name.
		byte[] data = new byte[140];
		System.arraycopy(text(0, "北京市海淀区 新路1号", 70, "上海市浦东新区"), 0, data, 0, 140);
		Info.MoreAddrInfo addr = new Info.MoreAddrInfo();
		assertEquals(0, Common.parseMoreAddrInfo(addr, data, 1000));
		assertEquals(f("北京市海淀区 新路1号", "上海市浦东新区", null), f(addr.addr0, addr.addr1, addr.addr2));
		Info.MoreAddrInfo none = new Info.MoreAddrInfo();
		// A length of 69 is shorter than one record, so no address is set.
		Common.parseMoreAddrInfo(none, data, 69);
		assertNull(none.addr0);
	}

}
