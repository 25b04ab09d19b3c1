package com.veldelor.utils;

public class DataChange {

	/** 16-bit PCM samples as little-endian bytes. */
	public static byte[] shortsToBytes(short[] s) {
		byte[] b = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++) {
			b[2 * i] = (byte) s[i];
			b[2 * i + 1] = (byte) (s[i] >> 8);
		}
		return b;
	}
}
