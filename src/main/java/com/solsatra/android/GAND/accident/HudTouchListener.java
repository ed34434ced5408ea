/*
 * Handles pointer actions whose char code selects either the placement of a touch area or an
 * inline icon drawn at the given point. Codes 9264 to 9266 place the touch areas of shop menu
 * buttons 10 to 12 over two successive calls. Each button has its own static toggle, which
 * persists between calls. Codes 10240 to 10262 and every other code draw one sprite frame scaled
 * to a target size. Sprites come from SpriteLoader, and frames come from DropTable entries or
 * fixed frame numbers. The blend mode is set to 0 for the action and restored afterwards.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;

/**
 * The three toggle fields are static, so every instance shares them. Each is 0 when the next call
 * for its button sets origin and height, and 1 when it sets width.
 */
final class HudTouchListener implements com.solsatra.gllib.anim.PointerListener {

	// Each touch area is placed in two calls: first its origin and height, then its width.
	private static int slot10Toggle;
	private static int slot11Toggle;
	private static int slot12Toggle;

	@Override
	public void onAction(char code, float x, float y) {
		// The current blend mode is read first so it can be put back at the end. Every case ends
		// in break, so the restore at the bottom runs on each normal return.
		int savedBlend = com.solsatra.gllib.camera.BatchRenderer.getBlendMode();
		com.solsatra.gllib.camera.BatchRenderer.setBlendMode(0);
		switch (code) {
		case 9264: {
			TextItemSprite area = ShopMenuScreen.getInstance().getButton(10);
			// The font ascent lifts the touch area from the text baseline to its top, and it is
			// also the base of the area's height.
			int baseline = FontManager.getCurrentFont().ascent;
			if (slot10Toggle == 0) {
				// Canvas coordinates become display coordinates through the ratio displayWidth /
				// canvasWidth, and then a 10 pixel margin is subtracted. For example, on a 1280
				// wide display over a 640 wide canvas, x = 100 maps to 200 - 10 = 190.
				area.setOffsetX((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth) - 10);
				// Y is scaled by the same width ratio. With ascent 12 and y = 50, the top becomes
				// (50 - 12) * 2 - 10 = 66.
				area.setOffsetY((int) ((y - baseline) * com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() / GLLib.canvasWidth) - 10);
				// Adding 20 covers the 10 pixel margin at both top and bottom, so the height is
				// ascent + 20, which is 32 in the example.
				baseline += 20;
				area.setHeightOverride(baseline);
			} else {
				// The second call treats the touch point as the right edge. Width is the scaled x
				// minus the area's current X, plus 20 for the margins, so x = 300 on the same
				// scale with an X of 190 gives 600 - 190 + 20 = 430.
				area.setWidthOverride((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth - area.getX()) + 20);
			}
			// Flipping between 0 and 1 makes the next call for this button do the other half of
			// the placement.
			slot10Toggle = 1 - slot10Toggle;
			break;
		}
		// This is the same two-call placement as above, for button 11 with its own toggle.
		case 9265: {
			TextItemSprite area = ShopMenuScreen.getInstance().getButton(11);
			int baseline = FontManager.getCurrentFont().ascent;
			if (slot11Toggle == 0) {
				area.setOffsetX((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth) - 10);
				area.setOffsetY((int) ((y - baseline) * com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() / GLLib.canvasWidth) - 10);
				baseline += 20;
				area.setHeightOverride(baseline);
			} else {
				area.setWidthOverride((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth - area.getX()) + 20);
			}
			slot11Toggle = 1 - slot11Toggle;
			break;
		}
		// This is the same two-call placement again, for button 12.
		case 9266: {
			TextItemSprite area = ShopMenuScreen.getInstance().getButton(12);
			int baseline = FontManager.getCurrentFont().ascent;
			if (slot12Toggle == 0) {
				area.setOffsetX((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth) - 10);
				area.setOffsetY((int) ((y - baseline) * com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() / GLLib.canvasWidth) - 10);
				baseline += 20;
				area.setHeightOverride(baseline);
			} else {
				area.setWidthOverride((int) (com.solsatra.gllib.camera.BatchRenderer.getDisplayWidth() * x / GLLib.canvasWidth - area.getX()) + 20);
			}
			slot12Toggle = 1 - slot12Toggle;
			break;
		}
		case 10240: {
			// The sprite index and frame for this icon come from DropTable entry 3. The other
			// DropTable-based cases below use entries 4, 2, 0 and 1 the same way.
			int spriteIdx = DropTable.getSlotCount(3);
			int frame = DropTable.getBaseAmount(3);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			// Each scale is a target size from a charWidths pair divided by the frame's natural
			// size. The frame is therefore drawn charWidths[0] wide and charWidths[1] high,
			// whatever its source size.
			float sX = FontManager.charWidths[0] / nW;
			float sY = FontManager.charWidths[1] / nH;
			// The frame is drawn half its natural width to the right of x and a quarter of its
			// natural height above y. Only this case adds the configured icon offsets.
			sp.drawFrameScaled(frame, x + nW / 2f + GameConfig.iconOffsetX, y
					- nH / 4f + GameConfig.iconOffsetY, sX, sY, 0);
			break;
		}
		case 10241: {
			int spriteIdx = DropTable.getSlotCount(4);
			int frame = DropTable.getBaseAmount(4);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			sp.drawFrameScaled(frame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[2] / nW, FontManager.charWidths[3] / nH, 0);
			break;
		}
		case 10242: {
			int spriteIdx = DropTable.getSlotCount(2);
			int frame = DropTable.getBaseAmount(2);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			sp.drawFrameScaled(frame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[0] / nW, FontManager.charWidths[1] / nH, 0);
			break;
		}
		case 10243: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(188);
			float nH = sp.getFrameH(188);
			sp.drawFrameScaled(188, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[6] / nW, FontManager.charWidths[7] / nH, 0);
			break;
		}
		case 10244: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(176);
			float nH = sp.getFrameH(176);
			// The 0.9 multiplier draws the icon at nine tenths of its target size. The position
			// offsets are multiplied by sX, so they follow the drawn size rather than the natural
			// one.
			float mult = 0.9f;
			float sX = mult * (FontManager.charWidths[14] / nW);
			sp.drawFrameScaled(176, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					mult * (FontManager.charWidths[15] / nH), 0);
			break;
		}
		case 10245: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(195);
			float nH = sp.getFrameH(195);
			// Both scales use charWidths[8], so width and height target the same value.
			sp.drawFrameScaled(195, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[8] / nW, FontManager.charWidths[8] / nH, 0);
			break;
		}
		case 10246: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(175);
			float nH = sp.getFrameH(175);
			float mult = 0.9f;
			float sX = mult * (FontManager.charWidths[10] / nW);
			sp.drawFrameScaled(175, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					mult * (FontManager.charWidths[11] / nH), 0);
			break;
		}
		case 10247: {
			int spriteIdx = DropTable.getSlotCount(0);
			int frame = DropTable.getBaseAmount(0);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			sp.drawFrameScaled(frame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[12] / nW, FontManager.charWidths[13] / nH, 0);
			break;
		}
		case 10248: {
			int spriteIdx = DropTable.getSlotCount(1);
			int frame = DropTable.getBaseAmount(1);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			sp.drawFrameScaled(frame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[16] / nW, FontManager.charWidths[17] / nH, 0);
			break;
		}
		case 10249: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(300);
			float nH = sp.getFrameH(300);
			float sX = FontManager.charWidths[18] / nW;
			float sY = FontManager.charWidths[19] / nH;
			// Only this icon is shifted left by GameConfig.iconShiftX.
			sp.drawFrameScaled(300, x + nW / 2f - GameConfig.iconShiftX, y - nH / 4f, sX, sY, 0);
			break;
		}
		case 10250: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(301);
			float nH = sp.getFrameH(301);
			sp.drawFrameScaled(301, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[20] / nW, FontManager.charWidths[21] / nH, 0);
			break;
		}
		case 10251: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(299);
			float nH = sp.getFrameH(299);
			sp.drawFrameScaled(299, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[22] / nW, FontManager.charWidths[23] / nH, 0);
			break;
		}
		case 10252: {
			Sprite sp = SpriteLoader.getSprite(4);
			float nW = sp.getFrameW(116);
			float nH = sp.getFrameH(116);
			sp.drawFrameScaled(116, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[24] / nW, FontManager.charWidths[25] / nH, 0);
			break;
		}
		case 10253: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(454);
			float nH = sp.getFrameH(454);
			sp.drawFrameScaled(454, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[26] / nW, FontManager.charWidths[27] / nH, 0);
			break;
		}
		case 10254: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(163);
			float nH = sp.getFrameH(163);
			sp.drawFrameScaled(163, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[28] / nW, FontManager.charWidths[29] / nH, 0);
			break;
		}
		case 10255: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(589);
			float nH = sp.getFrameH(589);
			sp.drawFrameScaled(589, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[30] / nW, FontManager.charWidths[31] / nH, 0);
			break;
		}
		case 10256: {
			int spriteIdx = DropTable.getSlotCount(1);
			int frame = DropTable.getBaseAmount(1);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);
			sp.drawFrameScaled(frame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[32] / nW, FontManager.charWidths[33] / nH, 0);
			break;
		}
		case 10257:
		case 10258:
		case 10259: {
			// Three consecutive codes select three consecutive frames: 10257 gives 645, 10258
			// gives 646 and 10259 gives 647. All three share the target size in charWidths[34] and
			// [35].
			int iFrame = code - 10257 + 645;
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(iFrame);
			float nH = sp.getFrameH(iFrame);
			sp.drawFrameScaled(iFrame, x + nW / 2f, y - nH / 4f,
					FontManager.charWidths[34] / nW, FontManager.charWidths[35] / nH, 0);
			break;
		}
		case 10260: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(531);
			float nH = sp.getFrameH(531);
			float sX = FontManager.charWidths[40] / nW;
			// Here and in the next two cases, the horizontal scale sets the position offsets on
			// both axes.
			sp.drawFrameScaled(531, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					FontManager.charWidths[41] / nH, 0);
			break;
		}
		case 10261: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(449);
			float nH = sp.getFrameH(449);
			float sX = FontManager.charWidths[42] / nW;
			sp.drawFrameScaled(449, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					FontManager.charWidths[43] / nH, 0);
			break;
		}
		case 10262: {
			Sprite sp = SpriteLoader.getSprite(7);
			float nW = sp.getFrameW(107);
			float nH = sp.getFrameH(107);
			float sX = FontManager.charWidths[44] / nW;
			sp.drawFrameScaled(107, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					FontManager.charWidths[45] / nH, 0);
			break;
		}
		default: {
			// Any other code is turned into a DropTable index by FontManager.getCharIndex, with
			// 10263 as the second argument. That entry supplies the sprite and frame.
			int charIndex = FontManager.getCharIndex(code,
					(char) 10263);
			int spriteIdx = DropTable.getSlotCount(charIndex);
			int frame = DropTable.getBaseAmount(charIndex);
			Sprite sp = SpriteLoader.getSprite(spriteIdx);
			float nW = sp.getFrameW(frame);
			float nH = sp.getFrameH(frame);

			// The scale fits the frame to a 60 pixel height and then multiplies by the global
			// scale factor. For example, a 30 pixel high frame with scaleFactor 1.5 gets 2 * 1.5 =
			// 3, applied to both axes.
			float mult = 60f / Math.max(nH, nH);
			float sX = GameConfig.scaleFactor * mult;
			// When specular is enabled and the code resolves to the same sprite and frame as
			// DropTable entry 3, the icon is drawn at 0.8 of that scale and 8 pixels further
			// right. The break then skips the normal draw.
			if (GameConfig.specularEnabled
					&& spriteIdx == DropTable.getSlotCount(3)
					&& frame == DropTable.getBaseAmount(3)) {
				float smallScale = sX * 0.8f;
				sp.drawFrameScaled(frame, x + nW * smallScale / 2f + 8, y - nH
						* smallScale / 4f, smallScale, smallScale, 0);
				break;
			}
			sp.drawFrameScaled(frame, x + nW * sX / 2f, y - nH * sX / 4f, sX,
					sX, 0);
			break;
		}
		}
		com.solsatra.gllib.camera.BatchRenderer.setBlendMode(savedBlend);
	}

	@Override
	public void onMove(float x, float y) {
	}

}
