/*
 * Loads sprites, textures and ETC textures from three resource packs into static arrays and hands
 * them out by index. Each of the three step methods is called repeatedly and loads at most six new
 * entries per call, keeping its place in a static step counter. It returns true once its pack is
 * finished. Each pack is opened when its counter is 0 and closed when the counter reaches the end.
 * Entries already present are skipped without counting toward the six. loadSprite and removeSprite
 * fill or clear single sprite slots outside the stepped load.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.pack.PackFacade;

public final class SpriteLoader {

	private static com.solsatra.gllib.anim.Sprite sprites[];
	private static com.solsatra.gllib.anim.Sprite textures[];
	private static com.solsatra.gllib.anim.Texture etcTextures[];
	private static int spriteLoadStep;
	private static int textureLoadStep;
	private static int etcTextureLoadStep;

	private static int skipTextureIndices[];

	public SpriteLoader() {
	}

	/**
	 * Returns null for a slot that has not been loaded or has been removed. idx must be within the
	 * 10 sprite slots.
	 */
	public static com.solsatra.gllib.anim.Sprite getSprite(int idx) {
		if (sprites == null)
			return null;
		else
			return sprites[idx];
	}

	/**
	 * Returns null when idx is past the end or the slot is empty.
	 * Otherwise returns module texture (0, 0) of the stored sprite.
	 */
	public static com.solsatra.gllib.anim.Texture getTexture(int idx) {
		if (textures == null
				|| idx >= textures.length
				|| textures[idx] == null)
			return null;
		return textures[idx].getTexture(0, 0);
	}

	public static com.solsatra.gllib.anim.Texture getEtcTexture(int idx) {
		if (etcTextures == null || idx >= etcTextures.length)
			return null;
		else
			return etcTextures[idx];
	}

	/**
	 * Returns texture slot 56 whatever idx is, or null if the array has no such slot.
	 */
	public static com.solsatra.gllib.anim.Sprite getFixedTexture(int idx) {
		if (textures == null || 56 >= textures.length)
			return null;
		else
			return textures[56];
	}

	public static void loadSprite(int spriteIndex) {
		// Opens the sprite pack itself and closes it when done, loading one slot outside the
		// stepped load.
		PackFacade.openPack("/SPRITES");
		PackFacade.seekResource(spriteIndex);
		com.solsatra.gllib.secure.ByteOrderInputStream dataStream = PackFacade
				.getStream();
		sprites[spriteIndex] = new com.solsatra.gllib.anim.Sprite();
		sprites[spriteIndex].loadStream(dataStream, 0);
		PackFacade.manager.close();

		// Sprites 7 and 8 keep their default filtering. Every other sprite is unfiltered when
		// animations are enabled and filtered otherwise, the same rule applySpriteFlags uses.
		if (spriteIndex != 8 && spriteIndex != 7) {
			if (GameConfig.animationsEnabled == true)
				sprites[spriteIndex].setFiltering(false);
			else
				sprites[spriteIndex].setFiltering(true);
		}
	}

	static com.solsatra.gllib.anim.BitmapFont createSprite(int textIndex) {
		// Opens no pack, so it reads resource textIndex from whichever pack is currently open.
		PackFacade.seekResource(textIndex);
		com.solsatra.gllib.secure.ByteOrderInputStream dataStream = PackFacade
				.getStream();
		com.solsatra.gllib.anim.BitmapFont loadedSprite = new com.solsatra.gllib.anim.BitmapFont();
		loadedSprite.load(dataStream, 0, 0, 1);
		loadedSprite.clearCaches();
		return loadedSprite;
	}

	public static void removeSprite(int spriteIndex) {

		GeomUtil.logMessage((new StringBuilder())
				.append("Removing sprite ").append(spriteIndex).toString());
		// Resources are released only when the slot is loaded. The slot is set to null either way,
		// so isSpriteLoaded reports false and the stepped loader would load it again.
		if (sprites[spriteIndex] != null)
			sprites[spriteIndex].releaseResources();
		sprites[spriteIndex] = null;
	}

	public static boolean isSpriteLoaded(int spriteIndex) {
		return sprites[spriteIndex] != null;
	}

	public static boolean loadSpritesStep() {
		boolean bLeave = false;
		int loadedThisStep = 0;
		while (loadedThisStep < 6 && bLeave == false) {
			if (spriteLoadStep == 0) {
				PackFacade.openPack("/SPRITES");
			}
			if (spriteLoadStep < 10) {
				GeomUtil.logMessage((new StringBuilder())
						.append("loadASprite() - m_iLoadASpriteStep:")
						.append(spriteLoadStep).toString());

				int spriteIndex = spriteLoadStep;
				if (sprites[spriteIndex] == null) {
					GeomUtil.logMessage((new StringBuilder())
							.append("loadASprite() - Loading sprite ")
							.append(spriteIndex).toString());
					PackFacade.seekResource(spriteIndex);
					com.solsatra.gllib.secure.ByteOrderInputStream dataStream = PackFacade
							.getStream();
					sprites[spriteIndex] = new com.solsatra.gllib.anim.Sprite();

					// Sprite 5 is loaded with mode 2 and built into a cube texture before its
					// caches are cleared. All other sprites use mode 0.
					if (spriteIndex == 5) {
						sprites[spriteIndex].load(dataStream, 0, 2, 1);
						sprites[spriteIndex].buildCubeTexture();
						sprites[spriteIndex].clearCaches();
					} else {
						sprites[spriteIndex].load(dataStream, 0, 0, 1);
					}
					applySpriteFlags(spriteIndex);

					loadedThisStep++;
				}
				// The counter advances even when the slot was already filled, so filled slots use
				// none of the six-per-call budget.
				spriteLoadStep++;
			}
			if (spriteLoadStep == 10) {
				PackFacade.manager.close();
				GeomUtil.logMessage((new StringBuilder()).append(
						"Closing ").append("DATA.PACK_SPRITE_DATA")
						.toString());
			}
			if (spriteLoadStep >= 10)
				bLeave = true;
		}
		if (bLeave) {
			// After the last sprite, if bloom is enabled, the shared int buffers are cleared and
			// the renderer's texture budget is set from GameConfig.
			if (GameConfig.bloomEnabled) {
				com.solsatra.gllib.anim.Sprite.clearIntBuffers();
				com.solsatra.gllib.render.RenderConfig.textureMemoryBudget = GameConfig.textureBudget;
			}
		}
		return bLeave;
	}

	private static void applySpriteFlags(int spriteIndex) {
		if (spriteIndex == 8 || spriteIndex == 7) {
			return;
		}
		if (GameConfig.animationsEnabled == true)
			sprites[spriteIndex].setFiltering(false);
		else
			sprites[spriteIndex].setFiltering(true);
	}

	public static boolean loadTexturesStep() {
		boolean bLeave = false;
		int loadedThisStep = 0;

		while (loadedThisStep < 6 && bLeave == false) {
			if (textureLoadStep == 0)
				PackFacade.openPack("/TEXTURES");

			boolean bLoadFullRes = true;
			// On devices that are not high end, textures 87 to 93 are passed over and stay null,
			// so getTexture returns null for them.
			if (!GLLib.isHighEndDevice() && textureLoadStep >= 87)
				bLoadFullRes = false;

			if (textureLoadStep < 94) {
				GeomUtil.logMessage((new StringBuilder())
						.append("loadTexture() - s_loadTextureStep:")
						.append(textureLoadStep).toString());

				int texIndex = textureLoadStep;
				if (textures[texIndex] == null && bLoadFullRes) {
					GeomUtil.logMessage((new StringBuilder())
							.append("loadTexture() - Loading sprite ")
							.append(texIndex).toString());
					PackFacade.seekResource(texIndex);
					com.solsatra.gllib.secure.ByteOrderInputStream dataStream = PackFacade
							.getStream();
					textures[texIndex] = new com.solsatra.gllib.anim.Sprite();

					// In left-handed mode the texture is loaded with mode 2, and its module (0, 0)
					// texture is prepared before caches are cleared. The last argument is 0 only
					// for texture 56.
					if (GameConfig.leftHanded == true) {
						textures[texIndex].load(dataStream, 0, 2, 1);
						textures[texIndex].prepareModuleTexture(0, 0, false,
								(texIndex == 56) ? 0 : 1);
						textures[texIndex].clearCaches();
					} else {
						textures[texIndex].load(dataStream, 0, 0, 0);
					}

					// isInSkipList checks textureLoadStep, which still equals texIndex here
					// because the counter is incremented afterwards. As a result, texture 3 is
					// always filtered.
					if (isInSkipList() == true
							|| GameConfig.animationsEnabled == false)
						textures[texIndex].setFiltering(true);
					else
						textures[texIndex].setFiltering(false);

					loadedThisStep++;
				}
				textureLoadStep++;
			}

			if (textureLoadStep == 94) {
				PackFacade.manager.close();
				GeomUtil.logMessage((new StringBuilder()).append("Closing ")
						.append("DATA.PACK_TEXTURES_DATA").toString());
			}

			if (textureLoadStep >= 94)
				bLeave = true;
		}

		return bLeave;
	}

	public static boolean loadEtcTexturesStep() {
		boolean bLeave = false;
		int loadedThisStep = 0;

		while (loadedThisStep < 6 && bLeave == false) {
			if (etcTextureLoadStep == 0) {
				PackFacade.openPack("/TEXTURES_ETC");
			}

			if (etcTextureLoadStep < GameConfig.thumbSize) {
				GeomUtil.logMessage((new StringBuilder())
						.append("loadETCTexture() - s_loadTextureStep:")
						.append(etcTextureLoadStep).toString());

				int texIndex = etcTextureLoadStep;
				// resOffset counts pack resources past texIndex. In left-handed mode the base
				// texture sits one resource further on.
				int resOffset = GameConfig.leftHanded ? 1 : 0;

				if (etcTextures[texIndex] == null) {
					GeomUtil.logMessage((new StringBuilder())
							.append("loadTexture() - Loading ETC texture ")
							.append(texIndex).toString());
					PackFacade.seekResource((GameConfig.leftHanded ? 1 : 0)
							+ texIndex);
					com.solsatra.gllib.secure.ByteOrderInputStream dataStream = PackFacade
							.getStream();
					etcTextures[texIndex] = new com.solsatra.gllib.anim.Texture(
							dataStream);

					int texW = etcTextures[texIndex].width;
					int texH = etcTextures[texIndex].height;
					boolean bAllLevelsLoaded = false;

					// Mipmap levels follow the base texture in the pack, one resource per level down to 1x1.
					do {
						// Each pass halves both dimensions, stopping at 1. For example, a 4x2
						// texture passes through 2x1 and then 1x1, so the loop runs twice.
						if (texW > 1)
							texW /= 2;
						if (texH > 1)
							texH /= 2;
						resOffset++;
						if (texW == 1 && texH == 1)
							bAllLevelsLoaded = true;
						else
							bAllLevelsLoaded = false;
						// Mip levels are read only when animations are disabled. When shadows are
						// enabled, textures 9 and 27 also skip them. Skipped resources are still
						// counted in resOffset.
						if (GameConfig.animationsEnabled == false
								&& (GameConfig.shadowsEnabled == false || (texIndex != 9 && texIndex != 27))) {
							PackFacade.seekResource(texIndex + resOffset);
							com.solsatra.gllib.secure.ByteOrderInputStream dataStream2 = PackFacade
									.getStream();
							// The level number passed leaves out the left-handed base offset, so
							// it runs 1, 2 and so on, one per halving.
							etcTextures[texIndex].loadEtc1Level(resOffset
									- (GameConfig.leftHanded ? 1 : 0),
									dataStream2);
						}
					} while (bAllLevelsLoaded == false);

					loadedThisStep++;
				}
				// The counter jumps past the base texture and its mip resources, so etcTextures is
				// indexed by pack position and the slots in between stay null. For example, with
				// left-handed off, a 4x2 texture at 0 ends its loop with resOffset 2, which
				// becomes 3, so the next texture is read at 3.
				resOffset++;
				etcTextureLoadStep += resOffset;
			}

			if (etcTextureLoadStep == GameConfig.thumbSize) {
				PackFacade.manager.close();
				GeomUtil.logMessage((new StringBuilder()).append("Closing ")
						.append("DATA.PACK_TEXTURES_ETC").toString());
			}
			if (etcTextureLoadStep >= GameConfig.thumbSize)
				bLeave = true;
		}

		return bLeave;
	}

	static {
		// These sizes set how many slots each step loader walks: 10 sprites, 94 textures and
		// GameConfig.thumbSize ETC resources.
		sprites = new com.solsatra.gllib.anim.Sprite[10];
		textures = new com.solsatra.gllib.anim.Sprite[94];
		etcTextures = new com.solsatra.gllib.anim.Texture[GameConfig.thumbSize];
		spriteLoadStep = 0;
		textureLoadStep = 0;
		etcTextureLoadStep = 0;
		int iBossTextures[] = { 0, 52 };
		skipTextureIndices = new int[] { 3 };
	}

	/**
	 * Reports whether the texture at the current load step is listed in skipTextureIndices, which
	 * holds only 3.
	 */
	private static boolean isInSkipList() {
		for (int i = 0; i < skipTextureIndices.length; i++) {
			if (textureLoadStep == skipTextureIndices[i]) {
				return true;
			}
		}
		return false;
	}
}
