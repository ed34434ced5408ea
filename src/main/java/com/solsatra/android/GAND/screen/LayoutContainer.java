/*
 * Places GroupNode children as they are added, then passes hit tests, updates, show events and
 * drawing on to them with the container's position added. addChild sets each child's offsets from
 * layoutMode, read from data[8], and alignMode. It keeps running extents in mainSize, crossSize
 * and rowWidth, so children must be added in display order.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GameConfig;

import java.util.ArrayList;

public final class LayoutContainer extends GuiElement {
    /**
     * List order is both the drawing order and the hit-test order.
     */
    public ArrayList<GroupNode> children = new ArrayList<>(4);
    private int rowWidth = 0;
    /**
     * Never changed here, so in mode 1 every child completes a row and children stack vertically.
     */
    private int columnsPerRow = 1;
    public int alignMode = 0;
    private int layoutMode = 0;
    private int mainSize = 0;
    private int crossSize = 0;


    public LayoutContainer(int id, short[] data) {
        super(id, data);
        this.layoutMode = this.data[8];
        super.setActive(true);
    }

    // Layout modes: 0 lays children out in a row, 1 wraps them into rows, 2 uses the given offsets.
    public final void addChild(GroupNode child, int x, int y) {
        int mc;
        if (this.layoutMode == 0) {
            switch (this.alignMode) {
                // Centred row: each add re-spaces every child. A width of 300 with children 100
                // and 60 wide gives 160 in total, an offset of 70, and child x offsets of 70 and
                // 170.
                case 2: {
                    mc = this.mainSize;

                    this.mainSize = mc + child.getWidth();
                    this.children.add(child);
                    int dis = (this.data[6] - this.mainSize) / 2;
                    int val = 0;
                    for (GroupNode c : this.children) {
                        c.setOffsetX(dis + val);
                        val += c.getWidth();
                    }
                    break;
                }
                // Left-packed row: each child starts where the previous one ended.
                case 3:
                    child.setOffsetX(this.mainSize);
                    this.mainSize += child.getWidth();
                    this.children.add(child);
                    break;
            }
            // The cross size becomes the tallest child seen so far.
            this.crossSize = Math.max(this.crossSize, child.getHeight());
        } else if (this.layoutMode == 1) {
            child.setOffsetX(this.rowWidth);

            switch (this.alignMode) {
                case 0: {
                    mc = this.crossSize;

                    child.setOffsetY(mc);
                    break;
                }

                // Bottom alignment: rows are placed up from the bottom edge at data[7].
                case 1: {
                    mc = this.data[7] - this.crossSize;

                    child.setOffsetY(mc - child.getHeight());
                    break;
                }
            }
            this.children.add(child);
            this.rowWidth += child.getWidth();
            mc = this.mainSize;

            this.mainSize = Math.max(mc, this.rowWidth);
            mc = this.children.size();

            // When a row fills up, the next row starts below it. The gap is the child's height
            // plus GameConfig.msaaSamples, and rowWidth returns to 0.
            if (mc % this.columnsPerRow == 0) {
                mc = this.crossSize;

                this.crossSize = mc + child.getHeight() + GameConfig.msaaSamples;
                this.rowWidth = 0;
            }
        } else if (this.layoutMode == 2) {
            child.setOffsetX(x);
            child.setOffsetY(y);
            this.children.add(child);
        }
    }

    public final void append2(GroupNode child) {
        this.addChild(child, 0, 0);
    }

    @Override
    public final boolean containsRect(int parentX, int parentY, int x, int y) {
        int ic = this.children.size();
        boolean touchedFlag = false;

        for (int i = 0; i < ic; ++i) {
            GroupNode child = this.children.get(i);

            // Children are tested at the container's position; the first hit ends the search.
            touchedFlag |= child.containsRect(this.getX() + parentX, this.getY() + parentY, x, y);
            if (touchedFlag) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void update(int deltaMs, int cursorX, int cursorY) {
        for (int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).update(deltaMs, this.getX(), this.getY());
        }
    }

    @Override
    public final int getHeight() {
        return this.data[6];
    }

    @Override
    public final void onShow() {
        super.onShow();

        for (int i = 0; i < this.children.size(); ++i) {
            // Showing the container releases each child's frames.
            this.children.get(i).releaseFrames();
        }

    }

    public final void clearChildren() {
        this.children.clear();
        this.crossSize = this.mainSize = 0;
    }

    public final ArrayList<GroupNode> getChildren() {
        return this.children;
    }

    @Override
    public final boolean draw(float w, float h) {
        for (int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).draw(this.getX() + w, this.getY() + h);
        }

        // Returns true, while the leaf elements return false.
        return true;
    }
}
