package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.shader.TreeWindShader;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

/**
 * Idle state of a BoardScreen. Draws the preview sprite (pulsing grey when
 * the screen is the selected entity, otherwise with the tree wind shader)
 * and the select sprite, which is dimmed while hasUnfinishedNeighbor() is
 * true.
 *
 * <p>A tap while quest 38 is neither completed nor active plays a sound and
 * shows text 16770 at the pointer. Otherwise it calls pickOrMove() if
 * hasUnfinishedNeighbor() is true, else shows text 16396 at the pointer.
 * Taps on a paused entity or in a paused city are not handled.
 */
public final class ButtonState extends BaseActionState {
    private BoardScreen boardScreen;

    public ButtonState() {
    }

    public ButtonState(BoardScreen actor) {
        super(actor);
        this.boardScreen = actor;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {
    }

    @Override
    public final void onMessage(GroupNode event) {
    }

    @Override
    public final void draw() {
        if ((this.boardScreen.visible) || (RenderLayers.isOffscreenMode())) {
            // With frameIndex -1, the tint and shader choice is skipped, but the sprite is still
            // queued.
            if (this.boardScreen.previewSprite.frameIndex != -1) {
                CityManager.getInstance();
                if (GameWorld.getSelectedEntity() == this.boardScreen) {
                    this.boardScreen.previewSprite.overlayTarget = null;
                    // Texture 5 and an RGB shade between 150 and 255 from oscillateInt. Alpha
                    // stays 255.
                    this.boardScreen.previewSprite.textureIndex = 5;
                    int shade = GeomUtil.oscillateInt(1000, 150, 255);
                    this.boardScreen.previewSprite.setTint(shade, shade, shade, 255);
                }
                else {
                    this.boardScreen.previewSprite.overlayTarget = TreeWindShader.getInstance();
                }
            }

            RenderLayers.addDrawable(this.boardScreen.previewSprite, 0x6B);
            // The select sprite drops to alpha 40 while a neighbor is unfinished.
            this.boardScreen.selectSprite.setTint(255, 255, 255, this.boardScreen.hasUnfinishedNeighbor() ? 40 : 255);
            // The sprite is raised by 500 except in offscreen mode.
            this.boardScreen.selectSprite.setVerticalOffset(0f, RenderLayers.isOffscreenMode() ? 0f : 500f, 0f);
            RenderLayers.addDrawable(this.boardScreen.selectSprite, 0x71);
        }

        return;
    }

    @Override
    public final boolean isPressed() {
        return false;
    }

    @Override
    public final boolean isReleased() {
        return false;
    }

    @Override
    public final boolean isHeld() {
        boolean handled = true;
        // A paused entity, no tap, or a paused city all report unhandled.
        if (this.boardScreen.isPaused()) {
            handled = false;
        }
        else if (InputManager.isTapped() && !CityManager.getInstance().currentCity.paused) {
            // Quest 38 is read without a null check, so it must exist.
            if (!QuestManager.getInstance().getQuestById(38).completed && !QuestManager.getInstance().getQuestById(38).started) {
                // The shift halves the volume: 100 becomes 50.
                SoundManager.playSound(94, GLLib.getScreenWidth() >> 1);
                // The pointer is converted first because the effect reads the static
                // GameWorld.pixelX and pixelY.
                GameWorld.setPixelFromScreen(PointerInput.getPointerX(0), PointerInput.getPointerY(0));
                ScreenManager.getInstance().addEffect(new EmitterConfig(TextManager.getText(16770), GameWorld.pixelX, GameWorld.pixelY, true, FontManager.getPrimaryFontSprite()));
            }
            else if (this.boardScreen.hasUnfinishedNeighbor()) {
                this.boardScreen.pickOrMove();
            }
            else {
                GameWorld.setPixelFromScreen(PointerInput.getPointerX(0), PointerInput.getPointerY(0));
                ScreenManager.getInstance().addEffect(new EmitterConfig(TextManager.getText(16396), GameWorld.pixelX, GameWorld.pixelY, true, FontManager.getPrimaryFontSprite()));
            }
        }
        else {
            handled = false;
        }

        return handled;
    }

    /** The board takes taps on its tiles while idle; onExit takes its hit tester away. */
    @Override
    public final void onEnter() {
        this.boardScreen.showSelection();
    }

    @Override
    public final void onExit() {
        GameEntity entity = this.boardScreen;
        // Detaches only when both component and scene exist. Clearing the field keeps a second
        // exit from detaching again.
        if (entity.mainComponent != null) {
            if (entity.scene != null) {
                entity.scene.removeWidgetFromLayer(entity.mainComponent, 3);
                entity.mainComponent = null;
            }
        }
    }

    @Override
    public final void setOwner(GameEntity entity) {
        // Any entity other than a BoardScreen fails this cast.
        this.boardScreen = (BoardScreen)entity;
        super.setOwner(entity);
    }
}
