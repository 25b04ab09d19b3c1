/*
 * Checks that CommandHeader.GetMessageString builds a 1024-byte frame with the command at offset
 * 2, then the sender and target ids where the receive loop reads them.
 */
package com.veldelor.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameTest {

	// ConnectService's receive loop: 8 bytes copied from 4 and 12, read by bytesToInt(b, 0).
	private static int read(byte[] frame, int from) {
		byte[] b = new byte[8];
		System.arraycopy(frame, from, b, 0, 8);
		return DataTypeChangeHelper.bytesToInt(b, 0);
	}

	@Test
	public void frameCarriesIdsWhereTheReceiveLoopReadsThem() {
		byte[] frame = CommandHeader.GetMessageString((byte) 30, "305419896", 2018915346L, null);
		assertEquals(1024, frame.length);
		assertEquals(30, frame[2]);
		// The sender id, given as a decimal string, must come back unchanged from the 8 bytes at
		// offset 4.
		assertEquals(305419896, read(frame, 4));
		assertEquals(2018915346, read(frame, 12));
	}
}
