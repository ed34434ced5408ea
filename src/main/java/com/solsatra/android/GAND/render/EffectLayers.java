/*
 * Picks one layout table in the constructor from its argument and GameConfig.antialiasEnabled, and
 * builds one NodeRenderer per table row. draw() then queues road meshes, slots, overlays and props
 * onto RenderLayers each frame, with the branch chosen by DeviceProfile flags. setAlternate and
 * build scatter random sprite particles into cached sprite buffers that queueOverlays puts on
 * layer 113. buildProps records the fixed prop models into propMeshes. This class never allocates
 * the props, roadMeshes or propMeshes arrays, so they must be assigned before the draw branch that
 * reads them runs.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

/**
 * Queues model slots, icons and the banner and glow sprite effects on their
 * render layers.
 */
public final class EffectLayers {
	/**
	 * Used instead of propMeshes on low-memory devices. It is indexed like propModelIds and
	 * propVisible, so it may hold at most 10 entries.
	 */
	public NodeRenderer[] props;
	public SpriteInstance bannerSprite;
	public SpriteInstance glowSprite;
	/**
	 * Queued on layer 0 only when fog is on, antialiasing is off and memory is not low.
	 */
	public RenderTargetHolder[] roadMeshes;
	/**
	 * Holds one flag per activeTable row, all false after construction. A slot is queued only
	 * while its flag is set or offscreen mode is on.
	 */
	public boolean[] enabledFlags;
	public RenderTargetHolder[] propMeshes;
	public boolean[] propVisible;
	/**
	 * Holds one renderer per activeTable row. Column 1 of that row picks the layer draw queues it
	 * on.
	 */
	public NodeRenderer[] slots;
	// Extra slot for model 157 on low-memory devices
	private NodeRenderer extraSlot;

	/**
	 * If antialiasing is on, this picks defaultLayouts (6 rows) whatever the argument. Otherwise a
	 * true argument picks compactLayouts (17 rows) and a false one picks standardLayouts (20
	 * rows).
	 */
	public EffectLayers(boolean isAntialias) {
		if (isAntialias) {
			if (GameConfig.antialiasEnabled) {
				this.activeTable = defaultLayouts;
			} else {
				this.activeTable = compactLayouts;
			}
		} else {
			if (GameConfig.antialiasEnabled) {
				this.activeTable = defaultLayouts;
			} else {
				this.activeTable = standardLayouts;
			}
		}
		
		// Sizing these to the table keeps index i aligned across enabledFlags, slots and
		// activeTable in draw.
		this.enabledFlags = new boolean[this.activeTable.length];
		this.slots = new NodeRenderer[this.activeTable.length];
		
		int i;
		for (i = 0; i < this.slots.length; i++) {
			this.slots[i] = new NodeRenderer();
			this.slots[i].setNode(ModelCache.getModelOrCopy(this.activeTable[i][0], false));
			// Column 2 is -1 for whole models. The model-168 rows carry indices 0 to 8.
			this.slots[i].nodeIndex = this.activeTable[i][2];
		}
		
		// Created exactly when draw's low-memory, non-antialiased branch queues it on layer 0.
		if (DeviceProfile.isLowMemory && !GameConfig.antialiasEnabled) {
			this.extraSlot = new NodeRenderer();
			this.extraSlot.setNode(ModelCache.getModelOrCopy(157, false));
			this.extraSlot.nodeIndex = -1;
		}
	}
	
