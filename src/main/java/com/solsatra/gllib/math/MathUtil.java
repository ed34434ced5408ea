/*
 * Static math helpers for a renderer that mixes float and fixed-point work. They cover Bezier
 * weights, slerp between axis-angle rotations, segment intersection, an integer square root read
 * from a lookup table, and seeded random ranges. Several methods return nothing and leave their
 * results in static fields, which callers read back through the getters, so each later call
 * overwrites the earlier result. slerp also reuses two static scratch quaternions, so concurrent
 * calls share that state. seedRandom must run before either random range method, and loadSqrtTable
 * must run before intSqrt.
 */
package com.solsatra.gllib.math;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.render.RenderConfig;

import java.util.Random;

public final class MathUtil 
{
	/**
	 * Fixed-point 1.0; with fixedPointBits at 8 this is 256. It is computed once when the class
	 * loads, so later changes to RenderConfig do not update it.
	 */
	public static final int unitScale = 1 << RenderConfig.fixedPointBits;
	private static Quaternion tmpQuatA = new Quaternion();
	private static Quaternion tmpQuatB = new Quaternion();
	private static int tableScale;
	private static int[] sqrtTable;
	private static float bezierX;
	private static float bezierY;
	private static float bezierZ;
	private static int intersectX;
	private static int intersectY;
	private static int reciprocalConst;
	public static Random random;
	public static float piApprox;

	static {
		piApprox = 3.1415927F;
		tableScale = 1 << RenderConfig.tableShiftBits;
		// With fixedPointBits at 8, the right shift here is 29 - 8 = 21 bits.
		reciprocalConst = 1686629713 >> 29 - RenderConfig.fixedPointBits;
		fixedDivide(180 << RenderConfig.fixedPointBits, reciprocalConst);
		fixedDivide(1 << RenderConfig.tableShiftBits, 360);
	}

	/**
	 * Zero counts as neither sign, so sameSign(0, 5) is false. A NaN argument also gives false.
	 */
	public static final boolean sameSign(float a, float b) { return a > 0 && b > 0 || a < 0 && b < 0; }

	// Cubic Bezier evaluation
	public static float evalCubicBezier(float p0, float p1, float p2, float p3, float t) { 
		// a is (1-t)² and b is t(1-t). The first interpolate argument is the quadratic curve
		// through p0, p1 and p2, and the second is the one through p1, p2 and p3. At t = 0.5 each
		// gets the weights 0.25, 0.5 and 0.25.
		float tt = t * t;
		float a = 1.0F - t * 2.0F + tt;
		float b = t - tt;
		return GLLib.interpolate(p0 * a + p1 * 2.0F * b + p2 * tt,
		               tt * p3 + (a * p1 + b * (p2 * 2.0F)), 1.0F, t); 
    }

	/**
	 * Requires seedRandom first, or random is null. Equal bounds return max directly.
	 */
	public static float randomFloatInRange(float min, float max)
	{
		GLLib.trace(); 
		GLLib.trace(); 
		if (max != min)
		{
			float t = random.nextFloat();
			// nextFloat lies in [0, 1), so for min < max the result lies in [min, max). If min >
			// max, it lies in (max, min].
			return min + t * (max - min);
		}
		return max;
	}

	// --- Getters ---
	public static int getIntersectX() { return intersectX; }
	public static int getIntersectY() { return intersectY; }
	public static float getBezierX() { return bezierX; }
	public static float getBezierY() { return bezierY; }
	public static float getBezierZ() { return bezierZ; }

	public static float sin(float angle) {
		return (float)Math.sin(angle);
	}

	public static float cos(float angle) {
		return (float)Math.cos(angle);
	}

	public static float sqrt(float value) {
		return (float)Math.sqrt(value);
	}

	/**
	 * Writes only bezierX and bezierY; bezierZ keeps whatever value an earlier call left in it.
	 */
	public static void setQuadraticBezier(float p0x, float p0y, float p1x, float p1y, float p2x, float p2y, float t) {
		float tt = t * t;
		float a = 1.0F - t * 2.0F + tt;
		float b = t - tt;
		bezierX = p0x * a + p1x * 2.0F * b + p2x * tt;
		bezierY = tt * p2y + (a * p0y + b * (p1y * 2.0F));
	}

