package com.solsatra.gllib.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.gllib.math.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
	@Before
	public void setUp() {
		PackFacade.setPackNames(ResourcePaths.gamePackNames);
	}

	/**
	 * The int[256] array of /MATH (floor(16 * sqrt(i))) is read through the pack reader, and the
	 * square root lookup built on it holds across the magnitudes its branches cover.
	 */
	@Test
	public void mathPackArrayGivesSquareRoots() {
		MathUtil.loadSqrtTable("/MATH", 0, 1);
		assertEquals(0, MathUtil.intSqrt(0));
		assertEquals(10, MathUtil.intSqrt(100));
		assertEquals(15, MathUtil.intSqrt(255));
		for (int value = 256; value > 0 && value < Integer.MAX_VALUE / 3; value *= 3) {
			double root = Math.sqrt(value);
			int found = MathUtil.intSqrt(value);
			assertTrue(value + " gives " + found, Math.abs(found - root) <= root / 16 + 1);
		}
	}
}