	/**
	 * Builds the banner sprite from particles scattered around model 8 and,
	 * unless the flag is set, model 9.
	 */
	public final void setAlternate(boolean hasTA_Tutorial) {
		// With a false argument, building 52 of the home city decides. Passing true always leaves
		// out model 9.
		if (!hasTA_Tutorial) {
			hasTA_Tutorial = CityManager.getInstance().homeCity.findBuildingById(52).isActive();
		}

		if (this.bannerSprite != null) {
			this.bannerSprite.release();
		}

		Sprite sprite = SpriteLoader.getSprite(9);
		int[] modelIds = { 8, 9 };
		int[] modelId;
		if (!hasTA_Tutorial) {
			modelId = modelIds;
		} else {
			modelId = new int[] { 8 };
		}

		// Row i pairs with modelId[i], so model 8 centres at (-200, -300) from its middle and
		// model 9 at (750, 0).
		float[][] offsets = { { -200, -300 }, { 750, 0 } };
		float[] bounds = new float[6];
		float[][] markerData = new float[modelId.length][];
		
		int i;
		for (i = 0; i < modelId.length; i++) {
			ModelCache.getModel(modelId[i]).getBoneBounds(bounds, 0);
			float midX = (bounds[0] + bounds[3]) / 2.0F;
			float midY = (bounds[1] + bounds[4]) / 2.0F;
			tmpPointA.set(midX, midY);
			tmpPointB.set(bounds[0], bounds[1]);
			// This is the distance from the xy centre to corner (bounds[0], bounds[1]). For x from
			// -100 to 100 and y from -50 to 50 it is about 111.8.
			float dist = Vec2.distance(tmpPointA, tmpPointB);
			float maxY = bounds[5];
			float px = midX + offsets[i][0];
			float py = midY + offsets[i][1];
			markerData[i] = new float[] { px, py, dist, maxY };
		}

		int sprite_node = sprite.reserveCachedSlot();
		this.bannerSprite = new SpriteInstance(sprite, sprite_node);

		float[] modelVerts = new float[3];

		int mz = markerData.length;
		for (i = 0; i < mz; i++) {
			for (int j = 0; j < 70; j++) {
				int angle = MathUtil.randomIntInRange(0, 360);
				float px = markerData[i][0];
				float py = markerData[i][1];
				float dist = markerData[i][2];
				// The radius lies between 2/5 and 4/5 of dist. For dist 111.8 that is int 111,
				// giving 222/5 = 44 up to 444/5 = 88.
				float part_dispersion = MathUtil.randomIntInRange(((int) dist << 1) / 5, ((int) dist << 2) / 5);
				float dist_limit = markerData[i][3];
				// For bounds[5] of 300 this gives 200 minus a random 0 to 50.
				dist_limit = dist_limit * 2.0F / 3.0F - MathUtil.randomIntInRange(0, 50);
				
				// This rotates point (radius, 0) by the random angle around (px, py). Popping
				// right after keeps the transform from affecting the sprite draw.
				int transform_id = BatchRenderer.applyTransform(px, py, 1.0F, 1.0F, angle);
				modelVerts[0] = part_dispersion;
				modelVerts[1] = 0.0F;
				BatchRenderer.transformVertices(modelVerts, 0, 3, 1);
				BatchRenderer.popTransforms(transform_id);

				// The random scale is 8.00 to 11.00.
				float scale = MathUtil.randomIntInRange(800, 1100) / 100.0F;
				BatchRenderer.setDepthOffset(dist_limit);
				sprite.drawFrameScaled(MathUtil.randomIntInRange(0, 2), modelVerts[0], modelVerts[1], scale, scale, MathUtil.randomIntInRange(0, 360));
			}
		}

		// Resetting keeps the last particle's depth from shifting later draws.
		BatchRenderer.setDepthOffset(0.0F);
		sprite.cacheCurrentBuffer();
	}