	/**
	 * Uses the same degree-two weights as setQuadraticBezier on three 3D control points, and
	 * writes all three bezier fields.
	 */
	public static void setCubicBezier(float p0x, float p0y, float p0z, float p1x, float p1y, float p1z, float p2x,
			float p2y, float p2z, float t) {
		float tt = t * t;
		float b = t - tt;
		float a = 1.0F - t * 2.0F + tt;
		bezierX = p0x * a + p1x * 2.0F * b + p2x * tt;
		bezierY = p0y * a + p1y * 2.0F * b + p2y * tt;
		bezierZ = tt * p2z + (b * (p1z * 2.0F) + a * p0z);
	}

	/**
	 * The points come in as interleaved x,y pairs (p0,p1), (p2,p3) and (p4,p5), with t running
	 * from 0 to unitScale. Each weight then carries twice the fixed-point bits. At 8 bits and t =
	 * 128, all three weight products are 16384, and bezierFixedPoint yields p0/4 + p2/2 + p4/4.
	 */
	public static void setCubicBezierFixed(int p0, int p1, int p2, int p3, int p4, int p5, int t) { 
		int tt = t * t;
		int inv = unitScale - t;
		int invInv = inv * inv;
		int invT = inv * t;
		bezierX = bezierFixedPoint(p0, p2, p4, invT, invInv, tt);
		bezierY = bezierFixedPoint(p1, p3, p5, invT, invInv, tt);
	}

