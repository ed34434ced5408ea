/*
 * Shows an ItemGroup of sprites whose scale follows one tweened value. setActive grows it from 0
 * to 1 over 300 with no listener, while onAnimationEnd or startAnimation shrinks it back with this
 * object as listener. select copies the value into every item each frame. onComplete, reached
 * through the shrink, tells the host when finished is set, then resets the size and empties the
 * group. isHeld plays one of two sounds and, on success, adds a sprite at the first item's
 * position.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.GLLib;

/**
 * Group of effect sprites that grows in when activated and shrinks out when stopped.
 */
public final class EffectSequence extends BaseSkill {

    public EffectSequence(GameWorld host, BoardTile[] tiles, int type) {
        super(host, tiles, 1);
        overlayStyle = new ItemGroup(this);
        radius = 50;
    }

    @Override
    public void select(int delta) {
        updateVisibility();

        // update sprites
        if (visible) {
            Sprite sx;
            int sz = overlayStyle.items.size();
            int i;
            for (i = 0; i < sz; i++) {
                sx = overlayStyle.items.get(i);
                // Copying sizeStart each frame lets the running tween scale every item together.
                sx.setBaseScale(sizeStart[0]);
                sx.select(delta);
            }
            updateSprite(delta);
        }
    }

    @Override
    public void render(Sprite parent) {
        super.render(parent);
        parent.setBaseScale(sizeStart[0]);
        parent.scale = sizeStart[0];
        // The parent sprite starts at the same tweened size as the items before its fade begins.
        parent.startFade(1200, 0.0F, 80.0F);
    }

    @Override
    public void onComplete(Tween wn) {
        GameStage tw;
        // The host is told only when one exists and finished is set; the size reset and clearing
        // happen either way.
        if ((tw = getHost()) != null && finished) {
            tw.onComplete(wn);
        }
        sizeStart[0] = 0.0F;
        overlayStyle.clear();
    }

    @Override
    public void updateEntity() {
        // draw sprite
        if (visible) {
            playSprite();
            overlayStyle.renderItems();
        }
    }

    @Override
    public boolean isHeld() {
        // Both branches pass half the screen width to playSound; only the success branch adds the
        // extra sprite.
        if (super.isHeld()) {
            // play sound
            SoundManager.playSound(71, GLLib.getScreenWidth() >> 1);

            // add a sprite at the first effect's position
            if (!overlayStyle.items.isEmpty()) {
                Vec3 src = overlayStyle.items.get(0).getPosition();

                ScaledSprite ns = SpritePool.obtainG();
                ns.setData(SpriteLoader.getSprite(7));
                ns.play(22, 1);
                ns.x = (int) src.x;
                ns.y = (int) src.y;
                ns.z = (int) src.z;
                ns.setScale(2.0F);
            }

            return true;
        }

        // play sound
        SoundManager.playSound(68, GLLib.getScreenWidth() >> 1);

        return false;
    }

    @Override
    public void startAnimation() {
        onAnimationEnd();
    }

    @Override
    public void onAnimationEnd() {
        // Clearing active before starting the shrink means a repeated call does nothing, so only
        // one shrink tween runs.
        if (active) {
            active = false;

            moveTo(1.0F, 0.0F, this);
        }
    }

    /**
     * Show effects.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            moveTo(0.0F, 1.0F, null);
        }
    }

    private void moveTo(float begin, float end, TweenListener lo) {
        // The tween writes into sizeStart on its way to sizeEnd, so select and render read the
        // current size from that array.
        sizeStart[0] = begin;
        sizeEnd[0] = end;
        GeomUtil.startTweenArrays(sizeStart, sizeEnd, 0, 300.0F, 0.0F, lo);
    }
}
