/*
 * Draws a labelled GUI element: a sprite frame, or a nine-slice box for type 9, chosen from its
 * active, highlighted, pressed and selected2 state, with optional text on top. setText,
 * setTextIndex and setItems set the text, and the last two record a pending index that onShow
 * resolves again through TextManager, appending any item texts. onFocusLost reloads all state from
 * the shared data array and decides whether the element uses its own size. isHit and containsRect
 * build a screen rectangle in the inherited bounds array and test a point against it. Static
 * fields can route drawing through a shared SpriteInstance.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public class TextItemSprite extends GuiElement
{
    /**
     * True while the pulse overlay runs; draw derives its darkening from the time since
     * pressStartTime.
     */
    private boolean pressing = false;
    private int pressStartTime;
    /**
     * Only onFocusLost sets this, and only to true, for type 9. data[32] and data[33] then give
     * width and height, data[34] a margin, and drawing uses drawNineSlice.
     */
    private boolean hasOwnSize = false;
    float rotation = 0.0F;
    /**
     * Used only when GameConfig.vsyncEnabled and useBatchRenderer are both set, and then only for
     * sheet 7.
     */
    public static SpriteInstance spriteRenderer;
    public static boolean useBatchRenderer = false;
    public static boolean overrideFlag = false;
    /**
     * Text index that onShow re-resolves; -1 means none, and onShow then falls back to data[12].
     */
    private int pendingIndex = -1;
    /**
     * Arguments whose text onShow appends to the message built for pendingIndex.
     */
    private ArrayList < TextArg > items = new ArrayList();
    
    public TextItemSprite(final int type, final short[] array) {
        super(type, array);
        this.onFocusLost();
    }
    
    /**
     * With items, the supplied string is used directly, otherwise the indexed text. A negative
     * index clears the items and leaves the text unchanged.
     */
    public final void setItems(final int index, final ArrayList < TextArg > list, final String s) {
        this.items.clear();
        if (index >= 0) {
            this.items.clear();
            if (list.isEmpty()) {
                this.setText(TextManager.getText(index));
            }
            else {
                this.items.addAll(list);
                this.setText(s);
            }
        }
        // Assigned after setText, which resets pendingIndex to -1, so the index survives for
        // onShow.
        this.pendingIndex = index;
    }
    
    /**
     * Writes left, top, right and bottom into dest. With its own size, the box grows by data[34]
     * on every side: width 100, height 40 and margin 5 at (10, 20) give 5, 15, 115, 65. Otherwise
     * GeomUtil.moveSprite sizes the current frame with zoom and rotation.
     */
    public final void computeBoundsAt(final int[] dest, final float dx, final float dy) {
        if (this.hasOwnSize) {
            dest[0] = (int)(dx - this.data[34]);
            dest[1] = (int)(dy - this.data[34]);
            dest[2] = (int)(this.data[32] + dx + this.data[34]);
            dest[3] = (int)(this.data[33] + dy + this.data[34]);
        }
        else {
            final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
            if (sprite == null) {
                GeomUtil.clearHook();
                // dest is left untouched when the sheet cannot be loaded.
                return;
            }
            // An inactive element uses frame data[13] unless it is -1, in which case it uses frame
            // data[7].
            GeomUtil.moveSprite(dest, sprite, this.active ? ((int)this.data[7]) : ((this.data[13] != -1) ? ((int)this.data[13]) : ((int)this.data[7])), dx, dy, this.zoom, this.zoom, this.rotation, false);
        }
    }
    
    public final void setSelected2(final boolean selected) {
        // The selected2 state is stored in the inherited hidden field, and setting it also stops
        // any pulse.
        this.hidden = selected;
        if (selected) {
            this.setPulsing(false);
        }
    }
    
    public final void setHighlighted2(final boolean highlighted) {
        super.hasHighlighting = highlighted;
    }
    
    public final void setUseAltImage(final boolean active) {
        this.active = active;
    }
    
    public final void setAltFocus(final boolean pressed) {
        this.pressed = pressed;
    }
    
    public final void setPulsing(final boolean pressing) {
        // draw measures the pulse from this GLLib.frameTime value, so each call restarts the
        // timing.
        this.pressStartTime = GLLib.frameTime;
        this.pressing = pressing;
    }
    
    public final void setPrimaryIndex(final int n) {
        // Both branches write slot 7, the frame that draw uses in the normal state.
        this.setValue(this.hasOwnSize ? 7 : 7, n);
    }
    
    public final void setText(final String text) {
        this.pendingIndex = -1;
        this.text = TextManager.transformText(text);
        // Text is fitted only when a flag asks for it: flag 38 for own-size boxes, flag 35 for
        // sprite frames.
        final boolean b = this.hasOwnSize && this.isFlagSet(38);
        int n = 0;
        int n2 = 0;
        boolean fit;
        if (b) {
            // The fitting width is 4 less than the box or frame width, so a 120 by 30 frame fits
            // text into 116 by 30.
            n = this.data[32] - 4;
            n2 = this.data[33];
            fit = true;
        }
        else if (!this.hasOwnSize && this.isFlagSet(35)) {
            final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
            final short n3 = this.data[7];
            n = sprite.getFrameW(n3) - 4;
            n2 = sprite.getFrameH(n3);
            fit = true;
        }
        else {
            fit = false;
        }
        if (fit) {
            this.fitText(false, n, n2);
        }
    }
    
    public final void setTextIndex(final int n) {
        // Unlike setItems with a list, this always leaves items empty, so onShow resolves the
        // plain indexed text.
        this.items.clear();
        if (n >= 0) {
            this.setText(TextManager.getText(n));
        }
        this.pendingIndex = n;
    }
    
    public final void setHeightOverride(final int n) {
        // Ignored for sprite-frame elements, whose size comes from the frame.
        if (this.hasOwnSize) {
            this.setValue(33, n);
        }
    }
    
    public final void setImageId(final int n) {
        this.setValue(this.hasOwnSize ? 6 : 6, n);
    }
    
    public final void setHighlightImageId(final int n) {
        this.setValue(this.hasOwnSize ? 9 : 9, n);
    }
    
    public final void setWidthOverride(final int n) {
        if (this.hasOwnSize) {
            this.setValue(32, n);
        }
    }
    
    public final void computeBounds(final int[] array) {
        // Bounds at the origin, without the element's position.
        this.computeBoundsAt(array, 0.0f, 0.0f);
    }
    
    @Override
    public final void getRectOnScreen(final int[] array, final int n, final int n2) {
        this.computeBoundsAt(array, this.getX() + n, this.getY() + n2);
    }
    
    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.setActive(this.isFlagSet(11));
        this.setSelected(false);
        this.active = true;
        if (this.data[12] >= 0) {
            this.setText(TextManager.getText(this.data[12]));
        }
        // Cleared after the data[12] text is applied, so each reset drops any earlier setTextIndex
        // or setItems choice.
        this.pendingIndex = -1;
        this.setSelected2(false);
        // Flag 26 shifts the element by data[27] and data[28]. When data[31] is non-negative, it
        // also starts a GeomUtil tween between the current position and (data[2], data[3]),
        // passing data[31], data[29] and data[30].
        if (this.isFlagSet(26)) {
            this.setOffsetX(this.getX() + this.data[27]);
            this.setOffsetY(this.getY() + this.data[28]);
            final Vec2 vec3 = new Vec2((float)this.data[2], (float)this.data[3]);
            final short n = this.data[30];
            final short n2 = this.data[29];
            final short n3 = this.data[31];
            if (n3 >= 0) {
                final Vec2 vec2 = new Vec2(this.getX(), this.getY());
                GeomUtil.startTweenPoints(vec2, vec3, n3, n2, n, null);
            }
        }
        // Type 9 elements take their size from data[32] and data[33] instead of a sprite frame.
        if (this.type == 9) {
            // This is set after the data[12] text was applied. In the constructor's first reset,
            // that text is therefore fitted by the sprite-frame rule.
            this.hasOwnSize = true;
        }
        else if (this.type == 412) {
            // Zoom is a percentage, so 80 gives 0.8. Type 9 keeps its zoom because its data[34] is
            // the margin.
            this.setZoom(this.data[35] / 100.0f);
        }
        else {
            this.setZoom(this.data[34] / 100.0f);
        }
        // Each reset ends any pulse.
        this.setPulsing(false);
    }
    
    @Override
    public final boolean containsRect(final int n, final int n2, final int n3, final int n4) {
        // Tests the point (n3, n4) against the element shifted by (n, n2), and leaves the
        // rectangle in the shared bounds array. Scale is an integer percentage: 100 for own-size
        // boxes, data[34] otherwise.
        int n5 = 100;
        final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
        final short n6 = this.data[7];
        if (!this.hasOwnSize) {
            n5 = this.data[34];
        }
        // A frame with its own stored rectangle takes priority. With data[34] at 150, a left edge
        // of 10, x 20 and n 5 give 10 * 150 / 100 + 25 = 40.
        if (sprite.getFrameRectSize(n6) > 0) {
            sprite.readFrameRect(n6, 0, this.bounds);
            for (int i = 0; i < 4; ++i) {
                if ((i & 0x1) == 0x0) {
                    this.bounds[i] = this.bounds[i] * n5 / 100 + this.getX() + n;
                }
                else {
                    this.bounds[i] = this.bounds[i] * n5 / 100 + this.getY() + n2;
                }
            }
        }
        else if (n5 == 100) {
            // At 100 percent no scaling is needed, so the screen rectangle is used as is.
            this.getRectOnScreen(this.bounds, n, n2);
        }
        else {
            // Otherwise the origin bounds are scaled by the percentage with integer division, then
            // shifted by position and offset.
            this.computeBoundsAt(this.bounds, 0.0f, 0.0f);
            for (int j = 0; j < 4; ++j) {
                final int n7 = j & 0x1;
                this.bounds[j] = this.bounds[j] * n5 / 100;
                if ((j & 0x1) == 0x0) {
                    final int[] bounds = this.bounds;
                    final int n8 = j;
                    bounds[n8] += this.getX() + n;
                }
                else {
                    final int[] bounds2 = this.bounds;
                    final int n9 = j;
                    bounds2[n9] += this.getY() + n2;
                }
            }
        }
        return GeomUtil.isInRect(n3, n4, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    }
    
    @Override
    public final void update(final int n, final int n2, final int n3) {
        super.update(n, n2, n3);
        // Releasing the pointer clears the selected2 state on every update.
        if (InputManager.isReleased()) {
            this.setSelected2(false);
        }
    }
    
    @Override
    public final int getHeight() {
        // Own-size boxes return data[32]. Otherwise this is the horizontal span of the origin
        // bounds, computed by overwriting the shared bounds array.
        if (this.hasOwnSize) {
            return this.data[32];
        }
        this.computeBoundsAt(this.bounds, 0.0f, 0.0f);
        return this.bounds[2] - this.bounds[0];
    }
    
    @Override
    public final BitmapFont getRenderer() {
        // data[17] picks the font: 1 primary, 0 secondary, anything else the current one.
        if (this.data[17] == 1) {
            return FontManager.getPrimaryFontSprite();
        }
        if (this.data[17] == 0) {
            return FontManager.getSecondaryFontSprite();
        }
        return FontManager.getCurrentFont();
    }
    
    @Override
    public final void onShow() {
        // The text is rebuilt on each show: from data[12] without a pending index, from the
        // indexed text with one, or from the indexed message with each item's toText appended.
        // setText clears pendingIndex, so the saved value is put back and the next onShow resolves
        // the same index.
        final int pendingIndex = this.pendingIndex;
        if (this.pendingIndex == -1) {
            final short n = this.data[12];
            if (n >= 0) {
                this.setText(TextManager.getText(n));
            }
        }
        else if (this.items.isEmpty()) {
            this.setText(TextManager.getText(this.pendingIndex));
        }
        else {
            final MessageBuilder textHolder = TextManager.getTextHolder(this.pendingIndex);
            for (int i = 0; i < this.items.size(); ++i) {
                textHolder.appendString(this.items.get(i).toText());
            }
            this.setText(textHolder.build());
        }
        this.pendingIndex = pendingIndex;
    }
    
    public final String getText() {
        return super.text;
    }
    
    public final boolean isSelected2() {
        return super.hidden;
    }
    
    public final int getHeight2() {
        if (this.hasOwnSize) {
            // Own-size boxes return data[33]; otherwise the vertical span of the origin bounds,
            // again overwriting the shared bounds.
            return this.data[33];
        }
        this.computeBoundsAt(this.bounds, 0.0f, 0.0f);
        return this.bounds[3] - this.bounds[1];
    }
    
    @Override
    public final boolean isHit(final float n, final float n2) {
        // Tests pointer 0 against the element shifted by (n, n2). It sizes the element like
        // containsRect but with the float zoom, so a left edge of 10 at zoom 1.5, x 20 and offset
        // 5 lands at 40. An invisible element is never hit.
        boolean b;
        if (this.isVisible()) {
            final Sprite sprite = SpriteLoader.getSprite(this.data[6]);
            final short n3 = this.data[7];
            if (sprite != null && sprite.getFrameRectSize(n3) > 0) {
                sprite.readFrameRect(n3, 0, this.bounds);
                for (int i = 0; i < 4; ++i) {
                    if ((i & 0x1) == 0x0) {
                        this.bounds[i] = (int)(this.bounds[i] * this.zoom + this.getX() + n);
                    }
                    else {
                        this.bounds[i] = (int)(this.bounds[i] * this.zoom + this.getY() + n2);
                    }
                }
            }
            else if (this.zoom == 1.0f) {
                this.getRectOnScreen(this.bounds, (int)n, (int)n2);
            }
            else {
                this.computeBoundsAt(this.bounds, 0.0f, 0.0f);
                for (int j = 0; j < 4; ++j) {
                    final int n4 = j & 0x1;
                    this.bounds[j] = (int)(this.bounds[j] * this.zoom);
                    if ((j & 0x1) == 0x0) {
                        final int[] bounds = this.bounds;
                        final int n5 = j;
                        bounds[n5] += this.getX() + n;
                    }
                    else {
                        final int[] bounds2 = this.bounds;
                        final int n6 = j;
                        bounds2[n6] += this.getY() + n2;
                    }
                }
            }
            // Inside the rectangle, an active element becomes selected2 unless the pointer was
            // released, because the repeated rectangle test is true here. Outside, an active
            // element is cleared. Inactive elements keep their selected2 state either way.
            if (GeomUtil.isInRect(PointerInput.getPointerX(0), PointerInput.getPointerY(0), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
                if (this.isActive()) {
                    this.setSelected2(!InputManager.isReleased() && GeomUtil.isInRect(PointerInput.getPointerX(0), PointerInput.getPointerY(0), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]));
                }
                b = true;
            }
            else {
                b = false;
                if (this.isActive()) {
                    this.setSelected2(false);
                    b = false;
                }
            }
        }
        else {
            b = false;
        }
        return b;
    }
    
    @Override
    public boolean draw(float n, float n2) {
        // Nothing ever sets b, so draw returns false on every path. An unloadable sheet calls
        // GeomUtil.clearHook and draws nothing, not even the text.
        boolean b = false;
        if (this.isVisible()) {
            int n3;
            int n4;
            // Own-size boxes anchor their text at the zoomed centre: x 10, width 100 and zoom 1.2
            // give 70. Frames anchor at the position.
            if (this.hasOwnSize) {
                n3 = (int)(this.getX() + this.data[32] * this.zoom / 2.0f);
                n4 = (int)(this.getY() + this.data[33] * this.zoom / 2.0f);
            }
            else {
                n3 = this.getX();
                n4 = this.getY();
            }
            final short n5 = this.data[6];
            final Sprite sprite = SpriteLoader.getSprite(n5);
            if (sprite == null) {
                GeomUtil.clearHook();
            }
            else {
                // The blend mode is reset unless both SlideMenuScreen.touchConsumed and
                // GameConfig.vsyncEnabled are set.
                if (!SlideMenuScreen.touchConsumed || !GameConfig.vsyncEnabled) {
                    BatchRenderer.setBlendMode(0);
                }
                BatchRenderer.setTint(255, 255, 255, this.getAlpha());
                if (this.isSelected()) {
                    BatchRenderer.setBlendMode(2);
                }
                // Slot 35 for own-size boxes, 32 for frames. A value of 1 there adds a dark
                // overlay while the element is selected2, highlighted or pressed.
                final int n6 = this.hasOwnSize ? 35 : 32;
                final short n7 = this.data[n6];
                short n8;
                short n9;
                // n8 is the frame and n9 its palette, taken in pairs. Inactive elements use the
                // highlight pair 9/10 if highlighted and data[9] is set, else the disabled pair
                // 13/14 if set, else the normal pair 7/8.
                if (!this.active) {
                    if (super.hasHighlighting && this.data[9] != -1) {
                        n8 = this.data[9];
                        n9 = this.data[10];
                    }
                    else if (this.data[13] != -1) {
                        n8 = this.data[13];
                        n9 = this.data[14];
                    }
                    else {
                        n8 = this.data[7];
                        n9 = this.data[8];
                    }
                }
                else if ((!this.hidden && !super.hasHighlighting) || this.data[9] == -1) {
                    if (this.pressed) {
                        if (this.data[15] == this.data[7]) {
                            n8 = this.data[7];
                            n9 = this.data[8];
                        }
                        else {
                            n8 = this.data[15];
                            n9 = this.data[16];
                        }
                    }
                    else {
                        n8 = this.data[7];
                        n9 = this.data[8];
                    }
                }
                else {
                    n8 = this.data[9];
                    n9 = this.data[10];
                }
                // Keeps the alpha that came from getAlpha, so the final tint reset restores it
                // after the overlays replace the tint.
                final int alpha = BatchRenderer.tintA;
                if ((this.hidden || super.hasHighlighting || this.pressed) && n7 == 1) {
                    BatchRenderer.setBlendMode(4);
                    BatchRenderer.setTint(0, 0, 0, alpha);
                }
                // Palette 0 is saved so that switching palettes for an n9 above 0 can be undone
                // after drawing.
                final int n10 = sprite.activePalette[0];
                if (n9 > 0) {
                    sprite.setAllPalettes(n9);
                }
                // While pulsing, a black tint is applied whose alpha GeomUtil.interpolateWrapped
                // computes from pressStartTime, 1000, min(80, alpha) and 0. Selected elements keep
                // blend mode 2 under it.
                if (this.pressing) {
                    if (!this.isSelected()) {
                        BatchRenderer.setBlendMode(4);
                    }
                    BatchRenderer.setTint(0, 0, 0, (int)GeomUtil.interpolateWrapped(this.pressStartTime, 1000, Math.min(80, alpha), 0.0f));
                }
                if (this.hasOwnSize) {
                    int n12 = 0;
                    int n13 = 0;
                    // data[36] runs from 0 to 8. Groups of three set the x shift (none, half or
                    // all of the width growth), and the place within a group sets the y shift.
                    // With width 100, height 40, zoom 1.5 and anchor 4, x moves by -25 and y by
                    // -10. Values outside 0 to 8 give no shift.
                    switch (this.data[36]) {
                        case 0:
                        case 1:
                        case 2: {
                            n12 = 0;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            n12 = 0 - (int)(this.data[32] * (this.zoom - 1.0f) / 2.0f);
                            break;
                        }
                        case 6:
                        case 7:
                        case 8: {
                            n12 = 0 - (int)(this.data[32] * (this.zoom - 1.0f));
                            break;
                        }
                    }
                    switch (this.data[36]) {
                        case 0:
                        case 3:
                        case 6: {
                            n13 = 0;
                            break;
                        }
                        case 1:
                        case 4:
                        case 7: {
                            n13 = 0 - (int)(this.data[33] * (this.zoom - 1.0f) / 2.0f);
                            break;
                        }
                        case 2:
                        case 5:
                        case 8: {
                            n13 = 0 - (int)(this.data[33] * (this.zoom - 1.0f));
                            break;
                        }
                    }
                    // Under vsync with the shared renderer enabled, only sheet 7 is drawn, through
                    // spriteRenderer; elements on other sheets draw no box.
                    if (GameConfig.vsyncEnabled) {
                        if (TextItemSprite.useBatchRenderer) {
                            if (n5 == 7) {
                                TextItemSprite.spriteRenderer.sprites.drawNineSlice(n8, n12 + (this.getX() + n), n13 + (this.getY() + n2), this.data[32] * this.zoom, this.data[33] * this.zoom);
                            }
                        }
                        else {
                            sprite.drawNineSlice(n8, n12 + (this.getX() + n), n13 + (this.getY() + n2), this.data[32] * this.zoom, this.data[33] * this.zoom);
                        }
                    }
                    else {
                        sprite.drawNineSlice(n8, n12 + (this.getX() + n), n13 + (this.getY() + n2), this.data[32] * this.zoom, this.data[33] * this.zoom);
                    }
                }
                else if (GameConfig.vsyncEnabled) {
                    if (TextItemSprite.useBatchRenderer) {
                        if (n5 == 7) {
                            TextItemSprite.spriteRenderer.sprites.drawFrameScaled(n8, this.getX() + n, this.getY() + n2, this.zoom, this.zoom, this.rotation);
                        }
                    }
                    else {
                        sprite.drawFrameScaled(n8, this.getX() + n, this.getY() + n2, this.zoom, this.zoom, this.rotation);
                    }
                }
                else {
                    sprite.drawFrameScaled(n8, this.getX() + n, this.getY() + n2, this.zoom, this.zoom, this.rotation);
                }
                // Restores the palette saved before the state's palette was applied.
                if (n9 > 0) {
                    sprite.setAllPalettes(n10);
                }
                // data[21] names a second sheet, drawn over the first with the same frame index,
                // zoom and rotation.
                if (this.data[21] >= 0) {
                    SpriteLoader.getSprite(this.data[21]).drawFrameScaled(n8, this.getX() + n, this.getY() + n2, this.zoom, this.zoom, this.rotation);
                }
                if (!SlideMenuScreen.touchConsumed || !GameConfig.vsyncEnabled) {
                    BatchRenderer.setBlendMode(0);
                }
                // Tint returns to white with the saved alpha before the text is drawn.
                BatchRenderer.setTint(255, 255, 255, alpha);
                // Text is drawn only when set. ScreenManager.setMusicEnabled receives data[17]
                // before the current font is fetched.
                if (this.text != null) {
                    super.name = this.text;
                    ScreenManager.setMusicEnabled(this.data[17]);
                    final BitmapFont currentFont = FontManager.getCurrentFont();
                    int palette;
                    // The font palette is the inherited slot when non-negative, else data[20]. A
                    // negative result leaves the font palette untouched, so nothing needs
                    // restoring.
                    if ((palette = super.slot) < 0) {
                        palette = this.data[20];
                    }
                    int activePalette2;
                    if (palette >= 0) {
                        activePalette2 = currentFont.activePalette[0];
                        currentFont.setAllPalettes(palette);
                    }
                    else {
                        activePalette2 = 0;
                    }
                    // data[18] and data[19] offset the text from the anchor, and both scale with
                    // zoom.
                    int n14 = this.data[18];
                    int n15 = this.data[19];
                    int n16 = 0;
                    // Zoom scales the text offsets and widens charSpacing so the width grows by
                    // zoom. For example, width 100 over 10 chars at 1.2 adds 2 per char. A
                    // zero-length text keeps the spacing.
                    if (this.zoom != 1.0f) {
                        n14 = (int)(n14 * this.zoom);
                        n15 = (int)(n15 * this.zoom);
                        n16 = currentFont.charSpacing;
                        currentFont.drawChars(super.name, null);
                        final int textWidth = BitmapFont.textWidth;
                        // Spread the extra width of the zoomed text over the character spacing.
                        currentFont.charSpacing = ((int)(textWidth * this.zoom) - textWidth) / Math.max(1, super.name.length()) + n16;
                    }
                    // For the text, the camera zoom is multiplied by scale and the positions are
                    // divided by scale. The previous zoom is restored right after.
                    final float cameraZoom = BatchRenderer.getCameraZoom();
                    BatchRenderer.setCameraZoom(scale * cameraZoom);
                    // When data[25] is 1, the text is broken into a layout as wide as the screen.
                    // Other values draw it with a single drawText call.
                    if (this.data[25] == 1) {
                        final short[] buildLayout = currentFont.buildLayout(super.name, GLLib.getScreenWidth(), 1, false, 1.0f);
                        currentFont.drawLayout(super.name, buildLayout, (int)((n3 + n + n14) / scale), (int)((n4 + n2 + n15) / scale), 0, -1, 3, -1);
                    }
                    else {
                        currentFont.drawText(super.name, (int)((n3 + n + n14) / scale), (int)((n4 + n2 + n15) / scale), 3);
                    }
                    BatchRenderer.setCameraZoom(cameraZoom);
                    if (this.zoom != 1.0f) {
                        // Restored only when zoom differs from 1, since only then does n16 hold
                        // the saved spacing.
                        currentFont.charSpacing = n16;
                    }
                    // Puts back the font's palette saved before drawing.
                    if (palette >= 0) {
                        currentFont.setAllPalettes(activePalette2);
                    }
                }
            }
        }
        return b;
    }
}