	/**
	 * q1 and q2 hold an axis in values[0..2] and an angle in degrees in values[3]. Both are turned
	 * into unit quaternions in the scratch fields and interpolated, and the result is turned back
	 * into axis and degrees in out.
	 */
	public static void slerp(Quaternion q1, Quaternion q2, Quaternion out, float t) {
		// Convert angles in degrees to half-angles in radians
		float halfAngle1 = q1.values[3] * piApprox / 360.0F;
		float sinHalf1 = (float) Math.sin(halfAngle1);
		float cosHalf1 = (float) Math.cos(halfAngle1);
		
		float halfAngle2 = q2.values[3] * piApprox / 360.0F;
		float sinHalf2 = (float) Math.sin(halfAngle2);
		float cosHalf2 = (float) Math.cos(halfAngle2);
		
		tmpQuatA.set(q1.values[0] * sinHalf1, q1.values[1] * sinHalf1, q1.values[2] * sinHalf1, cosHalf1);
		tmpQuatB.set(q2.values[0] * sinHalf2, q2.values[1] * sinHalf2, q2.values[2] * sinHalf2, cosHalf2);
		
		Quaternion a = tmpQuatA;
		Quaternion b = tmpQuatB;
		
		// Compute dot product
		float dot = a.values[0] * b.values[0] + a.values[1] * b.values[1] 
		          + a.values[2] * b.values[2] + a.values[3] * b.values[3];

		// Similar quaternions - just copy
		if (Math.abs(dot) >= 1.0F) {
			out.copyFrom(q1);
			return;
		}

		// Negate b if dot is negative (shortest path)
		if (dot < 0.0F) {
			b.values[0] = -b.values[0];
			b.values[1] = -b.values[1];
			b.values[2] = -b.values[2];
			b.values[3] = -b.values[3];
			dot = -dot;
		}

		// Compute the angle between the two quaternions
		float theta = (float) Math.acos(dot);
		// sin θ is derived from the dot product as √(1 - dot²), which avoids calling sin again on
		// θ.
		float sinTheta = (float) Math.sqrt(1.0 - dot * dot);
		

		// Check if the angle is too small
		if (Math.abs(sinTheta) <= 0.001) {
			out.copyFrom(q1);
			return; // Return if the angle is too small
		}

		// Interpolate between the two quaternions
		float t1 = (float)(Math.sin((1.0F - t) * theta) / sinTheta);
		float t2 = (float)(Math.sin(theta * t) / sinTheta);
		
		// Compute the resultant quaternion
		float resultW = tmpQuatA.values[3] * t1 + tmpQuatB.values[3] * t2;
		float resultZ = (float) Math.sqrt(1.0F - resultW * resultW);
		float resultX = (tmpQuatA.values[0] * t1 + tmpQuatB.values[0] * t2) / resultZ;
		float resultY = (tmpQuatA.values[1] * t1 + tmpQuatB.values[1] * t2) / resultZ;
		resultZ = (tmpQuatA.values[2] * t1 + tmpQuatB.values[2] * t2) / resultZ;
		// Applies 2·acos(w) and converts radians to degrees. For example, w = cos 45° gives 90.
		resultW = (float)(Math.acos(resultW) * 360.0 / (double)piApprox);
		
		out.set(resultX, resultY, resultZ, resultW);
	}
	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping; right1 = 10 with
	 * left2 = 10 returns true.
	 */
	public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) 
	{ 
		GLLib.trace();
		GLLib.trace();
		GLLib.trace();
		GLLib.trace();
		return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2;
	}

	public static boolean isTimeClose(long date1, long date2, int maxHours) {
			// The product is computed in long, so a large hour count does not overflow int.
			// Equality at exactly the limit returns false.
			return Math.abs(date1 - date2) < maxHours * 3600000L;
		}

	// Line segment intersection test
	public static int segmentsIntersect(int p0x, int p0y, int p1x, int p1y, 
	                                     int p2x, int p2y, int p3x, int p3y)
	{
		// Returns 0 when the segments miss, 1 when they cross (storing the rounded crossing point
		// in intersectX and intersectY), and -1 when they are collinear and overlap. The first
		// stage rejects pairs whose bounding boxes are disjoint in x, then in y.
		long dx1 = p1x - p0x;
		long dx2 = p2x - p3x;
		int min1x;
		int max1x = p1x;
		if (dx1 < 0L) {
			min1x = p1x;
			max1x = p0x;
		} else {
			min1x = p0x;
		}
		// dx2 is measured from p3 to p2, so a positive dx2 means p2 is the right end of the second
		// segment.
		if (dx2 > 0L) {
			if (max1x < p3x || p2x < min1x) return 0;
		} else if (max1x < p2x || p3x < min1x) {
			return 0;
		}

		long dy1 = p1y - p0y;
		long dy2 = p2y - p3y;
		int min1y;
		int max1y = p1y;
		if (dy1 < 0L) {
			min1y = p1y;
			max1y = p0y;
		} else {
			min1y = p0y;
		}
		if (dy2 > 0L) {
			if (max1y < p3y || p2y < min1y) return 0;
		} else if (max1y < p2y || p3y < min1y) {
			return 0;
		}

		long offsetX = p0x - p2x;
		long offsetY = p0y - p2y;
		// cross / denom is the position of the crossing along the first segment. The test that
		// follows requires it to lie in 0..1 for either sign of denom.
		long cross = dy2 * offsetX - dx2 * offsetY;
		long denom = dx2 * dy1 - dy2 * dx1;

		if (denom > 0L) { if (cross < 0L || cross > denom) return 0; }
		else if (cross > 0L || cross < denom) return 0;

		// cross2 / denom is the same position along the second segment.
		long cross2 = dx1 * offsetY - offsetX * dy1;
		if (denom > 0L) { if (cross2 < 0L || cross2 > denom) return 0; }
		else if (cross2 > 0L || cross2 < denom) return 0;

		// Parallel segments
		if (denom == 0L) return -1;

		// Division rounded to the nearest value
		long numX = dx1 * cross;
		// Adds half of denom with the sign of the quotient, so truncating division rounds half
		// away from zero. numX = 7 and denom = 2 give 4; numX = -7 gives -4.
		intersectX = (int) ((((numX ^ denom) >= 0L ? denom >> 1 : -denom >> 1) + numX) / denom + p0x);

		long numY = cross * dy1;
		intersectY = (int) ((((numY ^ denom) >= 0L ? denom >> 1 : -denom >> 1) + numY) / denom + p0y);

		return 1;
	}

	public static int randomIntInRange(int a, int b) {
		GLLib.trace(); 
		GLLib.trace(); 
		if (b != a) {
			int number = random.nextInt();
			// When b > a, the remainder of the absolute value lies in 0..b-a-1, so the result lies
			// in [a, b).
			return a + (number < 0 ? -number : number) % (b - a);
		} else {
			return b;
		}
	}

	private static int fixedDivide(int a, int b) {
		GLLib.trace(); 
		// Shifts left by fixedPointBits + 1, divides, adds 1, then halves, which rounds a/b to the
		// nearest fixed-point value. At 8 bits, fixedDivide(1, 2) goes 512 / 2 = 256, then 257 >>
		// 1 = 128, which is 0.5.
		return (int)(((long) a << RenderConfig.fixedPointBits << 1) / (long)b + 1L) >> 1;
	}

	public static final int powerOf2(int value, int n) {
		GLLib.trace();

		// Doubles n times: n ≤ 0 gives 1, n = 31 gives Integer.MIN_VALUE, and n = 32 overflows to
		// 0.
		int result = 1;
		for (int i = 0; i < n; i++)
			result <<= 1;

		return result;
	}

	private static final int bezierFixedPoint(int value0, int value1, int value2, int value3, int value4, int value5) {
		
		// value3, value4 and value5 receive inv·t, inv² and t² in that order. The divisor, 65536
		// at 8 bits, strips the doubled fraction bits, and the division truncates toward zero.
		return (value0 * value4 + value1 * 2 * value3 + value2 * value5) / (1 << (RenderConfig.fixedPointBits << 1));
	}

	public final static float log2(int value)
	{
		GLLib.trace();
		// Zero gives negative infinity and a negative value gives NaN.
		return (float) ((Math.log(value) / Math.log(2.0)));
	}

	/**
	 * Needs sqrtTable loaded by loadSqrtTable. Every branch keeps the index in 0..255, so the table
	 * needs 256 entries. Negative input returns 0.
	 */
	public static int intSqrt(int value) {
        // Each branch shifts the value by an even amount 2k so the index fits the table, then
        // scales the entry by k bits. For the result to be a square root, entry i must hold 16·√i.
        // For example, 65536 reads sqrtTable[64] and shifts it left 1, which gives 256 when that
        // entry is 128.
        if (value >= 65536) {
            return value >= 16777216
                ? (value >= 268435456
                    ? (value >= 1073741824
                        ? (sqrtTable[value >> 24] << 8)
                        : (sqrtTable[value >> 22] << 7))
                    : (value >= 67108864
                        ? (sqrtTable[value >> 20] << 6)
                        : (sqrtTable[value >> 18] << 5)))
                : (value >= 1048576
                    ? (value >= 4194304
                        ? (sqrtTable[value >> 16] << 4)
                        : (sqrtTable[value >> 14] << 3))
                    : (value >= 262144
                        ? (sqrtTable[value >> 12] << 2)
                        : (sqrtTable[value >> 10] << 1)));
        } else if (value >= 256) {
            // Below 16384 the index loses low bits and the entry is shifted right, so small inputs
            // get coarser results.
            return value >= 4096
                ? (value >= 16384
                    ? sqrtTable[value >> 8]
                    : (sqrtTable[value >> 6] >> 1))
                : (value >= 1024
                    ? (sqrtTable[value >> 4] >> 2)
                    : (sqrtTable[value >> 2] >> 3));
        } else {
            return value >= 0
                ? (sqrtTable[value] >> 4)
                : 0;
        }
    }

    public static int nextPowerOfTwo(int n)
    {
        int result;
        // Finds the smallest power of two not below n: 5 gives 8, 8 gives 8, and any n ≤ 1 gives
        // 1.
        for (result = 0; (1 << result) < n; ++result);
        return 1 << result;
    }

	public static final void seedRandom(long seed)
	{
		// The Random is created only on the first call; later calls reseed it, so the same seed
		// repeats the same sequence.
		if (random == null)
		{
			random = new Random(seed);
		} 
		else 
		{
			random.setSeed(seed);
		}
	}

	public static void loadSqrtTable(String path, int width, int height) {
		GLLib.trace();
		// Pack entry 0 is read and discarded before entry 1, and the pack is closed through
		// PackFacade.manager once both reads are done.
		PackFacade.openPack(path);
		
		PackFacade.readArray(0);
		
		// intSqrt indexes this array.
		sqrtTable = (int[]) PackFacade.readArray(1);
		
		PackFacade.manager.close();
	}
}
