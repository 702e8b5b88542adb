/*
 * Checks that Utils.readInt gathers four bytes big-endian when they arrive over two reads, so 1, 2
 * then 3, 4 give 0x01020304.
 */
package com.pelvorix.android.permmgrservice.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void readIntWaitsForAllFourBytes() throws Exception {
		// the first read delivers only two of the four bytes
		assertEquals(0x01020304, Utils.readInt(new SequenceInputStream(
				new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3, 4}))));
	}
}
