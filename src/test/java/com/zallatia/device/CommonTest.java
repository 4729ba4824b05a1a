/*
 * Checks that bytesMatch reads hex digits in either case and rejects a differing byte or a prefix
 * longer than the data.
 */
package com.zallatia.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonTest {

	@Test
	public void bytesMatchComparesTheHexPrefix() {
		final byte[] data = { 0x06, (byte) 0xA2, 0x10 };
		assertTrue(Common.bytesMatch(data, "06a2"));
		assertTrue(Common.bytesMatch(data, "06A210"));
		assertFalse(Common.bytesMatch(data, "06A3"));
		assertFalse(Common.bytesMatch(data, "06A21000"));
	}
}
