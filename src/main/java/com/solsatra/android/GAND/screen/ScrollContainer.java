/*
 * Scrolls a single child GroupNode inside a fixed viewport whose width and height are read from
 * data[7] and data[8], with per-axis enable flags in data[11] and data[12]. Scroll offsets and
 * fling velocities live in fields. Each update advances the offsets by the velocity, decays the
 * velocity, clamps the offsets into the bounds set by computeBounds, and then writes
 * getX()+scrollX and getY()+scrollY into the content before updating it. When flag 15 is set,
 * update also fades the items cut by the viewport edges, which requires the content to be a
 * LinearLayout. draw clips to the viewport when data[14] is positive.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

public final class ScrollContainer extends GuiElement
{
    /**
     * Static slot written by setInstance and returned by getInstance; nothing else in this class
     * reads it.
     */
    private static ScrollContainer instance;
    private int pageCount;
    private int baseX;
    private int contentWidth;
    private int baseY;
    private int contentHeight;
    /**
     * When true, update stops applying velocity on both axes, but the offsets are still pushed to
     * the content.
     */
    boolean frozen;
    /**
     * startItem and endItem are the items under the leading and trailing viewport edges in the
     * fade pass; they are null until a pass finds or picks one.
     */
    private GroupNode startItem;
    private GroupNode endItem;
    /**
     * Added to the horizontal offset that draw passes to the content.
     */
    int touchOffset;
    /**
     * Set when the horizontal fade pass moves startItem or endItem, and cleared after the
     * show/hide loop at the end of update.
     */
    private boolean selectionChanged;
    int scrollX = 0;
    int scrollY = 0;
    float velocityX = 0.0f;
    float velocityY = 0.0f;
    int pointerX = 0;
    int pointerY = 0;
    int pressX = 0;
    int pressY = 0;
    /**
     * When false, onFocusLost resets this container but not its content.
     */
    boolean resetChild = true;
    boolean busy = false;
    /**
     * Scroll position at the last fade pass. The value 1 marks it stale: clampX and clampY never
     * leave a positive offset, so the next fade pass is sure to run.
     */
    private int lastScrollX = 1;
    private int lastScrollY = 1;
    GroupNode content;

    public ScrollContainer(final int index, final short[] array) {
        super(index, array);
        this.onFocusLost();
        this.content = null;
    }

    /**
     * Moves a velocity toward zero by 25 units per second of frame time without crossing zero. For
     * example, 10 with a 16 ms frame loses 25*16/1000 = 0.4 and becomes 9.6, while 0.3 with the
     * same frame becomes 0.
     */
    private static float decelerate(float n) {
        float n2 = 25.0f * GLLib.getFrameTime() / 1000.0f;
        if (n > 0.0f) {
            n -= n2;
            if (n < 0.0f) {
                n = 0.0f;
            }
        }
        else if (n < 0.0f) {
            if ((n += n2) > 0.0f) {
                n = 0.0f;
            }
        }
        return n;
    }

    /**
     * Limits a velocity to the range -75 to 75.
     */
    static float clampVelocity(float n) {
        if (n > 75.0f) {
            n = 75.0f;
        }
        else if (n < -75.0f) {
            n = -75.0f;
        }
        return n;
    }

    public static void setInstance(final ScrollContainer instance) {
        ScrollContainer.instance = instance;
    }

    public static ScrollContainer getInstance() {
        return ScrollContainer.instance;
    }

    @Override
    public final void setActive(final boolean b) {
        super.setActive(b);
        if (this.content != null) {
            this.content.setActive(b);
        }
    }

    /**
     * data[9] is the column step and data[10] the row step used by setPageContent and
     * computeBounds.
     */
    public final void setSpacing(final int n, final int n2) {
        this.setValue(9, n);
        this.setValue(10, n2);
    }

    /**
     * Places content point (n, n2) at the viewport centre, then clamps. For example, a 200-wide
     * viewport and n = 300 give scrollX = -300 + 100 = -200 before clamping. Resetting lastScrollX
     * and lastScrollY makes the next fade pass run.
     */
    public final void centerOn(final int n, final int n2) {
        this.lastScrollX = 1;
        this.lastScrollY = 1;
        this.scrollY = -n2 + this.data[8] / 2;
        this.scrollX = -n + this.data[7] / 2;
        this.clampY();
        this.clampX();
        if (this.content != null) {
            this.content.setOffsetX(this.getX() + this.scrollX);
            this.content.setOffsetY(this.getY() + this.scrollY);
        }
    }

    /**
     * Installs the content and fits its children array to childCount * pageCount: extra slots are
     * deactivated, or the array is grown with the existing children copied over. Copies for pages
     * 1 and up would be laid out on a grid, but pageCount is set to 1 here, so that loop does not
     * run.
     */
    public final void setPageContent(final int n, final GroupNode content) {
        this.pageCount = 1;
        this.content = content;
        final GroupNode content2 = this.content;
        final int pageCount = this.pageCount;
        final short n2 = this.data[13];
        final short n3 = this.data[9];
        final short n4 = this.data[10];
        final int childCount = content2.childCount;
        final int n5 = content2.childCount * pageCount;
        if (n5 <= content2.children.length) {
            for (int i = n5; i < content2.children.length; ++i) {
                content2.children[i].setActive(false);
            }
            GeomUtil.clearHook();
        }
        else {
            final Widget[] children = new Widget[n5];
            for (int j = 0; j < content2.children.length; ++j) {
                children[j] = content2.children[j];
            }
            content2.children = children;
        }
        // Copy k goes to row k / data[13] and column k % data[13], offset from the page-0 child by
        // data[9] per column and data[10] per row. For example, with 3 columns k = 4 lands at row
        // 1, column 1; with data[13] of 0 or less, every copy stays on row 0.
        for (int k = 1; k < pageCount; ++k) {
            for (int l = 0; l < childCount; ++l) {
                final int n7 = k * childCount + l;
                // A null slot takes the widget returned by setHighlighted(true) on the page-0
                // child; an existing slot is reset with onFocusLost instead.
                if (content2.children[n7] == null) {
                    content2.children[n7] = content2.children[l].setHighlighted(true);
                }
                else {
                    content2.children[n7].onFocusLost();
                }
                final int x = content2.children[l].getX();
                final int y = content2.children[l].getY();
                int n8;
                int n9;
                if (n2 > 0) {
                    n8 = GeomUtil.divideInt(k, n2);
                    n9 = GeomUtil.modInt(k, n2);
                }
                else {
                    n8 = 0;
                    n9 = k;
                }
                final int n10 = n9 * n3 + x;
                final int n11 = n8 * n4 + y;
                content2.children[n7].setOffsetX(n10);
                content2.children[n7].setOffsetY(n11);
            }
        }
        // Bounds are recomputed, then clearState zeroes scroll and velocity, and the edge items
        // are dropped so the next fade pass picks them again.
        this.computeBounds();
        this.clearState();
        this.startItem = null;
        this.endItem = null;
    }

    /**
     * busy stays true until stopScroll or onFocusLost clears it.
     */
    public final void updatePause(final boolean pause) {
        if (this.content != null) {
            this.busy = true;
            this.content.updatePause(pause);
        }
    }

    /**
     * Only the horizontal offset is pushed to the content here; the vertical offset is left for
     * the next update.
     */
    public final void scrollToX(final int scrollX) {
        this.lastScrollX = 1;
        this.scrollX = scrollX;
        this.clampX();
        if (this.content != null) {
            this.content.setOffsetX(this.getX() + this.scrollX);
        }
    }

    @Override
    public final void setAlpha(final int n) {
        super.setAlpha(n);
        if (this.content != null) {
            this.content.setAlpha(n);
        }
    }

    public final void setItemWidth(final int n) {
        this.setValue(7, n);
    }

    @Override
    public final void onFocusLost() {
        this.busy = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.frozen = false;
        this.lastScrollX = 1;
        this.lastScrollY = 1;
        this.computeBounds();
        this.startItem = null;
        this.endItem = null;
        if (this.content != null && this.resetChild) {
            this.content.onFocusLost();
        }
        super.onFocusLost();
    }

    @Override
    public final boolean containsRect(final int n, final int n2, final int n3, final int n4) {
        // Tests point (n3, n4) against the viewport rectangle at this element's position shifted
        // by (n, n2).
        return GeomUtil.isInRect(n3, n4, this.getX() + n, this.getY() + n2, this.getX() + n + this.data[7], this.getY() + n2 + this.data[8]);
    }

    @Override
    public final void update(final int n, final int n2, final int n3) {
        if (this.content == null) {
            return;
        }
        // The horizontal fling runs unless the container is vertical-only, and only when the
        // content is wider than the viewport; the vertical block mirrors this.
        if (!this.isVerticalScroll() && this.contentWidth > this.data[7] && !this.frozen) {
            this.scrollX = (int)(this.scrollX + this.velocityX);
            this.clampX();
            this.velocityX = decelerate(this.velocityX);
        }
        if (!this.isHorizontalScroll() && this.contentHeight > this.data[8] && !this.frozen) {
            this.scrollY = (int)(this.scrollY + this.velocityY);
            this.clampY();
            this.velocityY = decelerate(this.velocityY);
        }
        // When the content fits the viewport, both checks are true and the start branch wins. Both
        // branches go through centerOn, which resets lastScrollX and lastScrollY, so while the
        // view rests at either end the fade pass below repeats every frame.
        if (this.isAtStart()) {
            this.centerOn(0, 0);
        }
        else if (this.isAtEnd()) {
            this.scrollToEnd();
        }
        this.content.setOffsetX(this.getX() + this.scrollX);
        this.content.setOffsetY(this.getY() + this.scrollY);
        this.content.update(n, n2, n3);
        if (!this.isFlagSet(15)) {
            return;
        }
        // Fade the items that are partly outside the visible area at both edges
        boolean residual = false;
        boolean scrolled;
        if (this.isHorizontalScroll() && !this.isVerticalScroll()) {
            if (this.lastScrollX != this.scrollX) {
                // Leading probe point in content coordinates, pulled out by the inset data[16].
                // The child under it fades by how far the probe is inside it: for a child at x =
                // 100 with width 50 and a probe at 120, alpha is 255 - 20*255/50 = 153.
                final int n4 = -this.scrollX - this.data[16];
                final LinearLayout linearLayout = (LinearLayout)this.content;
                final GroupNode child;
                if ((child = linearLayout.findChildAt(n4, 0)) != null) {
                    residual |= true;
                    child.setAlpha(255 - (n4 - (int)child.position.x) * 255 / child.getWidth());
                    if (this.startItem != child) {
                        this.selectionChanged = true;
                        this.startItem = child;
                    }
                }
                else {
                    // With no child at the probe, the remembered or first child is made fully
                    // opaque.
                    if (this.startItem == null) {
                        this.startItem = linearLayout.getChild(0);
                    }
                    if (this.startItem != null) {
                        this.startItem.setAlpha(255);
                    }
                }
                // Trailing probe point. The child under it gets alpha in proportion to the part of
                // it before the probe: a probe at 130 on a child at x = 100 with width 50 gives
                // 30*255/50 = 153.
                final int n5 = -this.scrollX + this.data[7] + this.data[16];
                final LinearLayout linearLayout2 = (LinearLayout)this.content;
                final GroupNode child2;
                if ((child2 = linearLayout2.findChildAt(n5, 0)) != null) {
                    residual |= true;
                    child2.setAlpha((n5 - (int)child2.position.x) * 255 / child2.getWidth());
                    if (this.endItem != child2) {
                        this.selectionChanged = true;
                        this.endItem = child2;
                    }
                }
                else {
                    if (this.endItem == null) {
                        this.endItem = linearLayout2.getChild(linearLayout2.items.size() - 1);
                    }
                    if (this.endItem != null) {
                        this.endItem.setAlpha(255);
                    }
                }
                // lastScrollX is only updated when an edge child was found; otherwise the pass
                // runs again next frame.
                if (residual) {
                    this.lastScrollX = this.scrollX;
                }
            }
            scrolled = residual;
        }
        else if (!this.isHorizontalScroll() && this.isVerticalScroll() && this.lastScrollY != this.scrollY) {
            final int n6 = -this.scrollY;
            final GroupNode child3 = ((LinearLayout)this.content).findChildAt(0, n6);
            if (child3 != null) {
                residual |= true;
                child3.setAlpha(255 - (n6 - 30 - (int)child3.position.y) * 255 / child3.getHeight());
            }
            // The item leaving the top edge is restored to full alpha before the new one, possibly
            // null, is remembered.
            if (child3 != this.startItem) {
                if (this.startItem != null) {
                    this.startItem.setAlpha(255);
                }
                this.startItem = child3;
            }
            final int n7 = -this.scrollY + this.data[8];
            final GroupNode child4 = ((LinearLayout)this.content).findChildAt(0, n7);
            if (child4 != null) {
                residual |= true;
                child4.setAlpha((n7 + 50 - (int)child4.position.y) * 255 / child4.getHeight());
                // A new bottom item gets onLeave; the previous one gets full alpha and onEnter2.
                if (child4 != this.endItem) {
                    child4.onLeave();
                }
            }
            if (child4 != this.endItem) {
                if (this.endItem != null) {
                    this.endItem.setAlpha(255);
                    this.endItem.onEnter2();
                }
                this.endItem = child4;
            }
            if (residual) {
                this.lastScrollY = this.scrollY;
            }
            scrolled = residual;
        }
        else {
            scrolled = false;
        }
        if (scrolled && this.selectionChanged) {
            // Items between the start and end item are shown, the others hidden
            final LinearLayout linearLayout3 = (LinearLayout)this.content;
            final int size = linearLayout3.items.size();
            boolean active = false;
            // active flips at each edge item, so only the items strictly between them get 255; the
            // edge items keep the alpha set above.
            for (int i = 0; i < size; ++i) {
                final GroupNode groupNode = linearLayout3.getChild(i);
                if (groupNode != this.startItem && groupNode != this.endItem) {
                    groupNode.setAlpha(active ? 255 : 0);
                }
                else {
                    active = !active;
                }
            }
            this.selectionChanged = false;
        }
    }

    @Override
    public final void clearState() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final int getHeight() {
        return this.data[7];
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (this.content != null) {
            this.content.releaseFrames();
        }
    }

    /**
     * Columns come from data[13] when it is positive, else from pageCount. Rows are pageCount /
     * data[13] by integer division, or 1 when data[13] is 0. For example, data[13] = 2, pageCount
     * 4, data[9] = 120 and data[10] = 80 give a 240 by 160 content area.
     */
    public final void computeBounds() {
        final int pageCount = this.pageCount;
        final int n = (this.data[13] > 0) ? this.data[13] : pageCount;
        final int n2 = (this.data[13] != 0) ? pageCount / this.data[13] : 1;
        this.baseX = 0;
        this.baseY = 0;
        this.contentWidth = Math.abs(n * this.data[9]);
        this.contentHeight = this.data[10] * n2;
    }

    /**
     * Keeps scrollY within [data[8] - contentHeight, 0], or at 0 when the content is shorter than
     * the viewport. For example, content 500 tall in a 200 viewport allows -300 to 0.
     */
    void clampY() {
        if (this.contentHeight < this.data[8]) {
            this.scrollY = 0;
        }
        else if (this.scrollY > 0) {
            this.scrollY = 0;
        }
        else if (this.contentHeight + this.scrollY < this.data[8]) {
            this.scrollY = this.data[8] - this.contentHeight;
        }
    }

    /**
     * Same rule for scrollX, measured against data[7].
     */
    void clampX() {
        if (this.contentWidth < this.data[7]) {
            this.scrollX = 0;
        }
        else if (this.scrollX > 0) {
            this.scrollX = 0;
        }
        else if (this.contentWidth + this.scrollX < this.data[7]) {
            this.scrollX = this.data[7] - this.contentWidth;
        }
    }

    void clearPress() {
        this.pressX = 0;
        this.pressY = 0;
    }

    /**
     * Clears busy and deactivates the content's children; it does nothing when there is no
     * content.
     */
    public final void stopScroll() {
        if (this.content != null) {
            this.busy = false;
            this.content.deactivateChildren();
        }
    }

    /**
     * The horizontal flag is checked first, so with both flags set only scrollX counts; with
     * neither flag set, both offsets must be 0.
     */
    public final boolean isAtStart() {
        boolean b = true;
        if (this.isHorizontalScroll()) {
            if (this.scrollX != 0) {
                b = false;
            }
        }
        else if (this.isVerticalScroll()) {
            if (this.scrollY != 0) {
                b = false;
            }
        }
        else if (this.scrollY != 0 || this.scrollX != 0) {
            b = false;
        }
        return b;
    }

    /**
     * True when the content's far edge is at or inside the viewport's far edge, on the axes chosen
     * in the same order as isAtStart.
     */
    public final boolean isAtEnd() {
        boolean b = true;
        if (this.isHorizontalScroll()) {
            if (this.contentWidth + this.scrollX > this.data[7]) {
                b = false;
            }
        }
        else if (this.isVerticalScroll()) {
            if (this.contentHeight + this.scrollY > this.data[8]) {
                b = false;
            }
        }
        else if (this.contentHeight + this.scrollY > this.data[8] || this.contentWidth + this.scrollX > this.data[7]) {
            b = false;
        }
        return b;
    }

    /**
     * Passes the content size to centerOn. After clamping, an overflowing axis ends at data[7] -
     * contentWidth or data[8] - contentHeight.
     */
    public final void scrollToEnd() {
        this.centerOn(this.contentWidth, this.contentHeight);
    }

    boolean isVerticalScroll() {
        return this.data[11] > 0;
    }

    boolean isHorizontalScroll() {
        return this.data[12] > 0;
    }

    @Override
    public final boolean draw(final float touchOffset, final float n) {
        if (this.content != null) {
            final int clipX = BatchRenderer.getClipX();
            final int clipY = BatchRenderer.getClipY();
            final int clipWidth = BatchRenderer.getClipWidth();
            final int clipHeight = BatchRenderer.getClipHeight();
            final float cameraZoom = BatchRenderer.getCameraZoom();
            final boolean b = this.data[14] > 0;
            if (b) {
                BatchRenderer.setClip((int)((this.getX() + touchOffset) * cameraZoom), (int)((this.getY() + n) * cameraZoom), (int)(this.data[7] * cameraZoom), (int)(cameraZoom * this.data[8]));
            }
            this.content.draw(this.touchOffset + touchOffset, n);
            BatchRenderer.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        return false;
    }

    /**
     * Tests the last pointer position from InputManager against the viewport at this element's
     * position plus (n, n2).
     */
    boolean hitTestScreen(final float n, final float n2) {
        return GeomUtil.isInRect(InputManager.getLastX(), InputManager.getLastY(), (int)(this.getX() + n), (int)(this.getY() + n2), (int)(this.getX() + n + this.data[7]), (int)(this.getY() + n2 + this.data[8]));
    }
}
