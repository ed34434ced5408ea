package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.anim.TimelinePlayer;

public final class LevelScene extends GroupNode {
    private GameStage model;
    public boolean pending;

    public LevelScene(int id, short[][] data) {
        super(id, data);
    }

    public static LevelScene getInstance() {
        return (LevelScene) ScreenManager.getScreen(117);
    }

    /**
     * A negative intro animation id skips the animation and slides the HUD in right away.
     * Otherwise the animation plays, and update() waits until its overlay is no longer active.
     */
    public final void loadLevel(GameStage stage) {
        model = stage;

        GameHudScene hud = (GameHudScene) ScreenManager.getScreen(0);

        onBack();

        int animId = model.getIntroAnimation();

        if (animId >= 0) {
            getChildAsLabel(2).setIndexText(model.getNameText());
            setPageIndex(0);

            AnimatedSprite animScreen = getChildAsAnimated(0);
            TimelinePlayer player = animScreen.overlayPlayer;

            if (player != null) {
                player.play(animId, 1);
            }

            // The overlay player is anchored at the sprite's current position after it is reset.
            player = animScreen.overlayPlayer;
            if (player != null) {
                animScreen.overlayActive = true;
                player.reset();

                int x = animScreen.getX();
                int y = animScreen.getY();

                player.posX = x;
                player.posY = y;
            }

            pending = true;
        } else {
            hud.playSlideIn();
        }
    }

    @Override
    public final void resume() {
        if (running) {
            super.resume();
        }

        // pending is cleared even when the scene was not running.
        pending = false;
    }

    @Override
    public final void onBack() {
        super.onBack();
        ScreenManager.replaceScene(UpgradeMenu2.getInstance(), this);
    }

    @Override
    public final void update(int dt, int dx, int dy) {
        super.update(dt, dx, dy);
        AnimatedSprite animScreen = getChildAsAnimated(0);

        if (pending && !animScreen.overlayActive) {
            // pending is cleared before resume() so that this branch fires only once per
            // loadLevel. The HUD slides in only if the stage is not paused.
            pending = false;
            resume();

            if (!model.paused) {
                ((GameHudScene) ScreenManager.getScreen(0)).playSlideIn();
            }
        }
    }
}
