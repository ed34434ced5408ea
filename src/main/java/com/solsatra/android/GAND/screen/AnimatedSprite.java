/*
 * Draws a GUI element from a sprite in one of several ways: a static frame, a frame-timed
 * animation, a stretchable box at an alternate size, a one-shot effect animation, or a keyframe
 * timeline overlay. It also computes the element's bounds for hit testing. Layout comes from the
 * inherited short array data, where index 6 is the sprite id, 7 a frame id or (when negative) the
 * animation mode, 8 the animation, 9 a palette, and 12 the alpha, while 19 to 24 hold sizes,
 * scales and anchoring whose meaning depends on useAltSize. onFocusLost rebuilds the runtime state
 * from that array and is called by the constructor. update advances the timers and draw renders
 * the overlay, else the effect, else the plain sprite, in that priority.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.AnimClip;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.anim.Keyframe;
import com.solsatra.gllib.anim.KeyframeTrack;
import com.solsatra.gllib.anim.Marker;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.TimelinePlayer;
import com.solsatra.gllib.camera.BatchRenderer;

public final class AnimatedSprite extends GuiElement implements AnimationListener
{
    public static boolean sTraceEnabled = false;
    public static int sLastId = -1;
    /**
     * While true, update and draw use only overlayPlayer and skip the effect, the frame animation
     * and the fade.
     */
    boolean overlayActive;
    /**
     * Built in onFocusLost from the clip index in data[19] whenever that is not -1, and reset by
     * update once it reports finished.
     */
    TimelinePlayer overlayPlayer;
    private int animMode; // 0=static frame, -2/-3=play once, other negative values loop
    /**
     * Position within animation data[8]; it goes back to 0 whenever the animation or the focus
     * state is reset.
     */
    private int frameIndex;
    /**
     * Accumulates elapsed time and returns to 0 each time the frame advances.
     */
    private int frameTimer;
    /**
     * Set once a play-once mode reaches its last frame; it stops further frame updates, and for
     * mode -3 it also hides the sprite in draw.
     */
    private boolean animFinished;
    private boolean effectActive;
    private boolean fading;
    /**
     * Counts down from fadeStart by the elapsed time; when it reaches zero, update flips fadeIn
     * and restarts the fade.
     */
    private int fadeRemaining;
    private int fadeStart;
    private boolean fadeIn;
    private AnimationPlayer effectPlayer;
    AnimationListener pendingListener;
    boolean useAltSize;
    /**
     * Tint alpha used while fading, interpolated between 0 and 100 by update; the initial 150 only
     * holds until the first fade step.
     */
    private int alphaValue;
    
    public AnimatedSprite(final int n, final short[] array) {
        super(n, array);
        this.animFinished = false;
        this.fading = false;
        this.useAltSize = false;
        this.fadeIn = true;
        this.alphaValue = 150;
        // Derives animMode, useAltSize, the overlay player and the active and selected flags from
        // the data array.
        this.onFocusLost();
    }
    
    public final void resetAnim(final int n, final int n2) {
        // Forces looping mode -1 and restarts animation n from its first frame.
        this.animMode = -1;
        this.frameIndex = 0;
        this.setValue(8, n);
    }
    
    @Override
    public final void onAnimationEnd(final AnimationPlayer animationPlayer, final int n) {
        // Callback from the effectPlayer created in startEffect: dropping the effect lets draw and
        // update fall back to the normal sprite.
        this.effectActive = false;
        this.effectPlayer = null;
        if (this.pendingListener != null) {
            // The pending listener is forwarded this end once and then cleared, so it cannot fire
            // for a later effect.
            this.pendingListener.onAnimationEnd(animationPlayer, n);
            this.pendingListener = null;
        }
    }
    
    public final void setImageId(final int n) {
        this.setValue(6, (short)n);
    }
    
    public final void startFade(final int n) {
        this.fading = true;
        this.fadeRemaining = n;
        this.fadeStart = n;
    }
    
    public final void setAnimId(final int n) {
        this.setValue(7, n);
    }
    
    public final void setAltWidth(final int n) {
        // Ignored unless useAltSize is set; in that mode data[19] and data[20] are the box width
        // and height used by fillBounds and draw.
        if (this.useAltSize) {
            this.setValue(19, n);
        }
    }
    
    public final void setAltHeight(final int n) {
        if (this.useAltSize) {
            this.setValue(20, n);
        }
    }
    
    public final void setFrameIndex(final int n) {
        // The frame restarts at 0 only when the animation id actually changes, so repeated calls
        // with the same id do not restart playback.
        if (this.data[8] != n) {
            this.setValue(8, n);
            this.frameIndex = 0;
        }
    }
    
    @Override
    public final void setAlpha(final int n) {
        this.setValue(12, n);
    }
    
    @Override
    public final void getRectOnScreen(final int[] array, final int n, final int n2) {
        this.fillBounds(array, n, n2);
    }
    
    /**
     * Writes left, top, right and bottom into array. Alt-size mode uses the element position plus
     * (n, n2) and the stored box size. Animated mode places the current frame of animation data[8]
     * at (n, n2) plus that frame's offset. Static mode hands data[20] and data[21] as percent
     * scales and data[22] to GeomUtil.moveSprite.
     */
    public final void fillBounds(final int[] array, final int n, final int n2) {
        if (this.useAltSize) {
            array[0] = this.getX() + n;
            array[1] = this.getY() + n2;
            array[2] = array[0] + this.data[19];
            array[3] = array[1] + this.data[20];
        }
        else {
            final short n3 = this.data[6];
            final short n4 = this.data[7];
            final short n5 = this.data[8];
            final Sprite sprite = SpriteLoader.getSprite(n3);
            if (sprite == null) {
                // With no sprite loaded, array is not written.
                GeomUtil.clearHook();
            }
            else if (this.animMode != 0) {
                final int frameIndex = this.frameIndex;
                final int frame = sprite.getFrameAt(n5, frameIndex);
                final int offsetX = sprite.getOffsetX(sprite.animFrameStart[n5] + frameIndex);
                final int offsetY = sprite.getOffsetY(sprite.animFrameStart[n5] + frameIndex);
                float n6 = 1.0f;
                float n7 = 1.0f;
                short frameRotation = 0;
                // With extra flag 2, the per-frame scale and rotation tables are read, indexed
                // from the animation's first frame plus frameIndex; otherwise scale stays 1 and
                // rotation 0.
                if (sprite.hasExtraFlag(2)) {
                    final int n8 = sprite.animFrameStart[n5] + frameIndex;
                    n6 = sprite.frameScaleX[n8];
                    n7 = sprite.frameScaleY[n8];
                    frameRotation = sprite.frameRotation[n8];
                }
                sprite.computeBounds(array, frame, n + offsetX, n2 + offsetY, n6, n7, frameRotation, false);
            }
            else {
                GeomUtil.moveSprite(array, sprite, n4, this.getX() + n, this.getY() + n2, this.data[20] / 100.0f, this.data[21] / 100.0f, this.data[22], false);
            }
        }
    }
    
    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.setActive(this.isFlagSet(10));
        this.setValue(12, this.data[12]);
        this.setSelected(this.isFlagSet(11));
        // A negative data[7] becomes the animation mode; any other value means a static frame,
        // mode 0.
        this.animMode = ((this.data[7] < 0) ? this.data[7] : 0);
        this.animFinished = false;
        this.frameIndex = 0;
        this.useAltSize = false;
        // With flag 13, the element is first shifted by (data[14], data[15]). If data[18] is not
        // negative, a tween is also started from the element's position to the point (data[2],
        // data[3]), with data[18], data[16] and data[17] as its arguments.
        if (this.isFlagSet(13)) {
            this.setOffsetX(this.getX() + this.data[14]);
            this.setOffsetY(this.getY() + this.data[15]);
            final Vec2 vec2 = new Vec2((float)this.data[2], (float)this.data[3]);
            final short n = this.data[17];
            final short n2 = this.data[16];
            final short n3 = this.data[18];
            if (n3 >= 0) {
                GeomUtil.startTweenPoints(new Vec2((float)this.getX(), (float)this.getY()), vec2, n3, n2, n, null);
            }
        }
        // Type 3 elements are drawn as stretchable boxes sized by data[19] and data[20].
        if (this.type == 3) {
            this.useAltSize = true;
        }
        // Here data[19] serves as the overlay clip index within sprite data[6].
        if (this.data[19] != -1) {
            final short n4 = this.data[19];
            final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
            this.overlayPlayer = new TimelinePlayer(sprite, n4, 1);
        }
        this.effectPlayer = null;
        this.effectActive = false;
    }
    
    /**
     * Tests whether point (n3, n4) lies in the element drawn at offset (n, n2); a data[7] of -1
     * never hits.
     */
    @Override
    public final boolean containsRect(final int n, final int n2, final int n3, final int n4) {
        boolean b = false;
        final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
        final short n5 = this.data[7];
        if (n5 != -1) {
            // If the frame has its own hit rect, that rect is scaled by data[20] and data[21] as
            // percents and moved to the element position. Otherwise the drawn bounds are used.
            if (sprite.getFrameRectSize(n5) > 0) {
                sprite.readFrameRect(n5, 0, this.bounds);
                for (int i = 0; i < 4; ++i) {
                    if ((i & 0x1) == 0x0) {
                        // Even indices are x edges and odd indices are y edges. For example, a
                        // rect left of 10 with data[20] at 150, x at 100 and n at 0 gives
                        // 10*150/100+100 = 115; integer math truncates.
                        this.bounds[i] = this.bounds[i] * this.data[20] / 100 + (this.getX() + n);
                    }
                    else {
                        this.bounds[i] = this.bounds[i] * this.data[21] / 100 + (this.getY() + n2);
                    }
                }
            }
            else if (this.data[20] == 100 && this.data[21] == 100) {
                this.fillBounds(this.bounds, n, n2);
            }
            else {
                // Bounds are taken at the origin so that scaling does not also scale the element's
                // position, which is added back afterwards.
                this.fillBounds(this.bounds, 0, 0);
                for (int j = 0; j < 4; ++j) {
                    if ((j & 0x1) == 0x0) {
                        this.bounds[j] = this.bounds[j] * this.data[20] / 100;
                    }
                    else {
                        this.bounds[j] = this.bounds[j] * this.data[21] / 100;
                    }
                    if ((j & 0x1) == 0x0) {
                        final int[] bounds = this.bounds;
                        final int n6 = j;
                        bounds[n6] += this.getX() + n;
                    }
                    else {
                        final int[] bounds2 = this.bounds;
                        final int n7 = j;
                        bounds2[n7] += this.getY() + n2;
                    }
                }
            }
            b = GeomUtil.isInRect(n3, n4, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        }
        return b;
    }
    
    public final void startEffect(final int n, final int n2, final int anim, final int n3) {
        // The effect animation plays once at the element position plus (n, n2). Registering this
        // object as listener lets onAnimationEnd clear it, and while it is active draw shows only
        // the effect.
        this.effectPlayer = new AnimationPlayer(SpriteLoader.getSprite(this.data[6]), this.getX() + n, this.getY() + n2, 0);
        this.effectPlayer.play(anim, 1);
        this.effectPlayer.setListener(this);
        this.effectActive = true;
    }
    
    @Override
    public final void update(final int n, final int n2, final int n3) {
        // While the overlay runs, nothing else advances; otherwise the effect, the frame animation
        // and the fade each advance by n in turn.
        if (this.overlayActive) {
            if (this.overlayPlayer.finished) {
                this.overlayActive = false;
                this.overlayPlayer.reset();
            }
            else {
                this.overlayPlayer.select(n);
            }
        }
        else {
            if (this.effectActive) {
                this.effectPlayer.update(n);
            }
            // Frames advance only in animated modes, while visible and not yet finished.
            if (this.animMode != 0 && this.isVisible() && !this.animFinished) {
                final short n4 = this.data[8];
                final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
                if (sprite != null) {
                    this.frameTimer += n;
                    final int animFrameIndex = sprite.getAnimFrameIndex(n4);
                    final int frameIndex = this.frameIndex;
                    // Frame duration is the frame's length byte (0 to 255) times
                    // ScreenManager.frameDelayMs; for example, a length of 3 at a delay of 50
                    // gives 150.
                    final int n5 = (sprite.frameLength[sprite.animFrameStart[n4] + frameIndex] & 0xFF) * ScreenManager.frameDelayMs;
                    if (this.frameTimer >= n5) {
                        // Time beyond the duration is dropped, so at most one frame advances per
                        // update.
                        this.frameTimer = 0;
                        // Play-once modes stop on the last frame. With 4 frames the index steps 0,
                        // 1, 2, 3, and animFinished is set on reaching 3.
                        if (this.animMode == -2 || this.animMode == -3) {
                            if (this.frameIndex < animFrameIndex - 1) {
                                ++this.frameIndex;
                            }
                            if (this.frameIndex >= animFrameIndex - 1) {
                                this.animFinished = true;
                            }
                        }
                        else {
                            // Looping modes wrap, so with 4 frames, index 3 goes back to 0.
                            this.frameIndex = (this.frameIndex + 1) % animFrameIndex;
                        }
                    }
                }
            }
            // The fade scales zoom between 100 and 120 percent and alphaValue between 0 and 100,
            // interpolated from fadeStart and fadeRemaining.
            if (this.fading) {
                if (this.fadeRemaining > 0) {
                    if (!this.fadeIn) {
                        this.setZoom(GLLib.lerpInt(100, 120, this.fadeStart, this.fadeRemaining) / 100.0f);
                        this.alphaValue = GLLib.lerpInt(0, 100, this.fadeStart, this.fadeRemaining);
                    }
                    else {
                        this.setZoom(GLLib.lerpInt(120, 100, this.fadeStart, this.fadeRemaining) / 100.0f);
                        this.alphaValue = GLLib.lerpInt(100, 0, this.fadeStart, this.fadeRemaining);
                    }
                    this.fadeRemaining -= n;
                }
                else {
                    this.fadeIn = !this.fadeIn;
                    // Nothing in this class clears fading, so once started the effect keeps
                    // pulsing, with 1500 as the length of each half cycle.
                    this.startFade(1500);
                }
            }
        }
    }
    
    @Override
    public final int getHeight() {
        int n;
        // Returns data[19] in alt-size mode; otherwise it returns the horizontal span, right minus
        // left, of the bounds drawn at the origin.
        if (this.useAltSize) {
            n = this.data[19];
        }
        else {
            this.fillBounds(this.bounds, 0, 0);
            n = this.bounds[2] - this.bounds[0];
        }
        return n;
    }
    
    public final int getAltHeight() {
        int n;
        // Vertical counterpart: data[20] in alt-size mode, otherwise bottom minus top of the
        // bounds drawn at the origin.
        if (this.useAltSize) {
            n = this.data[20];
        }
        else {
            this.fillBounds(this.bounds, 0, 0);
            n = this.bounds[3] - this.bounds[1];
        }
        return n;
    }
    
    @Override
    public final int getAlpha() {
        int n;
        if (this.useAltSize) {
            n = this.data[12];
        }
        else {
            n = this.data[12];
        }
        return n;
    }
    
    @Override
    public final boolean isHit(final float n, final float n2) {
        boolean b;
        if (!this.isVisible()) {
            b = false;
        }
        else {
            float n3 = this.data[20] / 100.0f;
            float n4 = this.data[21] / 100.0f;
            if (this.useAltSize) {
                n3 = this.data[22] / 100.0f;
                n4 = this.data[23] / 100.0f;
            }
            final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
            final short n5 = this.data[7];
            if (sprite.getFrameRectSize(n5) > 0) {
                sprite.readFrameRect(n5, 0, this.bounds);
                for (int i = 0; i < 4; ++i) {
                    if ((i & 0x1) == 0x0) {
                        this.bounds[i] = (int)(this.bounds[i] * n3 + this.getX() + n);
                    }
                    else {
                        this.bounds[i] = (int)(this.bounds[i] * n4 + this.getY() + n2);
                    }
                }
            }
            else if (n3 == 1.0f && n4 == 1.0f) {
                // The float offset is cast to int, which drops fractions.
                this.fillBounds(this.bounds, (int)n, (int)n2);
            }
            else {
                this.fillBounds(this.bounds, 0, 0);
                for (int j = 0; j < 4; ++j) {
                    if ((j & 0x1) == 0x0) {
                        // Compound multiplication by a float computes in float and truncates back
                        // to int.
                        this.bounds[j] *= n3;
                    }
                    else {
                        this.bounds[j] *= n4;
                    }
                    if ((j & 0x1) == 0x0) {
                        final int[] bounds = this.bounds;
                        final int n6 = j;
                        bounds[n6] += this.getX() + n;
                    }
                    else {
                        final int[] bounds2 = this.bounds;
                        final int n7 = j;
                        bounds2[n7] += this.getY() + n2;
                    }
                }
            }
            b = GeomUtil.isInRect(InputManager.getLastX(), InputManager.getLastY(), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        }
        return b;
    }
    
    @Override
    public final boolean draw(final float n, final float n2) {
        final boolean b = true;
        boolean drawn;
        // For each track of the overlay clip, the code finds the keyframe pair around the current
        // time and interpolates the properties chosen by the covering marker. It then draws the
        // keyframe's module, frame or linked animation.
        if (this.overlayActive) {
            final TimelinePlayer timeline = this.overlayPlayer;
            final Sprite sprite = timeline.data;
            final int clipIndex = timeline.clipIndex;
            final int time = timeline.frame;
            final int originX = timeline.posX;
            final int originY = timeline.posY;
            final AnimClip clip = sprite.animations.get(clipIndex);
            final int firstTrack = clip.firstTrack;
            for (int i = 0; i < clip.trackCount; ++i) {
                final KeyframeTrack track = sprite.tracks.get(firstTrack + i);
                Keyframe next = null;
                Keyframe current;
                // Adjacent key pairs are scanned for candidate.time <= time < next.time, and a
                // single-key track always uses its key. If no pair matches, next is left at the
                // track's last key.
                if (track.keyCount != 1) {
                    int k = 0;
                    while (true) {
                        if (k >= track.keyCount - 1) {
                            current = null;
                            break;
                        }
                        final Keyframe candidate = sprite.entries.get(track.firstKey + k);
                        next = sprite.entries.get(track.firstKey + k + 1);
                        if (candidate.time <= time && next.time > time) {
                            current = sprite.entries.get(k + track.firstKey);
                            break;
                        }
                        ++k;
                    }
                }
                else {
                    current = sprite.entries.get(track.firstKey);
                }
                if (current == null) {
                    // past the last keyframe: hold on it
                    if (next == null || next.time > time) {
                        continue;
                    }
                    current = next;
                }
                final int firstMarker = track.firstMarker;
                final int markerCount = track.markerCount;
                final int keyTime = current.time;
                // last marker whose range covers the current keyframe
                Marker marker = null;
                int m = 0;
                while (m < markerCount) {
                    Marker candidate = sprite.markers.get(firstMarker + m);
                    if (candidate.startTime > keyTime || candidate.endTime <= keyTime) {
                        candidate = marker;
                    }
                    ++m;
                    marker = candidate;
                }
                int elapsed = 0;
                int flags;
                int span;
                // With no covering marker, flags stay 0 and the keyframe values are drawn
                // unchanged.
                if (marker != null) {
                    flags = marker.lerpFlags;
                    span = next.time - current.time;
                    elapsed = Math.min(time - current.time, next.time);
                }
                else {
                    span = 0;
                    flags = 0;
                }
                final int resourceId = current.keyIndex;
                final int type = current.type;
                int offsetX = current.offsetX;
                int offsetY = current.offsetY;
                final int alpha = current.alpha;
                int angle = current.angle;
                float scaleX = current.scaleX;
                float scaleY = current.scaleY;
                // marker flags select what is interpolated: 1=position, 2=angle, 4=scale, 8=alpha
                if ((flags & 4) != 0) {
                    scaleX = GLLib.lerpFloat(scaleX, next.scaleX, span, elapsed);
                    scaleY = GLLib.lerpFloat(scaleY, next.scaleY, span, elapsed);
                }
                if ((flags & 1) != 0) {
                    offsetX = GLLib.lerpInt(offsetX, next.offsetX, span, elapsed);
                    offsetY = GLLib.lerpInt(offsetY, next.offsetY, span, elapsed);
                }
                if ((flags & 2) != 0) {
                    angle = GLLib.lerpInt(angle, next.angle, span, elapsed);
                }
                final int tintAlpha = ((flags & 8) != 0) ? GLLib.lerpInt(alpha, next.alpha, span, elapsed) : alpha;
                final int drawX = offsetX + originX;
                final int drawY = offsetY + originY;
                BatchRenderer.setBlendMode(0);
                BatchRenderer.setTint(255, 255, 255, tintAlpha);
                // The value returned by applyTransform goes back to popTransforms after drawing,
                // so one track's transform does not carry into the next.
                final int savedTransform = BatchRenderer.applyTransform(drawX, drawY, scaleX, scaleY, angle);
                // Type 0 draws a module and type 1 a frame at the transformed origin. Type 2 draws
                // the linked player placed at 0,0, so only the transform positions it. Other types
                // draw nothing.
                switch (type) {
                    case 0:
                        sprite.drawModuleById(resourceId);
                        break;
                    case 1:
                        sprite.drawFrame(resourceId, 0.0f, 0.0f);
                        break;
                    case 2: {
                        final AnimationPlayer player = sprite.entryLinks.get(current);
                        if (player != null) {
                            player.setPosition(0, 0);
                            player.draw2();
                        }
                        break;
                    }
                    default:
                        break;
                }
                BatchRenderer.popTransforms(savedTransform);
                // The tint is reset to opaque so it does not affect later draws.
                BatchRenderer.setTint(255, 255, 255, 255);
            }
            drawn = b;
        }
        else if (this.effectActive) {
            this.effectPlayer.draw2();
            drawn = b;
        }
        else {
            final short n3 = this.data[6];
            final short n4 = this.data[7];
            final short n5 = this.data[8];
            // data[9] is an optional palette, applied only for this draw and then undone.
            final short n6 = this.data[9];
            final Sprite sprite = SpriteLoader.getSprite(n3);
            if (sprite == null) {
                GeomUtil.clearHook();
                drawn = false;
            }
            else {
                if (this.isTranslucent()) {
                    BatchRenderer.setBlendMode(0);
                    // The element alpha is tinted in except when the tutorial is enabled, detail
                    // textures are on and the alpha is nonzero.
                    if ((GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.getAlpha() == 0)) || !GameConfig.tutorialEnabled) {
                        BatchRenderer.setTint(255, 255, 255, this.getAlpha());
                    }
                }
                if (this.isSelected()) {
                    BatchRenderer.setBlendMode(2);
                }
                // Fading overrides the blend mode and tints with alphaValue, except while the
                // element is selected.
                if (this.fading && !this.isSelected()) {
                    BatchRenderer.setBlendMode(4);
                    BatchRenderer.setTint(255, 255, 255, this.alphaValue);
                }
                int n7 = 0;
                int n8 = 0;
                // Alt-size boxes scaled by the percents in data[22] and data[23] are shifted to
                // keep the anchor in data[21] fixed. Anchors 6 to 8 shift left by the full extra
                // width and 3 to 5 by half. Anchors 2, 5 and 8 shift up by the full extra height
                // and 1, 4 and 7 by half. For example, width 200 at 150 percent with anchor 4
                // moves left by 200*0.5/2 = 50.
                if (this.useAltSize && (this.data[24] != 0 || this.data[22] != 100 || this.data[23] != 100)) {
                    switch (this.data[21]) {
                        case 6:
                        case 7:
                        case 8: {
                            n7 -= (int)(this.data[19] * (this.data[22] / 100.0f - 1.0f));
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            n7 -= (int)(this.data[19] * (this.data[22] / 100.0f - 1.0f) / 2.0f);
                            break;
                        }
                    }
                    switch (this.data[21]) {
                        case 2:
                        case 5:
                        case 8: {
                            n8 -= (int)(this.data[20] * (this.data[23] / 100.0f - 1.0f));
                            break;
                        }
                        case 1:
                        case 4:
                        case 7: {
                            n8 -= (int)(this.data[20] * (this.data[23] / 100.0f - 1.0f) / 2.0f);
                            break;
                        }
                    }
                }
                // The first active palette is saved before switching so it can be restored after
                // drawing.
                final int[] activePalette = sprite.activePalette;
                final int n9 = 0;
                final int n10 = activePalette[n9];
                if (n6 > 0) {
                    sprite.setAllPalettes(n6);
                }
                if (this.animMode == 0) {
                    if (this.useAltSize) {
                        // With vsyncEnabled and the batch renderer on, only sprite 7 is drawn,
                        // through the shared TextItemSprite renderer; other sprites draw nothing
                        // in that configuration.
                        if (GameConfig.vsyncEnabled) {
                            if (TextItemSprite.useBatchRenderer) {
                                if (n3 == 7) {
                                    TextItemSprite.spriteRenderer.sprites.drawNineSlice(n4, n7 + (this.getX() + n), n8 + (this.getY() + n2), this.data[19] * (this.data[22] / 100.0f), this.data[20] * (this.data[23] / 100.0f));
                                }
                            }
                            else {
                                sprite.drawNineSlice(n4, n7 + (this.getX() + n), n8 + (this.getY() + n2), this.data[19] * (this.data[22] / 100.0f), this.data[20] * (this.data[23] / 100.0f));
                            }
                        }
                        else {
                            sprite.drawNineSlice(n4, n7 + (this.getX() + n), n8 + (this.getY() + n2), this.data[19] * (this.data[22] / 100.0f), this.data[20] * (this.data[23] / 100.0f));
                        }
                    }
                    else if (GameConfig.vsyncEnabled) {
                        if (TextItemSprite.useBatchRenderer) {
                            if (n3 == 7) {
                                TextItemSprite.spriteRenderer.sprites.drawFrameScaled(n4, this.getX() + n, this.getY() + n2, this.data[20] / 100.0f, this.data[21] / 100.0f, this.data[22]);
                            }
                        }
                        else {
                            sprite.drawFrameScaled(n4, this.getX() + n, this.getY() + n2, this.data[20] / 100.0f, this.data[21] / 100.0f, this.data[22]);
                        }
                    }
                    else {
                        sprite.drawFrameScaled(n4, this.getX() + n, this.getY() + n2, this.data[20] / 100.0f, this.data[21] / 100.0f, this.data[22]);
                    }
                }
                else if (!this.animFinished || this.animMode != -3) {
                    if (this.useAltSize) {
                        final int frame = sprite.getFrameAt(n5, this.frameIndex);
                        sprite.drawNineSlice(frame, n7 + (this.getX() + n), n8 + (this.getY() + n2), this.data[19] * (this.data[22] / 100.0f), this.data[20] * (this.data[23] / 100.0f));
                    }
                    else {
                        sprite.drawAnimFrame(n5, this.frameIndex, this.getX() + n, this.getY() + n2, this.data[20] / 100.0f, this.data[21] / 100.0f, this.data[22]);
                    }
                }
                if (n6 > 0) {
                    sprite.setAllPalettes(n10);
                }
                // Blend mode and tint are restored to their defaults after any of the changes
                // above.
                if (this.isTranslucent() || this.isSelected() || this.fading) {
                    BatchRenderer.setBlendMode(0);
                    BatchRenderer.setTint(255, 255, 255, 255);
                }
                drawn = false;
            }
        }
        return drawn;
    }
    
    @Override
    public final void setZoom(final float n) {
        // Both axes are stored as whole percents, so 1.25 stores 125. Alt-size mode writes
        // data[22] and data[23]; otherwise data[20] and data[21] are written.
        if (this.useAltSize) {
            this.setValue(22, (int)(n * 100.0f));
            this.setValue(23, (int)(n * 100.0f));
        }
        else {
            this.setValue(20, (int)(n * 100.0f));
            this.setValue(21, (int)(n * 100.0f));
        }
    }
}
