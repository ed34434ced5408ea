/*
 * Checks that a_2 draws the smallest AZTEC symbol, then scales it by a whole factor centred in the
 * requested size, and that it refuses other formats.
 */
package com.google.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class AztecWriterTest {

	@Test
	public void encodesAztecScaledAndCentredInTheRequestedSize() {
		BitMatrix small = new a_2().encode("HELLO", BarcodeFormat.AZTEC, 0, 0);
		BitMatrix big = new a_2().encode("HELLO", BarcodeFormat.AZTEC, 100, 80);

		assertEquals(100, big.getWidth());
		assertEquals(80, big.getHeight());
		// The largest whole factor that fits both sides; a 15-module symbol gives min(6, 5) = 5.
		int scale = Math.min(100 / small.getWidth(), 80 / small.getHeight());
		// The spare width is split evenly: (100 - 75) / 2 = 12.
		int left = (100 - scale * small.getWidth()) / 2;
		int top = (80 - scale * small.getHeight()) / 2;
		for (int y = 0; y < small.getHeight(); y++)
			for (int x = 0; x < small.getWidth(); x++)
				assertEquals(small.get(x, y), big.get(left + x * scale, top + y * scale));
		// The corners lie in the blank margin.
		assertTrue(!big.get(0, 0) && !big.get(99, 79));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherFormats() {
		new a_2().encode("HELLO", BarcodeFormat.QR_CODE, 10, 10);
	}
}