	/**
	 * Queues the slots, icons and effects on their layers
	 */
	public final void draw() {
		// Nothing is queued when fog is off, overlays included.
		if (DeviceProfile.fogEnabled) {
			if (!GameConfig.antialiasEnabled) {
				if (!DeviceProfile.isLowMemory) {
					int i;
					ArrayList<Category> tabs = TileManager.getTiles();
					int size = tabs.size();

					for (i = 0; i < size; i++) {
						Category tab = tabs.get(i);

						// roadMeshes is indexed in step with the tiles and must be at least as
						// long. A null tab is always queued.
						if (tab == null || tab.visible || tab.neighbourVisible || RenderLayers.isOffscreenMode()) {
							RenderLayers.addDrawable(this.roadMeshes[i], 0);
						}
					}
				} else {
					RenderLayers.addDrawable(this.extraSlot, 0);
				}
			}

			// This loop runs on every fogged frame, whichever road branch ran above.
			for (int i = 0; i < this.slots.length; i++) {
				if (this.enabledFlags[i] || RenderLayers.isOffscreenMode()) {
					RenderLayers.addDrawable(this.slots[i], this.activeTable[i][1]);
				}
			}

			this.queueOverlays();
			
			// Props are queued only in the antialiased case, which is also when activeTable is
			// defaultLayouts.
			if (GameConfig.antialiasEnabled) {
				if (!DeviceProfile.isLowMemory) {
					for (int i = 0; i < this.propMeshes.length; i++) {
						// Model 157 is always queued. Others need their pooled flag or offscreen
						// mode. Indices follow propModelIds, so at most 10 entries.
						if (propModelIds[i][0] != 157 && !this.propVisible[i] && !RenderLayers.isOffscreenMode()) {
							continue;
						}
						RenderLayers.addDrawable(this.propMeshes[i], propModelIds[i][1]);
					}
				} else {
					// This iterates props.length but indexes propModelIds and propVisible.
					for (int i = 0; i < this.props.length; i++) {
						if (propModelIds[i][0] != 157 && !this.propVisible[i] && !RenderLayers.isOffscreenMode()) {
							continue;
						}
						RenderLayers.addDrawable(this.props[i], propModelIds[i][1]);
					}
				}
			}
		}
	}

	/**
	 * Builds the glow sprite from particles scattered around the view's center
	 */
	public void build() {
		// The same sprite sheet is used as the banner in setAlternate.
		Sprite sprite = SpriteLoader.getSprite(9);

		if (this.glowSprite != null) {
			this.glowSprite.release();
		}

		this.glowSprite = new SpriteInstance();

		this.glowSprite.sprites = sprite;
		this.glowSprite.acquire();
		// The viewport is read as x, y, width, height. The kept region extends it by 1500 on every
		// side.
		int[] view_rect = CityManager.getInstance().cityView.viewport;
		int minX = view_rect[0] - 1500;
		int maxX = view_rect[0] + view_rect[2] + 1500;
		int minY = view_rect[1] - 1500;
		int maxY = view_rect[1] + view_rect[3] + 1500;
		// Integer halves below truncate before the float conversion.
		float ratio = (float) view_rect[2] / view_rect[3];
		float center_x = view_rect[0] + view_rect[2] / 2;
		float center_y = view_rect[1] + view_rect[3] / 2;
		// The ring radius is half the view height. A height of 1000 gives radius 500, so particles
		// fall 490 to 750 from the centre.
		float radius = view_rect[3] / 2;
		float[] modelVerts = new float[3];

		for (int i = 0; i < 1000; i++) {
			int angle = MathUtil.randomIntInRange(0, 360);
			float depth = MathUtil.randomIntInRange(550, 750);
			BatchRenderer.setDepthOffset(depth);
			int transform_id = BatchRenderer.applyTransform(center_x, center_y, 1.0F, 1.0F, angle);
			modelVerts[0] = MathUtil.randomIntInRange((int)(0.98F * radius), (int)(1.5F * radius));
			modelVerts[1] = 0.0F;
			BatchRenderer.transformVertices(modelVerts, 0, 3, 1);
			BatchRenderer.popTransforms(transform_id);

			// Stretching x by width/height turns the circle into an ellipse fitted to the
			// viewport. For example, 1.6 for a 1600x1000 view.
			float px = (modelVerts[0] - center_x) * ratio + center_x;
			float py = modelVerts[1];

			// Particles outside the extended rectangle are dropped without being drawn.
			if (GeomUtil.isInRect((int) px, (int) py, minX, minY, maxX, maxY)) {
				float scale = MathUtil.randomIntInRange(1500, 2500) / 100.0F;
				sprite.drawFrameScaled(MathUtil.randomIntInRange(0, 2), px, py, scale, scale, MathUtil.randomIntInRange(0, 360));
			}
		}

		this.glowSprite.flush();
		this.glowSprite.setTint(255, 255, 255, 120);
		BatchRenderer.setDepthOffset(0.0F);
	}
	
