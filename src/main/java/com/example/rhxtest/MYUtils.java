package com.example.rhxtest;

/**
 * Helpers for DrawView: the bounds of a clock hand and the packing of pixels into bits.
 */
public class MYUtils {

	public static int min(int a, int b, int c, int d)
	{
		return Math.min(Math.min(a, b), Math.min(c, d));
	}

	public static int max(int a, int b, int c, int d)
	{
		return Math.max(Math.max(a, b), Math.max(c, d));
	}

	/**
	 * Packs the pixels one bit each, eight to a byte with the first pixel in the top bit; a
	 * non-zero pixel is 1.
	 */
	public static byte[] MyGetPix(int[] b)
	{
		byte[] pix = new byte[b.length / 8];
		for (int i = 0; i < pix.length * 8; i++) {
			if (b[i] != 0)
				pix[i / 8] |= 0x80 >> (i % 8);
		}
		return pix;
	}
}
