/*
 * Gathers static helpers for angles, clamping, random values, segment and box tests, app
 * properties and platform requests, and runs a pooled tween scheduler. Each startTween factory
 * passes a type code to addTweenFull. addTweenFull reuses a Tween from effectPool when one is
 * there, configures it, and when start is set adds it to activeEffects and plays it. updateEffects
 * advances running tweens and returns stopped ones to the pool. removeEffectsFor only clears
 * running, so tweens stopped that way are collected on the next update. Several helpers read
 * GLLib.gameTime or rewrite the shared static bounds arrays on each call.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.shader.Accumulator4;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class GeomUtil
{
    /**
     * Tweens that updateEffects advances; addTweenFull with start set and addEffect append here.
     */
    private static ArrayList<Tween> activeEffects;
    /**
     * Stopped tweens returned by updateEffects, reused last-in first-out by addTweenFull; 100 is
     * only the starting capacity, not a limit.
     */
    private static ArrayList<Tween> effectPool;
    /**
     * One shared unmodifiable empty list handed out by getEmptyTargets; adding to it throws
     * UnsupportedOperationException.
     */
    private static List<DropTable> emptyTargets;
    /**
     * Seeded with 0, so randomInt yields the same sequence on every run.
     */
    private static Random random;
    public static int[] tmpInts;
    public static float[] tmpFloats;
    /** The last screen position a caller projected (x, y, depth). */
    public static float[] projected;
    public static Accumulator4 shapeBuffer;
    /**
     * Scratch box for one bone in checkCollisionIndexed, overwritten for each bone.
     */
    private static float[] tmpBounds;
    /**
     * Laid out as minX, minY, minZ, maxX, maxY, maxZ; checkCollisionIndexed rebuilds and
     * transforms it in place on every call.
     */
    private static float[] bounds;
    
    static {
        GeomUtil.activeEffects = new ArrayList<Tween>();
        GeomUtil.effectPool = new ArrayList<Tween>(100);
        GeomUtil.emptyTargets = Collections.unmodifiableList(new ArrayList<DropTable>());
        GeomUtil.random = new Random(0L);
        GeomUtil.tmpInts = new int[4];
        GeomUtil.tmpFloats = new float[4];
        GeomUtil.shapeBuffer = new Accumulator4();
        GeomUtil.tmpBounds = new float[6];
        GeomUtil.bounds = new float[6];
    }
    
    /**
     * atan(y / x) covers the right half-plane, and adding MathUtil.piApprox moves left-half
     * results across: x = -1, y = 0 gives atan of -0 and a result of piApprox. When x = 0, y / x
     * is infinite and atan gives plus or minus a quarter turn.
     */
    public static float angleOf(final float x, final float y) {
        final double atan = Math.atan(y / x);
        float offset;
        if (x >= 0.0f) {
            offset = 0.0f;
        }
        else {
            offset = MathUtil.piApprox;
        }
        return (float)(offset + atan);
    }
    
    public static void clearHook() {
    }
    
    /**
     * The literal is compared against the property, so a missing property gives false instead of
     * throwing.
     */
    public static boolean isGooglePlayShop() {
        boolean result = false;
        if ("googleplay".equals(GLLib.application.getAppProperty("GAME-SHOP"))) {
            result = true;
        }
        return result;
    }
    
    /**
     * Starts from MIDlet-Name, or from the built-in default when that property is absent, and then
     * lets a matching MIDlet-Name-Localize entry replace it.
     */
    public static String getAppName() {
        final String defaultName = "Little Big City 2";
        String name = GLLib.application.getAppProperty("MIDlet-Name");
        if (name == null) {
            name = defaultName;
        }
        // entries look like "lang=name", separated by commas
        final String localized = GLLib.application.getAppProperty("MIDlet-Name-Localize");
        findLocalized: {
            if (localized != null) {
                final String[] entries = localized.split(",");
                if (entries != null && entries.length != 0) {
                    final String[] array = entries;
                    for (int length = array.length, i = 0; i < length; ++i) {
                        final String entry = array[i];
                        // The tag is matched case-insensitively, so with tag FR the entry fr=Ville
                        // yields Ville. Entries that do not split into exactly two parts, such as
                        // a=b=c or fr=, give no value and are skipped.
                        final String languageTag = GLLib.getLanguageTag(TextManager.language);
                        String value = null;
                        if (entry != null) {
                            final String[] pair = entry.split("=");
                            value = null;
                            if (pair != null) {
                                value = null;
                                if (pair.length == 2) {
                                    if (pair[0].toLowerCase().equals(languageTag.toLowerCase())) {
                                        value = pair[1];
                                    }
                                    else {
                                        value = null;
                                    }
                                }
                            }
                        }
                        if (value != null) {
                            name = value;
                            // The first matching entry wins, and later entries for the same
                            // language are ignored.
                            break findLocalized;
                        }
                    }
                    // When nothing matches, name keeps the MIDlet-Name value or the default.
                    break findLocalized;
                }
            }
        }
        return name;
    }
    
    public static List<DropTable> getEmptyTargets() {
        return GeomUtil.emptyTargets;
    }
    
    /**
     * A javax.microedition.io.ConnectionNotFoundException thrown by the request is reported as not connected.
     */
    public static boolean isWifiConnected() {
        boolean connected = false;
        try {
            connected = GLLib.application.platformRequest("isConnectedWifi");
            return connected;
        }
        catch (javax.microedition.io.ConnectionNotFoundException e) {
            return connected;
        }
    }
    
    /**
     * Failures are printed and swallowed; the void return gives callers no result to check.
     */
    public static void openWifiSettings() {
        try {
            GLLib.application.platformRequest("openWifiSetting");
        }
        catch (javax.microedition.io.ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public static void openSettings() {
        try {
            GLLib.application.platformRequest("openSettings");
        }
        catch (javax.microedition.io.ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Mirrors isWifiConnected: a ConnectionNotFoundException yields false.
     */
    public static boolean isMobileConnected() {
        boolean connected = false;
        try {
            connected = GLLib.application.platformRequest("isConnectedMobile");
            return connected;
        }
        catch (javax.microedition.io.ConnectionNotFoundException e) {
            return connected;
        }
    }
    
    /**
     * Short-circuits, so the mobile request is made only when the Wi-Fi request returns false or
     * fails.
     */
    public static boolean isNetworkConnected() {
        return isWifiConnected() || isMobileConnected();
    }
    
    /**
     * Passes the MIDlet-Version property through unchanged, with no default.
     */
    public static String getAppVersion() {
        return GLLib.application.getAppProperty("MIDlet-Version");
    }
    
    /**
     * Values below min give min and values above max give max: clampInt(5, 0, 3) is 3 and
     * clampInt(-2, 0, 3) is 0. When min is above max, any value at or above min comes out as max.
     */
    public static int clampInt(final int value, final int min, final int max) {
        int result = min;
        if (value >= min) {
            if (value > max) {
                result = max;
            }
            else {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * The cast truncates oscillate's float result toward zero.
     */
    public static int oscillateInt(final int period, final int from, final int to) {
        return (int)oscillate(period, from, to);
    }
    
    /**
     * Uses MathUtil.piApprox rather than Math.PI, so 180 degrees maps exactly to piApprox.
     */
    public static float toRadians(final float degrees) {
        return MathUtil.piApprox * degrees / 180.0f;
    }
    
    /**
     * When angle is more than 181 degrees from target it shifts by a full turn toward it, so 350
     * toward 10 becomes -10 toward 10, a 20-degree sweep. With wrapDown set and angle still below
     * target, the end drops by 360 so the sweep runs downward: 10 toward 30 becomes 10 toward
     * -330. The pair then goes to GLLib.interpolate with duration and elapsed.
     */
    public static float interpolateAngle(float angle, final float target, final int duration, final int elapsed, final boolean wrapDown) {
        // take the short way around the circle
        if (Math.abs(angle - target) > 181.0f) {
            float shift;
            if (angle - target > 0.0f) {
                shift = -360.0f;
            }
            else {
                shift = 360.0f;
            }
            angle += shift;
        }
        float end = target;
        if (wrapDown) {
            end = target;
            if (angle < target) {
                end = target - 360.0f;
            }
        }
        return GLLib.interpolate(angle, end, duration, elapsed);
    }
    
    /**
     * Builds a triangle wave from the time since startTime. With period 1000, phase 0 gives
     * elapsed 500, 250 gives 250, 500 gives 0, 750 gives 250 and 999 gives 499, so elapsed falls
     * to zero at mid-period and climbs back. Java's % keeps the sign, so before startTime the
     * phase is negative and elapsed exceeds period / 2; a period of 0 throws ArithmeticException.
     */
    public static float interpolateWrapped(final int startTime, final int period, final float from, final float to) {
        final int phase = (GLLib.gameTime - startTime) % period;
        int secondHalf;
        if ((GLLib.gameTime - startTime) % period > period / 2) {
            secondHalf = 1;
        }
        else {
            secondHalf = 0;
        }
        int elapsed;
        if (secondHalf != 0) {
            elapsed = phase - period / 2;
        }
        else {
            elapsed = period / 2 - phase;
        }
        return GLLib.interpolate(from, to, period / 2, elapsed);
    }
    
    /**
     * Passes type code 2 for Vec2 endpoints; the Vec3 factories pass 1 and the array and object
     * factories pass 3.
     */
    public static Tween startTweenPoints(final Vec2 from, final Vec2 to, final int easing, final float duration, final float delay, final TweenListener listener) {
        return addTween(from, to, 2, easing, duration, delay, listener, true);
    }
    
    public static Tween startTweenSimple(final Vec3 from, final Vec3 to, final int easing, final float duration, final float delay) {
        return startTweenCallback(from, to, easing, duration, delay, null);
    }
    
    public static Tween startTweenCallback(final Vec3 from, final Vec3 to, final int easing, final float duration, final float delay, final TweenListener listener) {
        return addTween(from, to, 1, easing, duration, delay, listener, true);
    }
    
    /**
     * Sets the loop argument and starts with no delay.
     */
    public static Tween startTweenLooping(final Vec3 from, final Vec3 to, final int easing, final float duration, final boolean flag, final TweenListener listener) {
        return addTweenFull(from, to, 1, easing, false, true, duration, 0.0f, listener, true);
    }
    
    public static Tween startTweenObjects(final Object from, final Object to, final int easing, final int mode, final float duration, final float delay, final TweenListener listener) {
        return addTweenFull(from, to, 3, 0, false, false, duration, delay, listener, true);
    }
    
    private static Tween addTween(final Object from, final Object to, final int type, final int easing, final float duration, final float delay, final TweenListener listener, final boolean start) {
        return addTweenFull(from, to, type, easing, false, false, duration, delay, listener, start);
    }
    
    /**
     * Pops the last pooled tween if the pool has one, otherwise constructs a new one. Either way
     * init then receives the new endpoints, type, timing and listener, so a recycled tween is
     * reconfigured before use.
     */
    private static Tween addTweenFull(final Object from, final Object to, final int type, final int easing, final boolean flag, final boolean loop, final float duration, final float delay, final TweenListener listener, final boolean start) {
        final ArrayList<Tween> effectPool = GeomUtil.effectPool;
        Tween tween;
        if (effectPool.isEmpty()) {
            tween = new Tween(from, to, type, duration);
        }
        else {
            tween = effectPool.remove(effectPool.size() - 1);
        }
        tween.init(from, to, type, easing, false, loop, duration, delay, listener);
        // With start false the tween is returned unscheduled; addEffect can schedule it later.
        if (start) {
            GeomUtil.activeEffects.add(tween);
            tween.play();
        }
        return tween;
    }
    
    public static Tween startTweenArrays(final float[] from, final float[] to, final int easing, final float duration, final float delay, final TweenListener listener) {
        return startTweenArraysFlag(from, to, easing, duration, delay, listener, true);
    }
    
    public static Tween startTweenArraysFlag(final float[] from, final float[] to, final int easing, final float duration, final float delay, final TweenListener listener, final boolean start) {
        return addTween(from, to, 3, easing, duration, delay, listener, start);
    }
    
    /**
     * With x and y at 0 and a margin of 50, the point lands 50 units outside the box from (0, 0)
     * to (width, height).
     */
    public static void randomEdgeSpawn(final int width, final int height, final int unused, final float[] out) {
        randomEdgePosition(0, width, 0, height, 50, out);
    }
    
    /**
     * Picks a side from randomIntInRange(0, 100) divided by 25. Case 0 sets y - margin with a
     * random x across the width; case 1 sets height + margin; case 2 sets width + margin with a
     * random y; case 3 sets x - margin. Any other quotient leaves out unchanged.
     */
    public static void randomEdgePosition(final int x, final int width, final int y, final int height, final int margin, final float[] out) {
        switch (MathUtil.randomIntInRange(0, 100) / 25) {
            case 0: {
                out[0] = MathUtil.randomIntInRange(0, width) + x;
                out[1] = y - margin;
                break;
            }
            case 1: {
                out[0] = MathUtil.randomIntInRange(0, width) + x;
                out[1] = height + margin;
                break;
            }
            case 2: {
                out[0] = width + margin;
                out[1] = MathUtil.randomIntInRange(0, height) + y;
                break;
            }
            case 3: {
                out[0] = x - margin;
                out[1] = MathUtil.randomIntInRange(0, height) + y;
                break;
            }
        }
    }
    
    /**
     * out[1] depends only on direction: +1 for 0 and 1, -1 for 2 and 3, +2 for 7, -2 for 6,
     * otherwise 0. out[0] also depends on row parity for directions 0 to 3: direction 0 on row 3
     * gives (1, 1), and direction 1 on row 2 gives (-1, 1). Direction 5 gives +1 and 4 gives -1. A
     * negative odd row has row % 2 of -1, so it takes the odd-row value.
     */
    public static void setDirectionFromIndex(final int row, final int direction, final int[] out) {
        switch (direction) {
            default: {
                out[1] = 0;
                break;
            }
            case 0:
            case 1: {
                out[1] = 1;
                break;
            }
            case 2:
            case 3: {
                out[1] = -1;
                break;
            }
            case 7: {
                out[1] = 2;
                break;
            }
            case 6: {
                out[1] = -2;
                break;
            }
        }
        switch (direction) {
            default: {
                out[0] = 0;
                break;
            }
            case 0:
            case 3: {
                int dx;
                if (row % 2 == 0) {
                    dx = 0;
                }
                else {
                    dx = 1;
                }
                out[0] = dx;
                break;
            }
            case 1:
            case 2: {
                int dx;
                if (row % 2 == 0) {
                    dx = -1;
                }
                else {
                    dx = 0;
                }
                out[0] = dx;
                break;
            }
            case 5: {
                out[0] = 1;
                break;
            }
            case 4: {
                out[0] = -1;
                break;
            }
        }
    }
    
    /**
     * Like setDirectionFromIndex but without row parity. out[1] is -2 for directions 2, 3 and 6,
     * +2 for 0, 1 and 7, otherwise 0. out[0] is +1 for 0, 3 and 5, -1 for 1, 2 and 4, otherwise 0.
     * Direction 0 thus gives (1, 2) and 4 gives (-1, 0).
     */
    public static void setSideDirection(final int direction, final int[] out) {
        if (direction != 2 && direction != 3 && direction != 6) {
            if (direction == 1 || direction == 0 || direction == 7) {
                out[1] = 2;
            }
            else {
                out[1] = 0;
            }
        }
        else {
            out[1] = -2;
        }
        switch (direction) {
            default: {
                out[0] = 0;
                break;
            }
            case 0:
            case 3:
            case 5: {
                out[0] = 1;
                break;
            }
            case 1:
            case 2:
            case 4: {
                out[0] = -1;
                break;
            }
        }
    }
    
    // fits the text into the label's width, cutting it and appending "..."
    public static void fitLabelText(String text, final TextLabel label) {
        // Measures only when data[8] (the font id) is -1; otherwise the width counts as 0 and the text is
        // set whole. Each pass cuts 5 chars and adds "...", a net loss of 2: "Hello world" becomes
        // "Hello ...". While too wide, text needs at least 5 chars or substring throws.
        for (; (label.data[8] == -1 ? ScreenManager.getInstance().getTextWidth(text.toCharArray(), 0, text.length()) : 0) > label.getHeight(); text = text.substring(0, text.length() - 5) + "...") {
        }
        label.setText(text);
    }
    
    // builds a polyline offset by the given distance along the averaged normals
    public static void offsetPolygon(final ArrayList<Vector3> points, final ArrayList<Vector3> result, final float distance, final boolean closed) {
        // Offset points are appended to result without clearing it, and an empty input adds
        // nothing.
        final int size = points.size();
        Vector3 nextNormal = new Vector3();
        Vector3 prevNormal = new Vector3();
        for (int i = 0; i < size; ++i) {
            final Vector3 current = points.get(i);
            Vector3 previous = points.get((i - 1 + size) % size);
            Vector3 next = points.get((i + 1) % size);
            // The first point uses itself as previous, which gives a zero previous normal, so its
            // offset follows the next segment alone.
            if (i == 0) {
                previous = points.get(i);
            }
            else if (i == size - 1) {
                next = points.get(i);
            }
            new Vector3();
            new Vector3();
            if (i != size - 1) {
                // Each normal is its segment rotated a quarter turn: for current (0,0) and next
                // (10,0) it is (0,10).
                nextNormal = new Vector3(current.values[1] - next.values[1], next.values[0] - current.values[0], 0.0f);
                prevNormal = new Vector3(current.values[1] - previous.values[1], previous.values[0] - current.values[0], 0.0f);
            }
            // A negative dot product means the two normals face opposite sides, as on a straight
            // run where they are (0,10) and (0,-10). Flipping prevNormal makes them add to (0,20)
            // instead of cancelling.
            if (nextNormal.values[0] * prevNormal.values[0] + nextNormal.values[1] * prevNormal.values[1] < 0.0f) {
                prevNormal.values[0] = -prevNormal.values[0];
                prevNormal.values[1] = -prevNormal.values[1];
            }
            final Vector3 direction = new Vector3(nextNormal.values[0] + prevNormal.values[0], nextNormal.values[1] + prevNormal.values[1], nextNormal.values[2] + prevNormal.values[2]);
            // The summed direction is scaled to unit length before it is multiplied by distance,
            // and the output z is always 0.
            direction.normalize();
            result.add(new Vector3(current.values[0] + direction.values[0] * distance, current.values[1] + direction.values[1] * distance, 0.0f));
        }
    }
    
    /**
     * The sprite fills rect for the given frame and transform. Adding rect[0] and rect[1] into
     * rect[2] and rect[3] then turns {10, 20, 30, 40} into {10, 20, 40, 60}.
     */
    public static void moveSprite(final int[] rect, final Sprite sprite, final int frame, final float x, final float y, final float scaleX, final float scaleY, final float angle, final boolean flag) {
        sprite.computeBounds(rect, frame, x, y, scaleX, scaleY, angle, false);
        rect[2] += rect[0];
        rect[3] += rect[1];
    }
    
    /**
     * Starts a 150-duration tween with easing 0 from a fresh Vec2 at the sprite's position to one
     * 20 units to its right; the tween is not returned to the caller.
     */
    public static void spawnAtPoint(final TextItemSprite sprite, final TextItemSprite other) {
        final float x = sprite.getX();
        final float y = sprite.getY();
        startTweenPoints(new Vec2(x, y), new Vec2(x + 20.0f, y), 0, 150.0f, 0.0f, null);
    }
    
    /**
     * Mirrors vector in place using v - 2(v·n)n, where n is the unit normal of the line through
     * the two points. For the line from (0,0) to (1,0), n is (0,1) and (3,-4) becomes (3,4).
     */
    public static void reflectVector(final Vec2 vector, final float x1, final float y1, final float x2, final float y2) {
        final Vec2 normal = new Vec2(y1 - y2, x2 - x1);
        normal.normalize();
        final float dot = vector.x * normal.x + vector.y * normal.y;
        vector.x -= normal.x * 2.0f * dot;
        vector.y -= normal.y * 2.0f * dot;
    }
    
    public static void setPointOnCircle(final float angle, final float radius, final float centerX, final float centerY, final Vec2 point) {
        point.x = MathUtil.cos(angle) * radius + centerX;
        point.y = MathUtil.sin(angle) * radius + centerY;
    }
    
    /**
     * Each segment's endpoints must lie on opposite sides of the other segment's line, tested by
     * two cross products whose product must not be positive. A zero product, from a touching
     * endpoint or from collinear segments, counts as an intersection.
     */
    public static boolean segmentsIntersect(final float ax1, final float ay1, final float ax2, final float ay2, final float bx1, final float by1, final float bx2, final float by2) {
        boolean result = false;
        if (((bx2 - bx1) * (ay1 - by1) - (by2 - by1) * (ax1 - bx1)) * ((bx2 - bx1) * (ay2 - by1) - (by2 - by1) * (ax2 - bx1)) <= 0.0f && ((ax2 - ax1) * (by1 - ay1) - (ay2 - ay1) * (bx1 - ax1)) * ((ax2 - ax1) * (by2 - ay1) - (ay2 - ay1) * (bx2 - ax1)) <= 0.0f) {
            result = true;
        }
        return result;
    }
    
    /**
     * Index -1 makes checkCollisionIndexed test the union of all bone boxes.
     */
    public static boolean checkCollision(final Skeleton skeleton, final CameraController cameraController) {
        return checkCollisionIndexed(skeleton, cameraController, -1);
    }
    
    public static boolean checkCollisionIndexed(final Skeleton skeleton, final CameraController cameraController, final int boneIndex) {
        // Starts from an inverted box so the first bone's values replace it; with no bones the box
        // stays inverted.
        GeomUtil.bounds[0] = Float.MAX_VALUE;
        GeomUtil.bounds[1] = Float.MAX_VALUE;
        GeomUtil.bounds[2] = Float.MAX_VALUE;
        GeomUtil.bounds[3] = -Float.MAX_VALUE;
        GeomUtil.bounds[4] = -Float.MAX_VALUE;
        GeomUtil.bounds[5] = -Float.MAX_VALUE;
        if (boneIndex == -1) {
            // union of all bone boxes
            for (int length = skeleton.bones.length, i = 0; i < length; ++i) {
                skeleton.getBoneBounds(GeomUtil.tmpBounds, i);
                final float[] minX = GeomUtil.bounds;
                // Bone values are cast to int before comparing, so they truncate toward zero: a
                // min of 1.7 enters as 1 and a max of -0.5 enters as 0.
                minX[0] = ((minX[0] < (int)GeomUtil.tmpBounds[0]) ? minX[0] : ((int)GeomUtil.tmpBounds[0]));
                final float[] minY = GeomUtil.bounds;
                minY[1] = ((minY[1] < (int)GeomUtil.tmpBounds[1]) ? minY[1] : ((int)GeomUtil.tmpBounds[1]));
                final float[] minZ = GeomUtil.bounds;
                minZ[2] = ((minZ[2] < (int)GeomUtil.tmpBounds[2]) ? minZ[2] : ((int)GeomUtil.tmpBounds[2]));
                final float[] maxX = GeomUtil.bounds;
                maxX[3] = ((maxX[3] > (int)GeomUtil.tmpBounds[3]) ? maxX[3] : ((int)GeomUtil.tmpBounds[3]));
                final float[] maxY = GeomUtil.bounds;
                maxY[4] = ((maxY[4] > (int)GeomUtil.tmpBounds[4]) ? maxY[4] : ((int)GeomUtil.tmpBounds[4]));
                final float[] maxZ = GeomUtil.bounds;
                maxZ[5] = ((maxZ[5] > (int)GeomUtil.tmpBounds[5]) ? maxZ[5] : ((int)GeomUtil.tmpBounds[5]));
            }
        }
        else {
            skeleton.getBoneBounds(GeomUtil.bounds, boneIndex);
        }
        // The box is transformed in place under the skeleton's world matrix, and that transform is
        // popped before the frustum test.
        BatchRenderer.applyTransforms(skeleton.getWorldMatrix());
        BatchRenderer.transformVertices(GeomUtil.bounds, 0, 3, 2);
        BatchRenderer.popTransforms(1);
        return cameraController.isBoxInFrustum(GeomUtil.bounds);
    }
    
    /**
     * Inclusive at both ends, in either order: randomInt(5, 2) is nextInt(4) + 2, one of 2..5, and
     * equal arguments return that value. A span wider than Integer.MAX_VALUE overflows the bound
     * to zero or below, and nextInt then throws IllegalArgumentException.
     */
    public static int randomInt(final int first, final int second) {
        int result;
        if (first < second) {
            result = GeomUtil.random.nextInt(second - first + 1) + first;
        }
        else {
            result = GeomUtil.random.nextInt(first - second + 1) + second;
        }
        return result;
    }
    
    /**
     * Java integer division truncates toward zero: divideInt(-7, 2) is -3 and modInt(-7, 2) is -1.
     * A zero divisor throws ArithmeticException.
     */
    public static int divideInt(final int dividend, final int divisor) {
        return dividend / divisor;
    }
    
    public static int modInt(final int dividend, final int divisor) {
        return dividend % divisor;
    }
    
    public static float distance3D(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2) {
        return MathUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
    }
    
    /**
     * Divides the difference by 1000, so a startTime 2500 units before getCurrentTime yields 2.5.
     */
    public static float elapsedSeconds(final long startTime, final int unused) {
        return (TimerManager.getCurrentTime() - startTime) / 1000.0f;
    }
    
    /**
     * Only appends and does not call play(), unlike addTweenFull with start set; this is how a
     * tween made with start false gets scheduled.
     */
    public static void addEffect(final Tween tween) {
        GeomUtil.activeEffects.add(tween);
    }
    
    public static void resetHook() {
    }
    
    public static void logMessage(final String message) {
        GLLib.log(message);
    }
    
    /**
     * An empty string has no non-digit and returns true, and Character.isDigit also accepts digits
     * from other scripts.
     */
    public static boolean isNumeric(final String text) {
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same triangle wave as interpolateWrapped, measured from game time zero: with period 1000 and
     * gameTime 2750 the phase is 750 and elapsed is 250.
     */
    public static float oscillate(final int period, final float from, final float to) {
        final int phase = GLLib.gameTime % period;
        int elapsed;
        if (isSecondHalf(period)) {
            elapsed = phase - period / 2;
        }
        else {
            elapsed = period / 2 - phase;
        }
        return GLLib.interpolate(from, to, period / 2, elapsed);
    }
    
    /**
     * All four edges are inclusive, so a point on the border counts as inside.
     */
    public static boolean isInRect(final int x, final int y, final int left, final int top, final int right, final int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
    
    /**
     * angleBetween's result is converted to degrees before applyTransform. The transform sits at
     * x1 and y1 minus half the thickness, using integer division so thickness 5 shifts by 2. A
     * length-by-thickness rectangle is filled from its origin, and popTransforms then undoes the
     * count that applyTransform returned.
     */
    public static void drawAngledLine(final int x1, final int y1, final int x2, final int y2, final int thickness) {
        final float angle = angleBetween(x1, y1, x2, y2) * 180.0f / MathUtil.piApprox;
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        final float length = MathUtil.sqrt(dx * dx + dy * dy);
        final int transform = BatchRenderer.applyTransform(x1, y1 - thickness / 2, 1.0f, 1.0f, angle);
        BatchRenderer.fillRect(0.0f, 0.0f, length, thickness);
        BatchRenderer.popTransforms(transform);
    }
    
    public static float distance2D(final float x1, final float y1, final float x2, final float y2) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        return MathUtil.sqrt(dx * dx + dy * dy);
    }
    
    public static void updateEffects(final int delta) {
        final ArrayList<Tween> active = GeomUtil.activeEffects;
        final ArrayList<Tween> pool = GeomUtil.effectPool;
        // Iterates backward so remove(i) skips nothing. Tweens appended during update lie past i
        // and wait for the next call. Entries with running false go back to the pool.
        for (int i = active.size() - 1; i >= 0; --i) {
            final Tween tween = active.get(i);
            if (tween.running) {
                tween.update(delta);
            }
            else {
                pool.add(active.remove(i));
            }
        }
    }
    
    /**
     * The comparison is strictly greater than period / 2, so with period 1000 a phase of exactly
     * 500 still counts as the first half.
     */
    public static boolean isSecondHalf(final int period) {
        return GLLib.gameTime % period > period / 2;
    }
    
    public static int secondsToMillis(final int seconds) {
        return seconds * 1000;
    }
    
    /**
     * Language 20 maps to la here, overriding the es that languageCodeFor gives it.
     */
    public static String getLanguageCode(final int language) {
        String code;
        if (language == 20) {
            code = "la";
        }
        else {
            code = languageCodeFor(language);
        }
        return code;
    }
    
    /**
     * Language 20 gets the label LE; every other id uses GLLib's tag.
     */
    public static String getLocaleLabel(final int language) {
        String label;
        if (language == 20) {
            label = "LE";
        }
        else {
            label = GLLib.getLanguageTag(language);
        }
        return label;
    }
    
    /**
     * Unlisted ids return an empty string; 4 and 20 share es, and 5 and 6 share pt.
     */
    public static String languageCodeFor(final int language) {
        String code = "";
        switch (language) {
            case 10: {
                code = "ru";
                break;
            }
            case 4:
            case 20: {
                code = "es";
                break;
            }
            case 2: {
                code = "fr";
                break;
            }
            case 0: {
                code = "en";
                break;
            }
            case 6: {
                code = "pt";
                break;
            }
            case 12: {
                code = "pl";
                break;
            }
            case 11: {
                code = "tr";
                break;
            }
            case 7: {
                code = "ja";
                break;
            }
            case 5: {
                code = "pt";
                break;
            }
            case 3: {
                code = "it";
                break;
            }
            case 8: {
                code = "zh";
                break;
            }
            case 14: {
                code = "nl";
                break;
            }
            case 9: {
                code = "ko";
                break;
            }
            case 13: {
                code = "cs";
                break;
            }
            case 1: {
                code = "de";
                break;
            }
            case 17: {
                code = "ar";
                break;
            }
            case 16: {
                code = "vi";
                break;
            }
            case 15: {
                code = "th";
                break;
            }
        }
        return code;
    }
    
    /**
     * Gives the same result as distance2D, since squaring makes the order of each difference
     * irrelevant.
     */
    public static float distanceBetween(final float x1, final float y1, final float x2, final float y2) {
        return MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
    
    /**
     * The direction runs from the first point to the second and falls in angleOf's range.
     */
    public static float angleBetween(final float x1, final float y1, final float x2, final float y2) {
        return angleOf(x2 - x1, y2 - y1);
    }
    
    /**
     * Clears running only on matching tweens, compared by identity; updateEffects moves them to
     * the pool on its next pass. Tweens that are already stopped are left as they are.
     */
    public static void removeEffectsFor(final Object target) {
        final ArrayList<Tween> active = GeomUtil.activeEffects;
        for (int i = active.size() - 1; i >= 0; --i) {
            final Tween tween = active.get(i);
            if (tween.running && target == tween.target) {
                tween.running = false;
            }
        }
    }
    
    /**
     * Works like clampInt, but a NaN value fails both comparisons and is returned as NaN.
     */
    public static float clampFloat(final float value, final float min, final float max) {
        float result = min;
        if (!(value < min)) {
            if (value > max) {
                result = max;
            }
            else {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * Joins tag, a colon, a space and message: tag Net with message down gives Net: down.
     */
    public static void logWithTag(final String tag, final String message) {
        GLLib.log(tag + ": " + message);
    }
}
