/*
 * Wraps one OpenGL ES 2.0 texture name, plus an optional 256-entry palette texture and a lazily
 * created FrameBuffer, building it from ETC1 streams, Android bitmaps, ARGB int arrays or byte
 * index arrays. The constructors that upload pixels generate a name, bind it on unit 0 through
 * BatchRenderer.bindTextureUnit, set wrap and filter parameters and then upload, so they need a
 * current GL context on the calling thread. Int pixels have their red and blue bytes swapped in
 * place before upload. width and height keep the image size, while texWidth and texHeight keep the
 * allocated size, which can be padded larger.
 */
package com.solsatra.gllib.anim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.util.Log;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.lcdui.PlatformImage;

/** GL texture wrapper with support for palette textures, ETC, cube maps, and FBOs. */
public final class Texture
{
	/**
	 * Holds one GL texture name; the PlatformImage constructor shares this same array with the
	 * temporary Texture it builds.
	 */
	public int[] textureIds;
	public int[] paletteIds;
	/**
	 * Marks texWidth and texHeight as not yet allocated in the no-argument constructor.
	 */
	private static int unsetSize = -1;
	private FrameBuffer frameBuffer;
	public int target;
	public int format;
	/**
	 * Allocated GL size, which the int-pixel constructor may pad beyond width and height;
	 * FrameBuffer sizes its depth buffer from these.
	 */
	public int texWidth;
	public int texHeight;
	/**
	 * Size of the source image before any padding.
	 */
	public int width;
	public int height;

