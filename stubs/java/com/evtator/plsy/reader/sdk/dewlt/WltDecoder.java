// Stand-in for the vendor WLT photo decoder (a native library that cannot be had here).
// It does not decode: any non-empty WLT input gives a 102 x 126 image of one solid colour.
package com.evtator.plsy.reader.sdk.dewlt;

import java.util.Arrays;

public class WltDecoder {
	public static final int WIDTH = 102;
	public static final int HEIGHT = 126;
	/** Opaque light grey, ARGB. */
	public static final int PLACEHOLDER_COLOR = 0xFFC8C8C8;

	/**
	 * Returns WIDTH * HEIGHT ARGB pixels, row by row, or null for null or empty input.
	 */
	public static int[] decode(byte[] wlt) {
		if (wlt == null || wlt.length == 0) {
			return null;
		}
		int[] pixels = new int[WIDTH * HEIGHT];
		Arrays.fill(pixels, PLACEHOLDER_COLOR);
		return pixels;
	}
}
