package com.solsatra.android.GAND.render;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.FrameBuffer;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Camera;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

/**
 * Ordered render layers (0-123). Each layer has flags selecting its camera and
 * depth state; its queued drawables are drawn in order every frame.
 */
public final class RenderLayers {
	// Whether offscreen rendering is enabled
	private static boolean offscreenMode = false;
	// ArrayList of ArrayLists -- the current rendering queue
	private static ArrayList<ArrayList<Drawable>> drawLists = new ArrayList<ArrayList<Drawable>>();
	// Layer being drawn
	private static int currentLayer;
	private static ArrayList<ArrayList<Drawable>> spareLists = new ArrayList<ArrayList<Drawable>>();
	// Whether overlay elements are enabled
	private static boolean overlayEnabled = false;
	// Per-layer render target flags
	private static int[] layerFlags = new int[124];
	// Final composite texture
	private static Texture offscreenTarget;

	/**
	 * Queues a drawable on one layer. Layers 108, 109, 110 and 119 insert it at
	 * index 0, the others append it.
	 * 
	 * @param drawable
	 *            Object that implements Drawable interface
	 * @param layer
	 *            Which layer it will be drawn on
	 */
	public static void addDrawable(Drawable drawable, int layer) {
		// Null drawables are ignored, so callers may queue fields that are not built yet.
		if (drawable == null)
			return;
		
		// On these layers the drawable queued last is drawn first. layer must be 0-123, and
		// initLists must have run first.
		if (layer == 108 || layer == 109 || layer == 110 || layer == 119) {
			// Insert at the front of the layer's list
			drawLists.get(layer).add(0, drawable);
		} else {
			// Normal add at the end of the list
			drawLists.get(layer).add(drawable);
		}
	}
	
	public static void setOffscreenMode(boolean mode) {
		offscreenMode = mode;
	}

	public static void setOverlayEnabled(boolean enabled) {
		overlayEnabled = enabled;
	}
	
	/**
	 * Call this once before any addDrawable or drawAll. Each call appends another 124 lists to
	 * both lists.
	 */
	public static void initLists() {
		int i;
		// Create the different layers
		for (i = 0; i < 124; i++) {
			drawLists.add(new ArrayList<Drawable>());
			spareLists.add(new ArrayList<Drawable>());
		}
		
		// Bits: 1 and 2 are the two setDepthState arguments, 4 clears depth first, 8 picks the
		// alternate camera. 11 = 1+2+8 here, for layers 4-77.
		for (i = 0; i < 74; i++) {
			layerFlags[i + 4] = 11;
		}
		
		// Covers layers 79-105. 78 is set on its own below.
		for (i = 0; i < 27; i++) {
			layerFlags[i + 79] = 11;
		}
		
		// Layers 118 and 120-123 get 0: default camera with both depth arguments false.
		layerFlags[0] = 15;
		layerFlags[1] = 10;
		layerFlags[2] = 8;
		layerFlags[3] = 11;
		layerFlags[78] = 11;
		layerFlags[106] = 10;
		layerFlags[107] = 10;
		layerFlags[108] = 11;
		layerFlags[109] = 11;
		layerFlags[110] = 10;
		layerFlags[111] = 9;
		layerFlags[112] = 11;
		layerFlags[113] = 10;
		layerFlags[114] = 11;
		layerFlags[115] = 11;
		layerFlags[116] = 14;
		layerFlags[117] = 15;
		layerFlags[118] = 0;
		layerFlags[119] = 10;
		layerFlags[120] = 0;
		layerFlags[121] = 0;
		layerFlags[122] = 0;
		layerFlags[123] = 0;
	}

	/**
	 * Draws every layer's queue in order, on scaled screens into an offscreen
	 * texture that is drawn afterwards, then clears the queues.
	 */
	public static void drawAll() {
		boolean temp = false;
		int i;
		
		CityManager.getInstance().cityView.updateView();
		
		// Offscreen composition only happens with grass enabled on screens scaled up on both axes.
		if (DeviceProfile.grassEnabled && GLLib.getScaleX() > 1 && GLLib.getScaleY() > 1) {
			temp = true;
		}
		
		if (temp) {
			if (!offscreenMode) {
				// Rounded up to powers of two, for example 800x480 gives a 1024x512 texture. It is
				// created only once, so a later viewport change keeps the first size.
				int w = MathUtil.nextPowerOfTwo(GLLib.getViewportWidth());
				int h = MathUtil.nextPowerOfTwo(GLLib.getViewportHeight());
				// Initialize the render target
				if (offscreenTarget == null) {
					int[] pixels = Sprite.getTempIntBuffer(null);
					offscreenTarget = new Texture(pixels, w, h);					
				}

				// The viewport is the real screen size, not the padded texture size.
				GLES20.glViewport(0, 0, GLLib.getViewportWidth(), GLLib.getViewportHeight());
				BatchRenderer.setRenderTarget(offscreenTarget.getFrameBuffer());
			}
		}
		
		int total = drawLists.size();
		for (currentLayer = 0; currentLayer < total; currentLayer++) {
			// Sprite culling is switched on only for layers 121 and 123.
			Sprite.setCullingEnabled(currentLayer == 121 || currentLayer == 123);
			
			Camera camera = CityManager.getInstance().renderer;
			// Use separate camera for particle batch when rendering offscreen
			if ((layerFlags[currentLayer] & 8) != 0) {
				if (isOffscreenMode()) {
					GameWorld currentCity = CityManager.getInstance().currentCity;
					if (currentCity.particleBatch == null) {
						currentCity.particleBatch = new OrthoCamera(
							currentCity.tileBounds[0],
							currentCity.tileBounds[1],
							currentCity.tileBounds[2],
							currentCity.tileBounds[3],
							-12000.0F, 12000.0F);
					}
					camera = currentCity.particleBatch;
				} else {
					camera = CityManager.getInstance().cityView;
				}
			}
			BatchRenderer.setCamera(camera);
			
			// Whether to clear the depth buffer
			if ((layerFlags[currentLayer] & 4) != 0) {
				// Depth state is switched on before the clear. 256 is GL_DEPTH_BUFFER_BIT.
				BatchRenderer.setDepthState(true, true);
				GLES20.glClear(256);
			}
			
			BatchRenderer.setDepthState((layerFlags[currentLayer] & 1) != 0,
					(layerFlags[currentLayer] & 2) != 0);

			// The size is read once, so anything queued on this layer while it draws is skipped
			// and then cleared below.
			int qSz = drawLists.get(currentLayer).size();
			for (i = 0; i < qSz; i++) {
				drawLists.get(currentLayer).get(i).draw();
			}
		}
		
		// Every queue is emptied after each frame, so drawables must be queued again every frame.
		int size = drawLists.size();
		for (i = 0; i < size; i++) {
			drawLists.get(i).clear();
		}
		
		if (temp) {
			if (!offscreenMode) {
				// Draw the render target
				BatchRenderer.setRenderTarget((FrameBuffer) null);
				BatchRenderer.updateViewport();
								
				Texture source = offscreenTarget;
				BatchRenderer.drawTextureRegion(source, 0, 0, source.width, source.height, 0.0F, 0.0F, 0);
			}
		}
	}

	/**
	 * Meaningful only inside drawAll's loop. Afterwards currentLayer equals the layer count.
	 */
	public static boolean currentLayerUsesTarget() {
		return (layerFlags[currentLayer] & 8) != 0;
	}

	public static boolean isOffscreenMode() {
		return offscreenMode;
	}

	public static boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	public static int getCurrentLayer() {
		return currentLayer;
	}
}