	/**
	 * Generates no GL name, so textureIds stays null until a caller assigns it.
	 */
	public Texture()
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		texWidth = unsetSize;
		texHeight = unsetSize;
	}

	/**
	 * Wraps an existing GL handle without generating one; palette holds at most 256 colours.
	 */
	public Texture(int handle, int[] palette, int w, int h)
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		GLLib.log("-----------------------Create image--------------------------", "OPEN_GL", Log.DEBUG);
		
		// This only selects unit 0; the wrapped handle is not bound or given new parameters here.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		textureIds = new int[1];

		textureIds[0] = handle;
		
		// assign
		width = w;
		texWidth = w;
		height = h;
		texHeight = h;
		
		// The palette gets its own texture name in paletteIds, which makes hasPalette true.
		createPalette(palette);
	}
	
	/**
	 * If the stream fails to decode, the constructor logs and returns, leaving textureIds null and
	 * all four sizes zero.
	 */
	public Texture(ByteOrderInputStream stream)
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		ETC1Util.ETC1Texture etcTexture = null;
		
		try
		{
			etcTexture = ETC1Util.createTexture(stream);
		}
		catch (IOException exc)
		{
			GLLib.log("GL ETC_Texture decode ERROR", "OPEN_GL", Log.ERROR);
			GLLib.logException(exc);
			return;
		}
		
		width = this.texWidth = etcTexture.getWidth();
		this.height = this.texHeight = etcTexture.getHeight();
		this.target = GLES20.GL_TEXTURE_2D;
		textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		// Binding on unit 0 makes the following parameter and upload calls act on this texture.
		BatchRenderer.bindTextureUnit(0, this, true);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, BatchRenderer.isFpsDebugAllowed() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, BatchRenderer.isFpsDebugAllowed() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		
		// ETC1Util uploads the compressed data when the device supports ETC1 and otherwise decodes
		// it to the given RGB 565 format.
		ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, etcTexture);	
	}

	public Texture(PlatformImage image)
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		
		// Builds a complete temporary Texture from the bitmap and takes over its name and sizes;
		// paletteIds and the frame buffer stay null.
		Texture other = Texture.fromBitmap(image.getBitmap());
		textureIds = other.textureIds;
		
		this.width = other.width;
		this.height = other.height;
		this.texWidth = other.texWidth;
		this.texHeight = other.texHeight;
	}

	/**
	 * pixels holds one palette index per byte, and palette holds up to 256 ARGB colours.
	 */
	public Texture(byte[] pixels, int[] palette, int w, int h)
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		
		GLLib.log("-----------------------Create image--------------------------", "OPEN_GL", Log.DEBUG);
		
		textureIds = new int[1];
		
		// assign
		width = w;
		texWidth = w;
		height = h;
		texHeight = h;
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		GLES20.glGenTextures(1, textureIds, 0);
		
		BatchRenderer.bindTextureUnit(0, this, true);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 33071);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 33071);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		
		// One byte per pixel as luminance indices, so pixels needs width*height bytes; createPalette
		// then builds the lookup colours.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, texWidth, texHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
		
		createPalette(palette);
	}

	public Texture(int[] pixels, int w, int h)
	{
		// Delegates with no byte pixels, so the ints are uploaded as RGBA.
		this(pixels, (byte[])null, w, h, 10497);
	}

	public Texture(int[] pixels, int w, int h, int wrap)
	{
		this(pixels, (byte[])null, w, h, 10497);
	}

	/**
	 * Only one array is uploaded: when pixels is non-null, bytePixels is ignored.
	 */
	public Texture(int[] pixels, byte[] bytePixels, int width, int height, int wrap)
	{
		target = GLES20.GL_TEXTURE_2D;
		format = GLES20.GL_RGBA;
		
		textureIds = new int[1];
		GLLib.log("-----------------------Create image--------------------------", "OPEN_GL", Log.DEBUG);

		this.width = width;
		this.height = height;

		this.target = GLES20.GL_TEXTURE_2D;

		GLES20.glGenTextures(1, textureIds, 0);
		BatchRenderer.bindTextureUnit(0, this, true);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, BatchRenderer.isFpsDebugAllowed() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, BatchRenderer.isFpsDebugAllowed() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		
		// Padding happens only when RenderConfig.useDithering is on and a side differs from
		// MathUtil.nextPowerOfTwo of itself.
		if (RenderConfig.useDithering && (width != MathUtil.nextPowerOfTwo(width) || height != MathUtil.nextPowerOfTwo(height)))
		{
			// pad the texture to power-of-two dimensions
			int wNew = MathUtil.nextPowerOfTwo(width);
			int hNew = MathUtil.nextPowerOfTwo(height);
	
			int[] textureData = pixels;
			
			if (textureData != null)
			{
				// From here pixels points at the Sprite temp buffer, so the swap below changes
				// that buffer and leaves the caller's array as it was.
				int[] bytesTemp = Sprite.getTempIntBuffer(textureData);
				resizePixels(textureData, bytesTemp, width, height, wNew, hNew);
				pixels = bytesTemp;
				textureData = null;
			}
			
			// Padding also applies when pixels is null, so bytePixels must then hold
			// texWidth*texHeight bytes at the padded size.
			this.texWidth = wNew;
			this.texHeight = hNew;
		}
		else
		{
			// from now on only use texture w and h
			this.texWidth = width;
			this.texHeight = height;
		}
		
		// populate
		int length = this.texWidth * this.texHeight;

		// With no pixels, a null upload allocates an empty RGBA texture; bytePixels are
		// uploaded instead as luminance indices.
		if (pixels == null)
		{
			if (bytePixels == null)
			{
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.texWidth, this.texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			}
			else
			{
				// upload
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.texWidth, this.texHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytePixels));
				// Only this path sets format to GL_LUMINANCE.
				format = GLES20.GL_LUMINANCE;
			}
		}
		else
		{
			// swap blue and red channels
			for (int i = 0; i < length; ++i)
			{
				int pixel = pixels[i];

				// Swaps bytes 0 and 2 in place, so pixels is altered: 0xAARRGGBB becomes 0xAABBGGRR.
				pixels[i] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel >> 16) & 0xFF);
			}

			// upload
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.texWidth, this.texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		}

	}
	
	/**
	 * Copies a sourceWidth-wide image into the top-left of a destW-wide buffer and zeroes the
	 * rest; e.g. 3x2 into 4x4 copies rows to dst 0-2 and 4-6, zeroes 3 and 7, then zeroes 8-15.
	 * destW and destH must not be smaller than the source sizes.
	 */
	private static final void resizePixels(int[] srcPixels, int[] dstPixels, int sourceWidth, int sourceHeight, int destW, int destH)
    {
		int borderH = destW - sourceWidth;
		int y = 0;
		int destIdx = 0;
		int srcIdx = 0;
		
		// A new int array is all zeros, which are fully transparent pixels.
		int[] colBorder = new int[destW];
		
		while (y++ < sourceHeight)
		{
			// copy pixel row to dest
			GLLib.arraycopy(srcPixels, srcIdx, dstPixels, destIdx, sourceWidth);
			// fill dest row gap with transparency
			GLLib.arraycopy(colBorder, 0, dstPixels, destIdx + sourceWidth, borderH);
			
			destIdx += destW;
			srcIdx += sourceWidth;
		}

		int dstPixelsSize = destW * destH;
		
		// destIdx starts at sourceHeight*destW here, so only the rows below the image are filled.
		while (destIdx < dstPixelsSize)
		{
			// fill the remaining rows with transparency
			GLLib.arraycopy(colBorder, 0, dstPixels, destIdx, destW);
			
			destIdx += destW;
		}
    }
	
	/**
	 * getPixels writes w*h ARGB ints with stride w, so the Sprite temp buffer must hold at least
	 * that many.
	 */
	private static Texture fromBitmap(Bitmap b)
	{
		int w = b.getWidth();
		int h = b.getHeight();
		
		int[] bytesTemp = Sprite.getTempIntBuffer(null);
		
		// load
		b.getPixels(bytesTemp, 0, w, 0, 0, w, h);
		
		return new Texture(bytesTemp, w, h);
	}
	
	public static Texture decodeImage(byte[] bytes, int offset, int length)
	{
		// create bitmap
		Bitmap b = BitmapFactory.decodeByteArray(bytes, offset, length);
		
		// decodeByteArray returns null for data it cannot decode, and fromBitmap then throws
		// NullPointerException at getWidth.
		return Texture.fromBitmap(b);
	}
	
	public static Texture fromPixels(int[] pixels, int width, int height)
	{
		return new Texture(pixels, width, height);
	}
	
	/**
	 * Uploads a single face of a cube map texture.
	 * Swaps the red and blue channels in place.
	 */
	public static void uploadCubeFace(int[] pixels, int faceIndex, int width, int height)
	{
		// The cube map must already be bound; faceIndex 0 to 5 selects the consecutive GL face
		// targets starting at positive X.
		int length = width * height;
		for (int i = 0; i < length; ++i)
		{
			int pixel = pixels[i];
			pixels[i] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel >> 16) & 0xFF);
		}

		GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + faceIndex, 0, GLES20.GL_RGBA,
				width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));

		BatchRenderer.isBatchingSupported();
	}
	
	/**
	 * colors may hold at most 256 colours; more throws ArrayIndexOutOfBoundsException, and missing
	 * entries stay 0.
	 */
	private void createPalette(int[] colors)
	{
		// A palette of 4 colours fills entries 0 to 3 and leaves 252 zeros; e.g. 0xFF112233 is
		// stored as 0xFF332211.
		paletteIds = new int[1];

		GLES20.glGenTextures(1, paletteIds, 0);

		// bind the palette texture
		BatchRenderer.bindAltTexture(0, this);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 33071);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 33071);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		// create palette with 256 indices
		int[] palette = new int[256];

		// populate palette
		for (int i = 0; i < colors.length; ++i)
		{
			int pixel = colors[i];

			palette[i] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel >> 16) & 0xFF);
		}
		
		// upload
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(palette));
	}

	public final boolean hasPalette()
	{
		// Non-null only after createPalette, which only the two palette constructors call.
		return paletteIds != null;
	}
	
	/**
	 * Loads one mip level into the already created texture; on a decode error it logs and returns
	 * with nothing uploaded.
	 */
	public final void loadEtc1Level(int level, ByteOrderInputStream data)
	{
		ETC1Util.ETC1Texture etc1Tex = null;
		
		try
		{
			etc1Tex = ETC1Util.createTexture(data);
		}
		catch (IOException exc)
		{
			GLLib.log("GL ETC_Texture decode ERROR", "OPEN_GL", Log.ERROR);
			GLLib.logException(exc);
			return;
		}
		
		BatchRenderer.bindTextureUnit(0, this, true);
		
		ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, level, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, etc1Tex);
		
		// With this mipmap filter, every level down to 1x1 must be loaded, or GL treats the
		// texture as incomplete.
		GLES20.glTexParameterf(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
	}

	/**
	 * Generates mipmaps for non-palette textures.
	 * Only works on non-palette textures.
	 */
	public final void generateMipmaps(boolean isMipmapSupportedAndEnabled)
	{
		if (!this.hasPalette())
		{
			// The texture is bound first because glGenerateMipmap and glTexParameterf act on the
			// bound texture.
			BatchRenderer.bindTextureUnit(0 ,this, true);
			
			// When false, no mipmaps are generated and the min filter falls back to linear.
			if (isMipmapSupportedAndEnabled)
			{
				GLES20.glGenerateMipmap(target);
			}
			
			GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, isMipmapSupportedAndEnabled ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR);
		}
	}

	/**
	 * Deletes the texture (unless {@code textureInUse}), its palette and its frame buffer.
	 */
	public final void release(boolean textureInUse)
	{
		// textureInUse keeps the main GL texture, for when another Texture shares its ids as the
		// Texture(PlatformImage) constructor does.
		if (!textureInUse)
		{
			GLES20.glDeleteTextures(1, textureIds, 0);
		}
		
		if (this.hasPalette())
		{
			// free palette
			GLES20.glDeleteTextures(1, paletteIds, 0);
		}
		
		// free frame buffer
		if (frameBuffer != null)
		{
			GLES20.glDeleteFramebuffers(1, frameBuffer.framebufferIds, 0);
			// renderbufferIds holds 0 when no depth buffer was made, and GL ignores 0 in a delete.
			GLES20.glDeleteRenderbuffers(1, frameBuffer.renderbufferIds, 0);			
		}
	}

	/** Returns the FrameBuffer associated with this Texture, creating it if necessary for FBO-based rendering. */
	public final FrameBuffer getFrameBuffer()
	{
		// The first call creates the framebuffer, which needs textureIds set and a current GL
		// context.
		if (frameBuffer == null)
		{
			frameBuffer = new FrameBuffer(this);
		}
		
		return frameBuffer;
	}
}
