package com.evtator.plsy.reader.sdk.dewlt;

import android.graphics.Bitmap;

public class DecodePhoto {

	/**
	 * Decodes the WLT photo of an ID card; null when the data cannot be decoded.
	 */
	public static Bitmap RTN_DecodeWlt(byte[] wlt) {
		int[] pixels = WltDecoder.decode(wlt);
		if (pixels == null) {
			return null;
		}
		return Bitmap.createBitmap(pixels, WltDecoder.WIDTH, WltDecoder.HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
