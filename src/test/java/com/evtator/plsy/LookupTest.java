/*
 * Robolectric tests check that the SDK's version string, its parcelable enums, its int lookups and
 * its device-model detection agree with each other. ShadowBuild.setModel sets the Build.MODEL that
 * DeviceInfo.getDeviceModel and Common.getReaderType read, so one JVM can act as each device in
 * turn.
 */
package com.evtator.plsy;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtator.idr.version.iDRVersion;
import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.device.sdk.ReaderType;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.serial.SerialImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	@Test
	public void versionsAreComposedFromTheirParts() {
		iDRVersion v = new iDRVersion();
		// The version is the terminal model, the major version and the revision joined by hyphens,
		// and the next line pins the exact result.
		assertEquals(v.getTerminalModel() + "-" + v.getMajorVersion() + "-" + v.getSvnRevision(), v.getVersion());
		assertEquals("IDR-READER-0100-7797", v.getVersion());
		assertEquals(IReader.SDKVersion, new SerialImpl().getSDKVersion());
	}

	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		// A Parcel write leaves the position at the end. setDataPosition(0) rewinds it so that the
		// creator reads from the start. Without the rewind, createFromParcel would read past the
		// written data.
		Parcel p = Parcel.obtain();
		value.writeToParcel(p, 0);
		p.setDataPosition(0);
		T back = creator.createFromParcel(p);
		p.recycle();
		return back;
	}

	@Test
	public void parcelableEnumsComeBackThroughTheirCreators() {
		// Every constant of each enum must come back equal to itself, so its writeToParcel and
		// CREATOR agree.
		for (AuthWay a : AuthWay.values()) assertEquals(a, roundTrip(a, AuthWay.CREATOR));
		for (DeviceModel m : DeviceModel.values()) assertEquals(m, roundTrip(m, DeviceModel.CREATOR));
		for (ReaderType t : ReaderType.values()) assertEquals(t, roundTrip(t, ReaderType.CREATOR));
	}

	@Test
	public void valueOfIntFindsTheConstantOfEachValue() {
		for (AuthWay a : AuthWay.values()) assertEquals(a, AuthWay.valueOf(a.getValue()));
		for (DeviceModel m : DeviceModel.values()) assertEquals(m, DeviceModel.valueOf(m.getValue()));
		// The integer codes 1, 2 and 3 of ReaderType are pinned, along with -1 for AuthWay and 0
		// for DeviceModel.
		assertEquals(ReaderType.SERIAL, ReaderType.valueOf(1));
		assertEquals(ReaderType.CCID, ReaderType.valueOf(2));
		assertEquals(ReaderType.USB, ReaderType.valueOf(3));
		assertEquals(AuthWay.NO_PERMIT, AuthWay.valueOf(-1));
		assertEquals(DeviceModel.UNKNOWN, DeviceModel.valueOf(0));
	}

	@Test
	public void everyModelIsFoundByItsToStringAndByItsName() {
		assertEquals("CI-14T", DeviceModel.toString(DeviceModel.CI14T));
		assertEquals("iDR600", DeviceModel.getName(DeviceModel.CI14T));
		for (DeviceModel m : DeviceModel.values()) {
			// UNKNOWN is skipped here, and the "Pixel 8" check below shows that a model outside
			// the table maps to it.
			if (m == DeviceModel.UNKNOWN) continue;
			// Each model must be found by both of its spellings, for example "CI-14T" from
			// toString and "iDR600" from getName.
			ShadowBuild.setModel(DeviceModel.toString(m));
			assertEquals(m, DeviceInfo.getDeviceModel());
			ShadowBuild.setModel(DeviceModel.getName(m));
			assertEquals(m, DeviceInfo.getDeviceModel());
		}
		ShadowBuild.setModel("Pixel 8");
		assertEquals(DeviceModel.UNKNOWN, DeviceInfo.getDeviceModel());
	}

	private static String readerTypeOf(String model) {
		// The model is set before the reader type is read, because getReaderType derives its
		// answer from Build.MODEL.
		ShadowBuild.setModel(model);
		return Common.getReaderType().name();
	}

	@Test
	public void readerTypeFollowsTheDeviceModel() {
		// Models with suffixes, such as "iDR410-1" and "iDR610-G", must still resolve to their
		// reader type.
		assertEquals("USBCCID", readerTypeOf("iDR410-1"));
		assertEquals("SERIAL", readerTypeOf("iDR600"));
		assertEquals("SERIAL", readerTypeOf("iDR610-G"));
		assertEquals("USBHID", readerTypeOf("RK3288BST"));
	}
}
