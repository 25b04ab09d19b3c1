package com.veldelor.common;

/**
 * Byte conversions of the socket frames. Frames carry numbers little-endian: callers copy
 * longToByteArray's big-endian bytes into them in reverse.
 */
public class DataTypeChangeHelper {

	/** 8 bytes, most significant first. */
	public static byte[] longToByteArray(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (value >> (56 - 8 * i));
		return b;
	}

	/** The little-endian int at off. */
	public static int bytesToInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16
				| (b[off + 3] & 0xff) << 24;
	}

	/** Two little-endian bytes as an unsigned number. */
	public static int byte2int(byte[] b) {
		return (b[0] & 0xff) | (b[1] & 0xff) << 8;
	}
}
