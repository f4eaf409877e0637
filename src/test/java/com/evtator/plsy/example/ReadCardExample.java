package com.evtator.plsy.example;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;
import com.evtator.plsy.sim.ReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a simulated reader holding a card serves a socket, SerialImpl opens it,
 * reads the card and prints its fields. Run: mvn test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	@Test
	public void readCard() throws Exception {
		ReaderDevice device = new ReaderDevice();
		device.idText = ReaderDevice.chinaText("王小明", "1", "01", "19850312", "北京市海淀区中关村大街1号",
				"110108198503120019", "北京市公安局海淀分局", "20150601", "20350601");
		String path = "/tmp/reader-example";
		device.serve(path);
		SerialImpl reader = new SerialImpl();
		System.out.println("open: " + reader.SDT_OpenPort(path, 115200));
		Info.IDCardInfo card = new Info.IDCardInfo();
		System.out.println("read: " + reader.RTN_GetBaseMsg(card));
		System.out.println(card.name + " " + card.gender + " " + card.nation + " " + card.birthday);
		System.out.println(card.address + " " + card.id);
		System.out.println(card.agency + " " + card.expireStart + "-" + card.expireEnd);
		reader.SDT_ClosePort();
		device.close();
	}
}
