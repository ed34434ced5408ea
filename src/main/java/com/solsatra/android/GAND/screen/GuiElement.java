/*
 * Base screen element whose state lives in a short array: entry 1 holds the group, and entries 2
 * and 3 hold the x and y offsets, with a snapshot kept in defaults for restoring. The static
 * create factory maps a numeric type code to a subclass and falls back to this class for unknown
 * codes. Visibility and selection are stored in data when ScreenManager reports a config index for
 * keys 10 and 11, and in private fields otherwise, so each setter and its getter go through the
 * same lookup. The fitting helpers either set scale from text metrics, or set zoom and position to
 * center the element inside a rectangle.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.BitmapFont;

public class GuiElement extends Widget {
    /**
     * Single element shared by all instances, registered through setCurrent and null until
     * something is set.
     */
    static GuiElement current;
    public final int type;
    public final int group;
    /**
     * Live state. Every setter writes here with a cast to short, so values outside -32768..32767
     * wrap; for example, 40000 is stored as -25536.
     */
    public short[] data;
    /**
     * Snapshot of data that onFocusLost and clearState restore from.
     */
    protected short[] defaults;
    protected int slot;
    protected int[] bounds;
    protected boolean active;
    protected boolean hidden;
    protected boolean hasHighlighting;
    protected boolean pressed;
    protected String name;
    /**
     * Set by fitToRect through setZoom and carried into highlighted copies.
     */
    protected float zoom;
    protected String text;
    /**
     * Result of fitText. A value of 1 means the text is not shrunk.
     */
    protected float scale;
    /**
     * Fallback used only when this type has no config index for key 11; isSelected reads it in the
     * same case.
     */
    private boolean selected;
    /**
     * Fallback used only when this type has no config index for key 10; isVisible reads it in the
     * same case.
     */
    private boolean enabled;

    static {
        GuiElement.current = null;
    }

    public GuiElement(final int type, final short[] data) {
        super();
        this.scale = 1f;
        this.active = true;
        this.zoom = 1f;
        this.bounds = new int[4];
        this.slot = -1;
        this.type = type;
        // The caller's array is copied, so later setter writes do not reach it. data needs at
        // least four entries, because indices 1 to 3 are read below.
        this.data = new short[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        com.solsatra.android.GAND.screen.ScreenManager.handleEvent(this);
        // The snapshot is taken after ScreenManager.handleEvent, so defaults holds the array as it
        // stands after that call.
        this.defaults = new short[this.data.length];
        int i;
        for (i = 0; i < this.data.length; ++i) {
            this.defaults[i] = this.data[i];
        }

        this.group = this.data[1];
        this.setOffsetX(this.data[2]);
        this.setOffsetY(this.data[3]);
        this.text = null;
    }

    /**
     * Any non-null element triggers PointerInput.updatePointers(false) before it becomes current;
     * passing null only clears current.
     */
    public static void setCurrent(final com.solsatra.android.GAND.screen.GuiElement element, float x, float y) {
        if (element != null) {
            PointerInput.updatePointers(false);
        }

        GuiElement.current = element;
    }

    /**
     * Two pairs of codes share a class: 1 and 3 give AnimatedSprite, and 6 and 9 give
     * TextItemSprite. Each subclass receives the same type and data, so create(411, d) yields a
     * Slider whose type is 411.
     */
    public static GuiElement create(final int type, final short[] data) {
        Object element;
        switch (type) {
            case 0: {
                element = new com.solsatra.android.GAND.screen.LayoutContainer(type, data);
                break;
            }
            case 1:
            case 3: {
                element = new com.solsatra.android.GAND.screen.AnimatedSprite(type, data);
                break;
            }
            case 2: {
                element = new com.solsatra.android.GAND.screen.TextLabel(type, data);
                break;
            }
            case 4: {
                element = new com.solsatra.android.GAND.screen.GradientBox(type, data);
                break;
            }
            case 5: {
                element = new com.solsatra.android.GAND.screen.StaticBox(type, data);
                break;
            }
            case 6:
            case 9: {
                element = new com.solsatra.android.GAND.screen.TextItemSprite(type, data);
                break;
            }
            case 7: {
                element = new com.solsatra.android.GAND.screen.RectSprite(type, data);
                break;
            }
            case 412: {
                element = new com.solsatra.android.GAND.screen.ItemView(type, data);
                break;
            }
            case 408: {
                element = new com.solsatra.android.GAND.screen.ArcWidget(type, data);
                break;
            }
            case 403: {
                element = new com.solsatra.android.GAND.screen.BlinkingBar(type, data);
                break;
            }
            case 10: {
                element = new com.solsatra.android.GAND.screen.ScaledImageSprite(type, data);
                break;
            }
            case 409: {
                element = new com.solsatra.android.GAND.screen.EmptyWidget(type, data);
                break;
            }
            case 21: {
                element = new com.solsatra.android.GAND.screen.EffectWidget(type, data);
                break;
            }
            case 410: {
                element = new com.solsatra.android.GAND.screen.RingProgress(type, data);
                break;
            }
            case 20: {
                element = new com.solsatra.android.GAND.screen.SpriteView(type, data);
                break;
            }
            case 8: {
                element = new com.solsatra.android.GAND.screen.ScrollContainer(type, data);
                break;
            }
            case 411: {
                element = new com.solsatra.android.GAND.screen.Slider(type, data);
                break;
            }
            case 12: {
                element = new com.solsatra.android.GAND.screen.SizedView(type, data);
                break;
            }
            case 22: {
                element = new com.solsatra.android.GAND.screen.ScrollList(type, data);
                break;
            }
            default: {
                // Unknown codes still yield a base element, whose draw logs a message and returns
                // false.
                element = new com.solsatra.android.GAND.screen.GuiElement(type, data);
                break;
            }
        }

        return ((GuiElement) element);
    }

    public static GuiElement getCurrent() {
        return GuiElement.current;
    }

    protected final void setValue(final int index, final int value) {
        this.data[index] = (short) value;
    }

    /**
     * configId is resolved per type through ScreenManager. The key must exist for this type,
     * because an index of -1 would throw ArrayIndexOutOfBoundsException.
     */
    protected final void setValueByKey(final int configId, final int value) {
        final int index = com.solsatra.android.GAND.screen.ScreenManager.getInstance().findConfigIndex(this.type, configId);
        this.data[index] = (short) value;
    }

    public final void setPosition(final int x, final int y) {
        this.data[2] = (short) x;
        this.data[3] = (short) y;
    }

    public final void offsetBy(final int x, final int y) {
        this.data[x] = (short)(this.data[x] + y);
    }

    @Override
    public void setActive(final boolean visible) {
        // Visibility goes into data when the type maps key 10 and into the enabled field
        // otherwise; isVisible reads from the same place.
        final int index = com.solsatra.android.GAND.screen.ScreenManager.getInstance().findConfigIndex(this.type, 10);
        if (index != -1) {
            this.data[index] = (short)(visible ? 1 : 0);
        } else {
            this.enabled = visible;
        }
    }

    /**
     * Leaves scale untouched when text is null. With boldOnly, scale drops from 1 in steps of 0.1
     * until the wrapped layout fits or scale reaches about 0.5. Otherwise scale is cut once, based
     * on the single-line width.
     */
    public final void fitText(final boolean boldOnly, final int maxWidth, final int maxHeight) {
        if (this.text != null) {
            this.scale = 1f;
            if (boldOnly) {
                com.solsatra.android.GAND.screen.ScreenManager.setMusicEnabled(this.data[8]);
                final BitmapFont font = com.solsatra.android.GAND.accident.FontManager.getCurrentFont();
                this.scale = 1f;
                // Shrink in steps until all wrapped lines fit into the available height
                while (this.scale > 0.5f) {
                    // Dividing by scale lays the text out into a larger virtual box; at scale 0.8
                    // and maxWidth 200 the layout width is 250.
                    final int width = ((int) (maxWidth / this.scale));
                    final int height = ((int) (maxHeight / this.scale));
                    final short[] layout = font.buildLayout(this.text, width, height, false, 1f);
                    final short lineCount = layout[0];
                    final int lineGap = font.lineGap;
                    int fits = 1;
                    int totalHeight = 0;
                    int line;
                    for (line = 0; line < lineCount; ++line) {
                        totalHeight += layout[(line << 2) + 4] + lineGap;
                        if (totalHeight > height) {
                            fits = 0;
                            break;
                        }
                    }

                    if (fits != 0) {
                        return;
                    }

                    // If no step fits, the loop ends with scale at its last reduced value, near
                    // 0.5.
                    this.scale -= 0.1f;
                }
            } else {
                // The width used next is read from the static BitmapFont.textWidth after this
                // call.
                this.getRenderer().drawChars(this.text, null);
                float lineWidth = BitmapFont.textWidth;
                if ((this instanceof com.solsatra.android.GAND.screen.TextLabel)) {
                    // For a TextLabel, the width is scaled by data[22] as a percentage; a value of
                    // 50 halves it.
                    lineWidth *= (this.data[22] / 100f);
                }

                // Six units of margin are added. A text width of 194 against maxWidth 150 gives
                // scale 150 / 200 = 0.75, while narrower text keeps scale 1.
                if ((lineWidth + 6f) >= maxWidth) {
                    this.scale = (maxWidth / (lineWidth + 6f));
                }
            }
        }
    }

    /**
     * rect is given as left, top, right, bottom. Both factors start at 1 and are only lowered. The
     * element's own bounds come from a getRectOnScreen override writing into the shared
     * GeomUtil.tmpInts scratch array, so nothing may reuse that array between that call and the
     * reads below.
     */
    public final void fitToRect(final int[] rect, final boolean padding, final boolean grow, final boolean print) {
        float scaleX = 1f;
        float scaleY = 1f;
        final float rectX = rect[0];
        final float rectW = rect[2] - rect[0];
        final float rectY = rect[1];
        final float rectH = rect[3] - rect[1];
        this.getRectOnScreen(com.solsatra.android.GAND.core.GeomUtil.tmpInts, 0, 0);
        final float width = com.solsatra.android.GAND.core.GeomUtil.tmpInts[2] - com.solsatra.android.GAND.core.GeomUtil.tmpInts[0];
        if (width > rectW) {
            scaleX = (rectW / width);
        }

        final float height = com.solsatra.android.GAND.core.GeomUtil.tmpInts[3] - com.solsatra.android.GAND.core.GeomUtil.tmpInts[1];
        if (height > rectH) {
            scaleY = (rectH / height);
        }

        // Use the smaller factor so the element keeps its proportions
        if (!(scaleX < scaleY)) {
            scaleX = scaleY;
        }

        // The distance of x from the element's left edge is scaled, then the scaled width is
        // centered in rect. For a rect 100 wide at 0, an element 200 wide, and x at its left edge,
        // factor 0.5 gives 0 + 50 - 50 = 0.
        final float newX = (int) ((this.getX() - com.solsatra.android.GAND.core.GeomUtil.tmpInts[0]) * scaleX)
            + (rectX + rectW / 2f) - (int) (width * scaleX) / 2f;
        final float newY = (int) ((this.getY() - com.solsatra.android.GAND.core.GeomUtil.tmpInts[1]) * scaleX)
            + (rectY + rectH / 2f) - (int) (height * scaleX) / 2f;
        this.setZoom(scaleX);
        this.setPosition(((int) newX), ((int) newY));
    }

    @Override
    public final Widget setHighlighted(final boolean highlighted) {
        // Builds a fresh element of the same type from defaults when highlighted is true and from
        // the live data otherwise. It then copies over alpha, visibility, selection and zoom; text
        // and scale are not copied.
        final GuiElement copy = create(this.type, highlighted ? this.defaults : this.data);
        copy.setAlpha(this.getAlpha());
        copy.setActive(this.isVisible());
        copy.setSelected(this.isSelected());
        copy.setZoom(this.zoom);
        return copy;
    }

    @Override
    public final void setSelected(final boolean flag) {
        final int index = com.solsatra.android.GAND.screen.ScreenManager.getInstance().findConfigIndex(this.type, 11);
        if (index != -1) {
            this.data[index] = (short)(flag ? 1 : 0);
        } else {
            this.selected = flag;
        }
    }

    /**
     * Only the exact value 1 counts, so a stored 2 is visible to isVisible but not selected to
     * isSelected.
     */
    protected final boolean isFlagSet(final int i) {
        return this.data[i] == 1;
    }

    @Override
    public final void setOffsetX(final int x) {
        this.data[2] = ((short) x);
    }

    @Override
    public final void setOffsetY(final int y) {
        this.data[3] = ((short) y);
    }

    /**
     * The base version does not fill rect. Subclasses used with fitToRect override it to write
     * left, top, right and bottom.
     */
    public void getRectOnScreen(final int[] rect, final int offsetX, final int offsetY) {
        final StringBuilder message =
            new StringBuilder("GUIElement.getRectOnGUI() - WARNING: Not implemented by GUIElement ");
        message.append(this);
        message.append(" !!");
        com.solsatra.android.GAND.core.GeomUtil.clearHook();
    }

    @Override
    public void onFocusLost() {
        // All entries are restored before clearState runs, so an overriding clearState starts from
        // the default values. text is cleared last.
        for (int i = 0; i < this.data.length; ++i) {
            this.data[i] = this.defaults[i];
        }

        this.clearState();
        this.text = null;
    }

    @Override
    public boolean containsRect(final int x, final int y, final int width, final int height) {
        return false;
    }

    @Override
    public void update(final int deltaTime, final int action, final int value) {
    }

    @Override
    public final int getX() {
        return this.data[2];
    }

    @Override
    public final int getY() {
        return this.data[3];
    }

    @Override
    public void clearState() {
        // Only x and y are reset here; the other entries keep their current values.
        this.setOffsetX(this.defaults[2]);
        this.setOffsetY(this.defaults[3]);
    }

    public final boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isVisible() {
        final int index = com.solsatra.android.GAND.screen.ScreenManager.getInstance().findConfigIndex(this.type, 10);
        boolean visible;
        if (index != -1) {
            visible = this.data[index] != 0;
        } else {
            visible = this.enabled;
        }

        return visible;
    }

    public final boolean isSelected() {
        final int index = com.solsatra.android.GAND.screen.ScreenManager.getInstance().findConfigIndex(this.type, 11);
        boolean result;
        if (index != -1) {
            result = this.isFlagSet(index);
        } else {
            result = this.selected;
        }

        return result;
    }

    protected final boolean isTranslucent() {
        return this.getAlpha() < 255;
    }

    /**
     * The base class reports -1 in place of a height.
     */
    public int getHeight() {
        return -1;
    }

    public BitmapFont getRenderer() {
        return com.solsatra.android.GAND.accident.FontManager.getCurrentFont();
    }

    public void onShow() {
    }

    public final float getScale() {
        return this.scale;
    }

    public boolean isHit(final float x, final float y) {
        return false;
    }

    @Override
    public boolean draw(final float xOffset, final float yOffset) {
        com.solsatra.android.GAND.core.GeomUtil.logMessage("Draw method not implemented");
        return false;
    }

    public void setZoom(final float zoom) {
        this.zoom = zoom;
    }
}