	/**
	 * Records each fixed-layout model for later drawing
	 */
	public void buildProps() {
		// This needs propMeshes assigned first. Each call replaces all 10 holders.
		Skeleton model;
		// Record each of the 10 fixed models into the icon pool
		for (int i = 0; i < 10; i++) {
			model = ModelCache.getModelOrCopy(propModelIds[i][0], false);
			// propMeshes must already hold at least 10 entries. Uses bone 0's material.
			this.propMeshes[i] = new RenderTargetHolder(null, model.bones[0].material);
			// The recorded draw calls of one model become that holder's target.
			BatchRenderer.beginRecording();
			model.draw();
			this.propMeshes[i].target = BatchRenderer.endRecording();
		}
	}

	/** 
	 * Queues the banner and glow sprites on layer 113
	 */
	public final void queueOverlays() {
		// Overlays are skipped entirely in offscreen mode, unlike the slots and props.
		if (DeviceProfile.fogEnabled && !RenderLayers.isOffscreenMode()) {
			// May be null before setAlternate or build. addDrawable then skips it.
			RenderLayers.addDrawable(this.bannerSprite, 113);
			RenderLayers.addDrawable(this.glowSprite, 113);
		}
	}
	
	/**
	 * Chosen once in the constructor and never reassigned.
	 */
	private int[][] activeTable;

	// [modelId, layer, nodeIndex]
	
	private static final int[][] defaultLayouts = { 
													{ 8, 0, -1 },
													{ 7, 0, -1 },
													{ 9, 0, -1 },
													{ 159, 1, -1 },
													{ 163, 1, -1 },
													{ 160, 1, -1 }
											  	  };

	/**
	 * Exactly 10 rows, which buildProps relies on. Only 157 goes on layer 0.
	 */
	public static final int[][] propModelIds = { 
													{ 168, 1, -1 },
													{ 158, 1, -1 },
													{ 213, 1, -1 },
													{ 156, 1, -1 },
													{ 249, 1, -1 },
													{ 246, 1, -1 },
													{ 247, 1, -1 },
													{ 248, 1, -1 },
													{ 211, 1, -1 },
													{ 157, 0, -1 }
											  	};
	
	/**
	 * Holds 20 rows. Nine of them are model 168 with node indices 0 to 8 in a fixed order, all on
	 * layer 0.
	 */
	private static final int[][] standardLayouts = { 
													{ 161, 0, -1 },
													{ 8, 0, -1 },
													{ 7, 0, -1 },
													{ 168, 0, 0 },
													{ 168, 0, 2 },
													{ 168, 0, 4 },
													{ 168, 0, 5 },
													{ 168, 0, 7 },
													{ 168, 0, 1 },
													{ 168, 0, 3 },
													{ 168, 0, 8 },
													{ 168, 0, 6 },
													{ 9, 0, -1 },
													{ 159, 1, -1 },
													{ 156, 1, -1 },
													{ 211, 1, -1 },
													{ 163, 1, -1 },
													{ 158, 1, -1 },
													{ 213, 1, -1 },
													{ 160, 1, -1 } 
												};
	
	/**
	 * Matches standardLayouts except that it drops models 9, 159, 211 and 213 and adds 212, for 17
	 * rows.
	 */
	private static final int[][] compactLayouts = { 
													{ 161, 0, -1 },
													{ 8, 0, -1 },
													{ 7, 0, -1 },
													{ 168, 0, 0 },
													{ 168, 0, 2 },
													{ 168, 0, 4 },
													{ 168, 0, 5 },
													{ 168, 0, 7 },
													{ 168, 0, 1 },
													{ 168, 0, 3 },
													{ 168, 0, 8 },
													{ 168, 0, 6 },
													{ 212, 1, -1 },
													{ 156, 1, -1 },
													{ 163, 1, -1 },
													{ 158, 1, -1 },
													{ 160, 1, -1 }
												};
	
	/**
	 * Scratch points shared by all instances and used only in setAlternate's distance step.
	 */
	private static Vec2 tmpPointA = new Vec2();
	private static Vec2 tmpPointB = new Vec2();
}
