/*
 * Draws a path hint along a list of board tiles, either as a fading pulse of one sprite module per
 * tile or as chained arrow sprites that follow each step between neighbouring tiles. setItems
 * copies the tile list and the mode, and draw renders them each time it is called; a negative
 * direction selects the pulse. The pulse counters, the wait before the last segment and lastItem
 * are shared by draw, nextFrame and setItems, and nextFrame reads the counters that draw rewinds
 * at the start of each animated frame. On captured tiles, drawNodeMarker replaces a plain arrow
 * with one placed on the linked unit's node segments, which hitSegment finds.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;
import java.util.List;

public final class PathHint implements Drawable {
    /**
     * Private copy of the tiles in path order; draw reads index i-1 as the tile before index i, so
     * the order matters.
     */
    private ArrayList<BoardTile> items;
    /**
     * Direction code passed to setItems. A negative value selects the pulse mode in draw.
     * Otherwise it only seeds the turn check, and it carries on past the last tile only when that
     * tile is null or frozen.
     */
    private int direction;
    /**
     * When true, the arrows are tinted with blend mode 5 and cycle through frames. When false,
     * nextFrame returns a fixed frame and the last segment waits before appearing. It is public,
     * and highlight and setItems with direction -1 also force it on.
     */
    public boolean animating;
    /**
     * Current tint. highlight changes it and reset restores it from the default fields.
     */
    private int colorR;
    private int colorB;
    private int colorG;
    /**
     * Tint that reset restores; setColor writes both these and the current tint.
     */
    private int defaultR;
    private int defaultB;
    private int defaultG;
    /**
     * Sprite set fetched from SpriteLoader at the start of every draw.
     */
    private Sprite sprites;
    /**
     * Frame that every animated draw starts its sequence from; it steps between 9 and 11 every 100
     * ms.
     */
    private int pulseBase;
    /**
     * Frame counter that nextFrame returns and advances. Each animated draw rewinds it to
     * pulseBase, so every frame's sequence starts in the same phase.
     */
    private int pulseValue;
    /**
     * Direction in which pulseBase moves; its sign flips when pulseBase is at 9 or 11.
     */
    private int pulseStep;
    /**
     * Direction in which pulseValue moves within one draw, copied from pulseStep at the start of
     * each animated draw.
     */
    private int pulseDelta;
    /**
     * Frame time accumulated from GLLib.getFrameTime since pulseBase last stepped.
     */
    private long pulseTime;
    /**
     * Time the last segment has waited while not animating. The segment shows once this reaches
     * 200, and setItems clears it when the new last tile differs from lastItem.
     */
    private int waitTime;
    /**
     * Reused result of hitSegment and drawNodeMarker: x holds a placement offset, y a slope angle
     * in degrees and z a height.
     */
    private Vec3 scratch;
    /**
     * Last tile whose wait finished; it lets setItems keep the elapsed wait while the path still
     * ends on that tile.
     */
    private BoardTile lastItem;

    /**
     * Starts with an empty list and direction 0, so a draw before setItems takes the arrow branch
     * and draws nothing. The pulse starts at 9 moving down, and the first bounce turns it upward.
     */
    public PathHint() {
        items = new ArrayList<BoardTile>();
        direction = 0;
        animating = false;
        colorR = 7;
        colorB = 227;
        colorG = 252;
        defaultR = 7;
        defaultB = 227;
        defaultG = 252;
        pulseBase = 9;
        pulseValue = 9;
        pulseStep = -1;
        pulseDelta = -1;
        pulseTime = 0L;
        waitTime = 0;
        scratch = new Vec3();
        lastItem = null;
    }

    public final void setItems(List<BoardTile> items, int direction, boolean animating) {
        this.animating = animating;
        // A null or empty list clears the path and keeps the animating flag as passed. Direction
        // -1 makes the next draw take the pulse branch, which then has no tiles to draw.
        if (items == null || items.size() == 0) {
            this.items.clear();
            this.direction = -1;
            return;
        }
        this.direction = direction;
        // A direction of -1 turns animating on whatever the argument was.
        if (this.direction == -1) {
            this.animating = true;
        }
        // A list of equal length is taken as unchanged: the stored tiles stay and the wait timer
        // keeps running, even if the tiles themselves differ.
        if (items.size() == this.items.size()) {
            return;
        }
        // Restarts the last-segment wait unless the path still ends on the tile whose wait already
        // finished. For example, extending a path to a new end tile hides its first half again for
        // 200.
        if (items.get(items.size() - 1) != this.lastItem) {
            this.waitTime = 0;
        }
        this.items.clear();
        // Copies the references into the owned list, so later changes to the caller's list don't
        // alter the stored order.
        for (int size = items.size(), i = 0; i < size; ++i) {
            final BoardTile boardTile = items.get(i);
            this.items.add(boardTile);
        }
    }

    @Override
    public void draw() {
        // Fetched on every call; module 15 and the arrow modules 9 to 14 all come from this set.
        this.sprites = SpriteLoader.getSprite(8);
        // A negative direction draws the same module on every non-frozen tile instead of arrows.
        final boolean noDirection = this.direction < 0;
        if (noDirection) {
            BatchRenderer.setBlendMode(5);
            // The alpha comes from GeomUtil.oscillateInt(1200, 0, 200), so all tiles share one
            // alpha per frame.
            BatchRenderer.setTint(this.colorR, this.colorG, this.colorB, GeomUtil.oscillateInt(1200, 0, 200));
            // Goes from last to first. Before drawing, each tile sets its own depth offset from
            // coords[5] and draws at its coords[2] point, offset 64 on y.
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final BoardTile boardTile = this.items.get(i);
                if (boardTile != null && !boardTile.isFrozen()) {
                    BatchRenderer.setDepthOffset(boardTile.coords[5]);
                    this.sprites.drawModuleAt(15, boardTile.coords[2], boardTile.coords[3] + 64, 1.0f, 2.0f, 0.0f);
                }
            }
            // Blend mode 0 and an all-255 tint are restored so later drawing is not tinted.
            BatchRenderer.setBlendMode(0);
            BatchRenderer.setTint(255, 255, 255, 255);
        }
        else {
            // Rewinds pulseValue and pulseDelta to the base each frame, then steps pulseBase every
            // 100 and bounces at 9 and 11. Starting from base 9 with step -1, the bases run 10,
            // 11, 10, 9, 10 and so on.
            if (this.animating) {
                this.pulseTime += GLLib.getFrameTime();
                this.pulseDelta = this.pulseStep;
                this.pulseValue = this.pulseBase;
                if (this.pulseTime >= 100L) {
                    final int pulseBase = this.pulseBase;
                    if (this.pulseBase <= 9 || this.pulseBase >= 11) {
                        this.pulseStep = -this.pulseStep;
                    }
                    this.pulseBase += this.pulseStep;
                    this.pulseTime = 0L;
                }
            }
            // Direction of the tile after the current one in path order. It is seeded from
            // this.direction and replaced by each tile's own direction as the loop walks backward.
            int directionCode = this.direction;
            final int size = this.items.size();
            if (this.animating) {
                BatchRenderer.setBlendMode(5);
                BatchRenderer.setTint(this.colorR, this.colorG, this.colorB, 255);
            }
            int tileDirection;
            // Walks from the last tile down to index 1; index 0 only serves as the previous tile
            // of index 1 and gets no arrow of its own. The update clause hands each tile's
            // direction to the next iteration, and a null or frozen tile passes the incoming
            // direction on unchanged.
            for (int i = size - 1; i > 0; --i, directionCode = tileDirection) {
                final BoardTile tile = this.items.get(i);
                tileDirection = directionCode;
                if (tile != null && !tile.isFrozen()) {
                    BatchRenderer.setDepthOffset(tile.coords[5]);
                    int tileX = tile.coords[2];
                    int tileY = tile.coords[3];
                    // The direction comes from the grid step from the previous tile in coords[0]
                    // and coords[1]: dx<0 with dy<0 gives 2, any other dx<0 gives 1, dy<0
                    // otherwise gives 3, and the rest give 0. For example, previous (4, 5) to tile
                    // (3, 5) gives dx -1, dy 0 and direction 1.
                    final BoardTile previous = this.items.get(i - 1);
                    final int dx = tile.coords[0] - previous.coords[0];
                    final int dy = tile.coords[1] - previous.coords[1];
                    if (dx < 0) {
                        if (dy < 0) {
                            tileDirection = 2;
                        }
                        else {
                            tileDirection = 1;
                        }
                    }
                    else if (dy < 0) {
                        tileDirection = 3;
                    }
                    else {
                        tileDirection = 0;
                    }
                    // The last tile has no successor, so it is compared with itself and never
                    // counts as a turn.
                    if (i == size - 1) {
                        directionCode = tileDirection;
                    }
                    // The last tile is only marked after a short wait unless animating
                    boolean ready = true;
                    // While not animating, the last tile's first half is held back until 200 of
                    // frame time has accumulated. lastItem then records the tile, so setItems
                    // keeps the wait finished while the path still ends there.
                    if (i == size - 1 && !this.animating) {
                        if (this.waitTime >= 200) {
                            this.lastItem = tile;
                            ready = true;
                        }
                        else {
                            ready = false;
                            this.waitTime += GLLib.getFrameTime();
                        }
                    }
                    // drawFirst also requires the last tile to be startable. It gates only the
                    // first of the two straight arrows and is not used for turns.
                    final boolean drawFirst = !(i == size - 1 && !tile.isStartable()) && ready;
                    // A turn means this tile's direction differs from the next tile's. Corner
                    // sprites then replace the straight pair, and no node marker is drawn.
                    final boolean turning = directionCode != tileDirection;
                    final int angleOf = angleOf(tileDirection);
                    // Each ordered pair of directions has its own fixed offsets, angles and
                    // mirroring (x scale -1). While animating, every nextFrame call advances the
                    // pulse, so the frames vary from one sprite to the next.
                    if (turning) {
                        switch (tileDirection) {
                            case 0: {
                                switch (directionCode) {
                                    case 2: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf(3));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX - 64, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 1: {
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX - 64 - 32, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 3: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX + 64, tileY + 64, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX - 64, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                switch (directionCode) {
                                    case 2: {
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY - 16, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 0: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY + 128, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 3: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX + 64, tileY + 64, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf(0));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (directionCode) {
                                    case 0: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY + 128, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf(1));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX + 64, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 1: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX - 64, tileY + 64, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX + 64, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 3: {
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX + 64 + 16, tileY + 64, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                switch (directionCode) {
                                    case 2: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX - 16, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY + 128, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 0: {
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 128 + 16, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                    case 1: {
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX - 64, tileY + 64, 1.0f, 1.0f, angleOf(directionCode));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf(2));
                                        this.sprites.drawModuleAt(this.nextFrame(true), tileX, tileY + 64, -1.0f, 1.0f, angleOf);
                                        this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY + 128, 1.0f, 1.0f, angleOf);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    else {
                        // Straight tiles get two arrows, and this shift places the first one:
                        // direction 0 at (x, y+128), 1 at (x-64, y+64), 2 at the tile point and 3
                        // at (x+64, y+64).
                        switch (tileDirection) {
                            case 0: {
                                tileY += 128;
                                break;
                            }
                            case 1: {
                                tileX -= 64;
                                tileY += 64;
                                break;
                            }
                            case 3: {
                                tileX += 64;
                                tileY += 64;
                                break;
                            }
                        }
                        // A captured tile gets its arrow from drawNodeMarker instead; the plain
                        // sprite is drawn only when that returns false.
                        if (drawFirst && !this.drawNodeMarker(tile, directionCode, tileX, tileY)) {
                            this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf);
                        }
                        // Moves from the first arrow to the second: direction 0 ends at (x-64,
                        // y+64), 1 at (x, y), 2 at (x+64, y+64) and 3 at (x, y+128).
                        switch (tileDirection) {
                            case 0: {
                                tileY -= 64;
                                tileX -= 64;
                                break;
                            }
                            case 1: {
                                tileY -= 64;
                                tileX += 64;
                                break;
                            }
                            case 2: {
                                tileY += 64;
                                tileX += 64;
                                break;
                            }
                            case 3: {
                                tileY += 64;
                                tileX -= 64;
                                break;
                            }
                        }
                        // The second arrow is drawn even when drawFirst is false, so a waiting
                        // last tile still shows half of its segment.
                        if (!this.drawNodeMarker(tile, directionCode, tileX, tileY)) {
                            this.sprites.drawModuleAt(this.nextFrame(false), tileX, tileY, 1.0f, 1.0f, angleOf);
                        }
                    }
                }
            }
            // Restores the state only when this frame set it, matching the condition above the
            // loop.
            if (this.animating) {
                BatchRenderer.setBlendMode(0);
                BatchRenderer.setTint(255, 255, 255, 255);
            }
        }
        // Reset in both branches so that later drawing is not offset by the last tile's depth.
        BatchRenderer.setDepthOffset(0.0f);
    }

    /**
     * Sets both the current tint and the one reset restores, so a later highlight can be undone.
     */
    public final void setColor(final int r, final int g, final int b) {
        this.colorR = r;
        this.defaultR = r;
        this.colorG = g;
        this.defaultG = g;
        this.colorB = b;
        this.defaultB = b;
    }

    /**
     * Clears the path, selects the pulse mode with direction -1 and drops the highlight tint;
     * animating and the timers are left as they are.
     */
    public final void reset() {
        this.items.clear();
        this.direction = -1;
        this.colorR = this.defaultR;
        this.colorG = this.defaultG;
        this.colorB = this.defaultB;
    }

    /**
     * Switches to a fixed highlight tint and turns animation on. Only reset or setColor bring back
     * another tint, and animating stays on until setItems passes false.
     */
    public final void highlight() {
        this.colorR = 62;
        this.colorG = 228;
        this.colorB = 3;
        this.animating = true;
    }

    /**
     * Returns a module index: the current pulse value 9 to 11, or with alternate the mapped value
     * (9 to 12, 10 to 13, 11 to 14). While animating, it then advances the value, bouncing inside
     * 9 to 11; from value 9 with delta -1, successive calls return 9, 10, 11, 10, 9. Without
     * animation the value is pinned to 11, giving 11 or 14 every time.
     */
    private int nextFrame(final boolean alternate) {
        if (!this.animating) {
            this.pulseValue = 11;
            this.pulseDelta = -1;
        }
        int pulseValue = this.pulseValue;
        if (alternate) {
            switch (this.pulseValue) {
                case 9: {
                    pulseValue = 12;
                    break;
                }
                case 10: {
                    pulseValue = 13;
                    break;
                }
                case 11: {
                    pulseValue = 14;
                    break;
                }
            }
        }
        if (this.animating) {
            if (this.pulseValue > 9 && this.pulseValue < 11) {
                this.pulseValue += this.pulseDelta;
            }
            else {
                this.pulseDelta = -this.pulseDelta;
                this.pulseValue += this.pulseDelta;
            }
        }
        return pulseValue;
    }

    /**
     * Maps direction codes 0 to 3 to sprite rotations of 135, -135, -45 and 45 degrees; any other
     * code, such as -1, gives 0.
     */
    private static int angleOf(final int direction) {
        int angle = 0;
        switch (direction) {
            case 0: {
                angle = 135;
                break;
            }
            case 1: {
                angle = -135;
                break;
            }
            case 2: {
                angle = -45;
                break;
            }
            case 3: {
                angle = 45;
                break;
            }
        }
        return angle;
    }

    /**
     * Only captured tiles get a marker. It returns false for the rest, so the caller draws the
     * plain arrow, and returns true once it has drawn one itself.
     */
    private boolean drawNodeMarker(final BoardTile boardTile, final int direction, final int x, final int y) {
        if (!boardTile.isCaptured()) {
            return false;
        }
        final Vec3 scratch = this.scratch;
        if (boardTile.isCaptured()) {
            final Unit link = boardTile.link;
            boolean hit;
            // Direction 2 probes node pairs 9-8 then 7-6, and other directions probe 13-12 then
            // 11-10. scratch.x is set after each probe, so it holds -13 or -12 when the first pair
            // hits and 15 otherwise.
            if (direction == 2) {
                hit = hitSegment(link, x, y, 9, 8, scratch);
                scratch.x = -13.0f;
                if (!hit) {
                    hit = hitSegment(link, x, y, 7, 6, scratch);
                    scratch.x = 15.0f;
                }
            }
            else {
                hit = hitSegment(link, x, y, 13, 12, scratch);
                scratch.x = -12.0f;
                if (!hit) {
                    hit = hitSegment(link, x, y, 11, 10, scratch);
                    scratch.x = 15.0f;
                }
            }
            // When no segment covers the point, it falls back to node 8's height and a zero angle,
            // which selects the flat drawing below.
            if (!hit) {
                scratch.z = link.getNodePosition(8)[2];
                scratch.y = 0.0f;
            }
        }
        // A hit on a level segment also has angle 0 and takes this flat path, using its
        // interpolated height.
        final boolean flat = this.scratch.y == 0.0f;
        final int nextFrame = this.nextFrame(false);
        if (flat) {
            // Drawn at a depth one above the found height; afterwards the depth returns to the
            // tile's coords[5] for the draws that follow.
            BatchRenderer.setDepthOffset(this.scratch.z + 1.0f);
            this.sprites.drawModuleAt(nextFrame, x, y, 1.0f, 1.0f, angleOf(direction));
            BatchRenderer.setDepthOffset(boardTile.coords[5]);
        }
        else {
            // The sloped case draws through a pushed translate and a Y rotation by the slope
            // angle. The frame is drawn at the origin, and both transforms are popped afterwards.
            BatchRenderer.setDepthOffset(0.0f);
            BatchRenderer.addTranslate(x + this.scratch.x, y + this.scratch.x, this.scratch.z + 1.0f);
            BatchRenderer.addRotateY(this.scratch.y);
            this.sprites.drawFrameScaled(nextFrame, 0.0f, 0.0f, 1.0f, 1.0f, angleOf(direction));
            BatchRenderer.popTransforms(2);
        }
        return true;
    }

    // Tests whether (x, y) lies within the bounds of the segment between two unit nodes;
    // on a hit, stores the segment's slope angle in y and the interpolated height in z.
    private static boolean hitSegment(final Unit unit, final int x, final int y, final int startNode, final int endNode, final Vec3 result) {
        // Node positions are read as float[3]. The point counts as inside when it lies in the
        // axis-aligned box of the two endpoints, edges included. Example: start (0, 0, 10), end
        // (10, 0, 20), point (4, 0) gives an angle of asin(10 / 14.14) = 45 degrees, a span of 10,
        // a ratio of (10 - 4) / 10 = 0.6 and z = 20 - 0.6 * 10 = 14.
        final float[] start = unit.getNodePosition(startNode);
        final float startX = start[0];
        final float startY = start[1];
        final float startZ = start[2];
        final float[] end = unit.getNodePosition(endNode);
        final float endX = end[0];
        final float endY = end[1];
        final float endZ = end[2];
        if (!(x > ((endX > startX) ? endX : startX)) && !(y > ((endY > startY) ? endY : startY))
                && !(x < ((endX < startX) ? endX : startX)) && !(y < ((endY < startY) ? endY : startY))) {
            result.z = 0.0f;
            result.y = (float)(Math.asin((endZ - startZ) / GeomUtil.distance3D(endX, endY, endZ, startX, startY, startZ)) / 3.141592653589793 * 180.0);
            // The span is measured along x and falls back to y for a segment parallel to the y
            // axis. A segment with both spans zero counts as a hit with height 0.
            float span = endX - startX;
            if (span == 0.0f) {
                span = endY - startY;
            }
            boolean hit;
            if (span == 0.0f) {
                hit = true;
            }
            else {
                final float fromEnd = endX - x;
                final float ratio = (fromEnd == 0.0f ? endY - y : fromEnd) / span;
                // A ratio of 1 is the start node and 0 the end node; anything above 1 is a miss.
                if (ratio > 1.0f) {
                    hit = false;
                }
                else {
                    result.z = endZ - ratio * (endZ - startZ);
                    hit = true;
                }
            }
            return hit;
        }
        return false;
    }
}
