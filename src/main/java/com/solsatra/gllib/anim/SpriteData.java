/*
 * Keeps per-bank sprite pixel data in static arrays sized by RenderConfig.mipmapLevels and shared
 * by every caller. init must run first: it allocates the arrays and fills the params row, and load
 * does nothing until then. load fills one bank's info row from a header, stores the pixel and
 * palette arrays and the owning Sprite, and first releases the bank's old GLHandle tiles when flag
 * 0x200 marks them. getPixel then reads one value from a bank's stored pixels, using info[bank][2]
 * as the row stride. Flag bits live in info[bank][9] and are read and written through hasFlag and
 * setFlag.
 */
package com.solsatra.gllib.anim;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.render.RenderConfig;

/**
 * Loader and accessor for shared Sprite pixel/tile data across all Sprite
 * instances. Holds static arrays indexed by bank index.
 */
public final class SpriteData
{
	/**
	 * Set only by init; load checks it so that it never touches the arrays before they exist.
	 */
	private static boolean initialized = false;
	/**
	 * Filled by init: [0] and [1] take its two shift arguments, and [2] and [3] take the fixed
	 * multipliers 128 and 64 that load applies to the header sizes.
	 */
	private static int[] params;
	private static GLHandle[][][] tiles2d = null;
	/**
	 * One 16-int row per bank; load writes slots 0 to 3 and 5 to 13, and slot 9 is the flag word.
	 */
	public static int[][] info = null;
	private static byte[][][] pixels = null;
	private static int capacity;
	private static Sprite[] sources = null;
	
	/**
	 * Capacity is read once when the class loads, so later changes to RenderConfig.mipmapLevels do
	 * not resize the arrays.
	 */
	static
	{
		capacity = RenderConfig.mipmapLevels;
	}

	/**
	 * bankIndex must be below capacity and already loaded; px and py are not range-checked, so a
	 * px past the row width reads into the next row.
	 */
	public static final int getPixel(int bankIndex, int px, int py)
    {
		boolean flip = hasFlag(bankIndex, 8);
		// With flag 8 set, rows are read bottom-up from info[6] minus params[1]; e.g. info[6] 128,
		// params[1] 1 and py 0 give row 127.
		int srcY = flip ? (info[bankIndex][6] - params[1]) - py : py;
		
		if (RenderConfig.useScissor)
		{
			// In this mode each pixel takes two bytes, so the element offset is doubled and the
			// 16-bit result is masked to 0..65535.
			return GLLib.readShort(pixels[bankIndex][0], (srcY * info[bankIndex][2] + px) << 1) & 0xffff;
		}
		
        // Otherwise there is one byte per pixel, masked to 0..255.
        return pixels[bankIndex][0][srcY * info[bankIndex][2] + px] & 0xff;
    }

	/**
	 * header needs at least four bytes for the two size reads; a ninth byte matters only for flag
	 * 0x400.
	 */
	public static void load(int bankIndex, byte[] header, byte[] pixelData,
                     byte[] palette, Sprite owner, int alignX, int alignY, int spriteFlags)
    {
    	GLLib.trace();

        GLLib.trace();

        GLLib.trace();

        GLLib.trace();

        if (initialized)
        {
            // --- guard: release prior Texture2D tile handles before overwriting ---

            if (initialized)
            {
                // Tiles from an earlier load are released before the row is replaced, because the
                // fresh row below clears the flag that records them.
                if (hasFlag(bankIndex, 0x200))
                {
                    if (tiles2d[bankIndex] != null)
                    {
                        for (int i = 0; i < tiles2d[bankIndex].length; i++)
                        {
                            for (int j = 0; j < tiles2d[bankIndex][i].length; j++)
                            {
                                if (tiles2d[bankIndex][i][j] != null)
                                {
                                    tiles2d[bankIndex][i][j].release();
                                }
                            }
                        }
                        tiles2d[bankIndex] = null;
                    }

                    setFlag(bankIndex, 0x200, false);
                }

                // --- initialize info row, pixels, and source reference ---

                info[bankIndex] = new int[16];

                if (pixels != null)
                {
                    // A fresh pair per bank: slot 0 holds the pixels, slot 1 the palette.
                    pixels[bankIndex] = new byte[2][];
                    sources[bankIndex] = null;
                }
            }

            // --- store texture/tile page and compute pixel dimensions ---

            info[bankIndex][12] = 0;
            info[bankIndex][13] = 0;
            info[bankIndex][12] = params[0];
            info[bankIndex][13] = params[1];

            pixels[bankIndex][0] = pixelData;
            pixels[bankIndex][1] = palette;
            info[bankIndex][2] = GLLib.readShort(header, 0);
            info[bankIndex][3] = GLLib.readShort(header, 2);
            // With init's multipliers, header sizes 3 and 2 give 3*128 = 384 and 2*64 = 128.
            info[bankIndex][5] = (info[bankIndex][2] * params[2]);
            info[bankIndex][6] = (info[bankIndex][3] * params[3]);
            sources[bankIndex] = owner;

            // --- set remaining metadata and flags ---

            info[bankIndex][0] = 0 + 1;
            info[bankIndex][1] = 0 + 1;
            info[bankIndex][7] = 0;
            info[bankIndex][8] = 0;
            info[bankIndex][10] = 0;
            info[bankIndex][11] = 0;
            // A header of eight bytes or fewer always leaves 0x400 clear.
            setFlag(bankIndex, 0x400, false || (header.length > 8 && (GLLib.readByte(header, 8) != 0)));
            setFlag(bankIndex, 0x1, false);
            setFlag(bankIndex, 0x10, true);
            setFlag(bankIndex, 0x2, false);
            setFlag(bankIndex, 0x20, true);
            // Flag 8 is cleared here, so getPixel reads rows top-down until something sets it
            // again.
            setFlag(bankIndex, 0x8, false);
        }
    }

    /** Returns {@code true} if the given bank flag bit(s) are set. */
    private static boolean hasFlag(int arrayIndex, int flag)
    {
        // With several bits in flag, any one of them being set gives true.
        return (info[arrayIndex][9] & flag) != 0;
    }

    /** Sets or clears the given bank flag bit(s). */
    private static void setFlag(int arrayIndex, int flag, boolean value)
    {
        if (value)
        {
            info[arrayIndex][9] |= flag;
        }
        else
        {
            info[arrayIndex][9] &= ~flag;
        }
    }

	/**
	 * Calling init again replaces every array and so discards all loaded banks; only shiftX and
	 * shiftY vary between calls.
	 */
	public static void init(int shiftX, int shiftY, int maxWidth, int maxHeight)
    {
		tiles2d = new GLHandle[capacity][][];
		params = new int[4];
		info = new int[capacity][16];
		pixels = new byte[capacity][2][];
		sources = new Sprite[capacity];
		params[2] = 128;
		params[3] = 64;
		
		params[0] = shiftX;
		params[1] = shiftY;

		initialized = true;
    }
}
