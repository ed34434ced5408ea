/*
 * Arranges GroupNode children in groups of columns. With orientation 0, each group stacks down one
 * column and the next group starts to the right. With any other orientation, each group fills a
 * row left to right and the next row starts below. mainOffset and crossOffset track where the next
 * child goes, and the layout's width and height grow as children are added; onFocusLost resets all
 * of them. Touch, update, pause, alpha, active, frame release and draw calls are passed to the
 * children in list order, and touch dispatch stops at the first child that handles it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class LinearLayout extends GroupNode {
    /**
     * Children in layout order. A copy made by setHighlighted holds this same list object, so
     * children added through either one appear in both.
     */
    public ArrayList<GroupNode> items;
    /**
     * For orientation 0, the X where the current column starts. Otherwise, the X for the next
     * child in the current row.
     */
    private int mainOffset;
    /**
     * For orientation 0, the Y for the next child in the current column. Otherwise, the Y where
     * the current row starts.
     */
    private int crossOffset;
    /**
     * When false, touch, update and draw skip the children and isVisible reports false.
     */
    private boolean enabled;
    private int orientation;
    /**
     * Children per group before the layout wraps. It is used as a modulus, so 0 makes addChild
     * throw ArithmeticException.
     */
    private int columns;
    /**
     * Gap added after a child along the layout direction. It starts at 0 and is not changed in
     * this class.
     */
    int spacing;

    public LinearLayout(final int orientation) {
        this(orientation, 1);
    }

    public LinearLayout(final int orientation, final int columns) {
        this.items = new ArrayList<GroupNode>(4);
        this.mainOffset = 0;
        this.crossOffset = 0;
        this.enabled = true;
        this.orientation = 1;
        this.columns = 1;
        this.spacing = 0;
        this.orientation = orientation;
        this.columns = columns;
    }

    /**
     * Copies height, enabled and orientation and shares the items list. columns is reset to 1,
     * spacing to 0 and both offsets to 0.
     */
    private LinearLayout(final LinearLayout linearLayout, final boolean flag) {
        super(linearLayout, flag);
        this.items = new ArrayList<GroupNode>(4);
        this.mainOffset = 0;
        this.crossOffset = 0;
        this.enabled = true;
        this.columns = 1;
        this.spacing = 0;
        this.height = linearLayout.getHeight();
        this.enabled = linearLayout.enabled;
        this.orientation = linearLayout.orientation;
        this.items = linearLayout.items;
    }

    @Override
    public final void setActive(final boolean active) {
        // Also passes the same value to each child.
        this.enabled = active;
        int i = 0;
        while (i < this.items.size()) {
            this.items.get(i).setActive(active);
            ++i;
        }
    }

    /**
     * Returns the child under a point in local coordinates, or null when the list is empty or the
     * point lies outside 0..width by 0..height. It first guesses the index by proportion: with 4
     * children in a width of 200, x = 130 gives 130 * 4 / 200 = 2. It then steps down or up until
     * the child's span from start to start + length + spacing contains the coordinate. If the walk
     * leaves the list, the last child examined is returned.
     */
    public final GroupNode findChildAt(int x, int y) {
        boolean found = false;
        GroupNode child = null;
        if (this.items != null && this.items.size() != 0 && x >= 0 && y >= 0 && x <= this.getWidth() && y <= this.getHeight()) {
            final int size = this.items.size();
            int index;
            if (this.orientation == 0) {
                index = x * size / this.getWidth();
            } else {
                index = y * size / this.getHeight();
                // From here on, x holds the coordinate along the layout axis, which is Y for any
                // orientation other than 0.
                x = y;
            }
            if (index < 0) {
                index = 0;
            }
            // A point exactly at the far edge gives index == size, so the index is clamped to the
            // last child.
            index = (index >= size) ? (size - 1) : index;
            do {
                child = this.getChild(index);
                int start;
                if (this.orientation == 0) {
                    start = child.getX();
                } else {
                    start = child.getY();
                }
                int length;
                if (this.orientation == 0) {
                    length = child.getWidth();
                } else {
                    length = child.getHeight();
                }
                // Step back when the child starts past the point; step forward when the point lies
                // beyond the child and its trailing spacing.
                if (start > x) {
                    --index;
                } else if (start + length + this.spacing < x) {
                    ++index;
                } else {
                    found = true;
                }
            } while (!found && index >= 0 && index < size);
        }
        return child;
    }

    @Override
    public final Widget setHighlighted(final boolean flag) {
        return new LinearLayout(this, flag);
    }

    @Override
    protected final void updatePause(final boolean paused) {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            this.items.get(i).updatePause(paused);
        }
    }

    /**
     * Inserts at index, which must be from 0 to the current size. Each later child is pushed along
     * X (orientation 0) or Y (otherwise) so it follows its predecessor plus spacing. Vertical
     * example with spacing 5 and existing heights 30 and 40: inserting a 20-high child at 1 places
     * it at Y 35 and moves the old second child to 60. The other coordinate comes from the current
     * offsets, and the size bookkeeping afterwards matches addChild.
     */
    public final void insertChild(final int index, final GroupNode child) {
        if (this.orientation == 0) {
            child.setOffsetY(this.crossOffset);
            int offsetX = 0;
            for (int i = 0; i <= index - 1; ++i) {
                offsetX += this.items.get(i).getWidth() + this.spacing;
            }
            child.setOffsetX(offsetX);
            int nextX = offsetX + child.getWidth() + this.spacing;
            for (int j = index; j < this.items.size(); ++j) {
                this.items.get(j).setOffsetX(nextX);
                nextX += this.items.get(j).getWidth() + this.spacing;
            }
            this.items.add(index, child);
            this.crossOffset += child.getHeight();
            this.height = Math.max(this.getHeight(), this.crossOffset);
            // Same wrap and growth rules as addChild.
            final int column = this.items.size() % this.columns;
            if (column == 0) {
                this.mainOffset += child.getWidth() + this.spacing;
                this.crossOffset = 0;
            }
            if (column == this.columns - 1) {
                this.addWidth(child.getWidth() + this.spacing);
            }
        } else {
            child.setOffsetX(this.mainOffset);
            int offsetY = 0;
            for (int k = 0; k <= index - 1; ++k) {
                offsetY += this.items.get(k).getHeight() + this.spacing;
            }
            child.setOffsetY(offsetY);
            int nextY = offsetY + child.getHeight() + this.spacing;
            for (int l = index; l < this.items.size(); ++l) {
                this.items.get(l).setOffsetY(nextY);
                nextY += this.items.get(l).getHeight() + this.spacing;
            }
            this.items.add(index, child);
            this.mainOffset += child.getWidth();
            this.width = Math.max(this.getWidth(), this.mainOffset);
            final int column = this.items.size() % this.columns;
            if (column == 0) {
                this.crossOffset += child.getHeight() + this.spacing;
                this.mainOffset = 0;
            }
            if (column == this.columns - 1) {
                this.addHeight(child.getHeight() + this.spacing);
            }
        }
    }

    @Override
    public final void setAlpha(final int alpha) {
        super.setAlpha(alpha);
        for (int i = 0; i < this.items.size(); ++i) {
            this.items.get(i).setAlpha(alpha);
        }
    }

    /**
     * Places the child at (mainOffset, crossOffset) and advances one offset by the child's size.
     * After each complete group, the other offset moves on by the last child's size plus spacing
     * and the first is reset. Example with orientation 1, two columns, 50x20 children and spacing
     * 4: the children land at (0,0), (50,0) and (0,24), and the height grows by 24 at the first
     * child of each row.
     */
    public final void addChild(final GroupNode child) {
        if (this.orientation == 0) {
            child.setOffsetY(this.crossOffset);
            // While MapScreen2 fills its unlock row, X is shifted left by the full difference
            // between screen width and design width.
            if (MapScreen2.unlocking) {
                child.setOffsetX(this.mainOffset - (GLLib.getScreenWidth() - GameConfig.designWidth));
            } else {
                child.setOffsetX(this.mainOffset);
            }
            this.items.add(child);
            this.crossOffset += child.getHeight();
            this.height = Math.max(this.getHeight(), this.crossOffset);
            final int column = this.items.size() % this.columns;
            if (column == 0) {
                this.mainOffset += child.getWidth() + this.spacing;
                this.crossOffset = 0;
            }
            if (column == this.columns - 1) {
                this.addWidth(child.getWidth() + this.spacing);
            }
        } else {
            child.setOffsetY(this.crossOffset);
            // While OptionsScreen2 runs and ShopScreen2 does not, X is shifted left by half that
            // difference. The shift binds after the subtraction, so a 1280-wide screen on a 1024
            // design shifts by 128.
            if (OptionsScreen2.getInstance().running && !ShopScreen2.getInstance().running) {
                child.setOffsetX(this.mainOffset - (GLLib.getScreenWidth() - GameConfig.designWidth >> 1));
            } else {
                child.setOffsetX(this.mainOffset);
            }
            this.items.add(child);
            this.mainOffset += child.getWidth();
            this.width = Math.max(this.getWidth(), this.mainOffset);
            final int column = this.items.size() % this.columns;
            if (column == 0) {
                this.crossOffset += child.getHeight() + this.spacing;
                this.mainOffset = 0;
            }
            if (column == this.columns - 1) {
                this.addHeight(child.getHeight() + this.spacing);
            }
        }
    }

    @Override
    public final boolean onTouchDown(final float x, final float y) {
        boolean b = false;
        if (this.enabled) {
            for (int i = 0; i < this.items.size(); ++i) {
                // Coordinates are offset by this layout's position before they are passed on.
                if (this.items.get(i).onTouchDown(this.position.x + x, this.position.y + y)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    public final GroupNode getChild(final int index) {
        // Returns null only when the list is empty; otherwise the index must be in range or
        // ArrayList throws.
        return this.items.isEmpty() ? null : this.items.get(index);
    }

    @Override
    public final boolean onTouchMove(final float x, final float y) {
        boolean b = false;
        if (this.enabled) {
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.items.get(i).onTouchMove(this.getX() + x, this.getY() + y)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        boolean b = false;
        if (this.enabled) {
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.items.get(i).onTouchUp(this.position.x + x, this.position.y + y)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    @Override
    public final void onFocusLost() {
        // Only this layout's bookkeeping is reset; the removed children keep the offsets they were
        // given.
        this.items.clear();
        this.height = 0;
        this.width = 0;
        this.mainOffset = 0;
        this.crossOffset = 0;
    }

    /**
     * The child must be in the list, because indexOf returns -1 otherwise and get(-1) throws. Each
     * later child moves back by the removed child's size plus spacing along the layout axis. The
     * offsets and size then shrink, and the removed child's offsets are zeroed.
     */
    public final void removeChild(final GroupNode groupNode) {
        if (this.orientation == 0) {
            int index = this.items.indexOf(groupNode);
            this.items.remove(groupNode);
            for (; index < this.items.size(); ++index) {
                final GroupNode groupNode2 = this.items.get(index);
                groupNode2.setX(groupNode2.position.x - groupNode.getWidth() - this.spacing);
            }
            this.crossOffset -= groupNode.getHeight();
            if (this.crossOffset > 0) {
                this.height = Math.min(this.getHeight(), this.crossOffset);
            }
            this.mainOffset -= groupNode.getWidth();
            this.width = Math.min(this.getWidth(), this.mainOffset);
            if (this.items.size() % this.columns == 0) {
                this.crossOffset = 0;
            }
        } else {
            int index = this.items.indexOf(groupNode);
            this.items.remove(groupNode);
            for (; index < this.items.size(); ++index) {
                final GroupNode groupNode3 = this.items.get(index);
                groupNode3.setY(groupNode3.position.y - groupNode.getHeight() - this.spacing);
            }
            this.crossOffset -= groupNode.getHeight();
            this.mainOffset -= groupNode.getWidth();
            if (this.mainOffset > 0) {
                this.width = Math.min(this.getWidth(), this.mainOffset);
            }
            if (this.items.size() % this.columns == 0) {
                this.addHeight(-groupNode.getHeight() - this.spacing);
                this.mainOffset = 0;
            }
        }
        groupNode.setOffsetX(0);
        groupNode.setOffsetY(0);
    }

    @Override
    public final void update(final int delta, final int x, final int y) {
        if (this.enabled) {
            for (int i = 0; i < this.items.size(); ++i) {
                // Children receive this layout's position added to the given origin.
                this.items.get(i).update(delta, this.getX() + x, this.getY() + y);
            }
        }
    }

    @Override
    public final void releaseFrames() {
        super.releaseFrames();
        // Frames are released for this layout first, then for each child.
        for (int i = 0; i < this.items.size(); ++i) {
            this.items.get(i).releaseFrames();
        }
    }

    @Override
    public final void clearState() {
    }

    @Override
    public final boolean isVisible() {
        return this.enabled;
    }

    @Override
    public final boolean draw(final float x, final float y) {
        if (this.enabled) {
            final float originX = x + this.getX();
            final float originY = y + this.getY();
            for (int i = 0; i < this.items.size(); ++i) {
                final GroupNode groupNode = this.items.get(i);
                final int clipX = BatchRenderer.getClipX();
                final int clipY = BatchRenderer.getClipY();
                // These hold the clip's right and bottom edges rather than its sizes, matching the
                // corner pairs passed to rectsOverlap.
                final int clipWidth = clipX + BatchRenderer.getClipWidth();
                final int clipHeight = clipY + BatchRenderer.getClipHeight();
                final int left = (int)(groupNode.getX() + originX);
                final int top = (int)(groupNode.getY() + originY);
                // Only children inside the clip area are drawn, unless a full refresh is requested
                if (MathUtil.rectsOverlap(left, top, groupNode.width + left, groupNode.height + top, clipX, clipY, clipWidth, clipHeight) || MapScreen2.refreshing) {
                    groupNode.draw(originX, originY);
                }
            }
        }
        // Always returns false, whether or not anything was drawn.
        return false;
    }
}
