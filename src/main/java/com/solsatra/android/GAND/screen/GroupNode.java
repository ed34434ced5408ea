/*
 * Runs a container widget that serves as a screen: it holds an array of child widgets and passes
 * drawing, per-frame updates, selection, alpha and touch events on to them, offset by its own
 * position. exitScene opens it. It can start a zoom-in on the shared ViewportAnimator, marks the
 * node and its nested groups running, pushes it to ScreenManager and registers it with
 * InputManager. activate closes it, either at once or through a shrink animation. Pages read by
 * readFrom are lists of keyframed items that update advances each frame until none is still
 * animating. The flags bits for loading and paused decide whether opening and closing animate.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TouchHandler;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.core.ViewportAnimator;
import com.solsatra.android.GAND.listener.Dismissable;
import com.solsatra.android.GAND.listener.MessageListener;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Touch handlers walk children from last to first, the reverse of the drawing order, so the child
 * drawn on top is tested first. The static lastHitGroup records the nested group that accepted the
 * last touch-down, and onTouchUp compares against it.
 */
public class GroupNode extends Widget implements Updatable, Dismissable, TouchHandler, TweenListener {
    /**
     * Set by onTouchDown when a nested group handles a touch, or through setLastHitGroup.
     * onTouchUp reads it only when there is neither a current GuiElement nor a recorded
     * ScrollContainer instance.
     */
    private static GroupNode lastHitGroup;
    /**
     * Read by draw together with UpgradeMenu2.touchLocked to decide whether the special
     * sprite-renderer handling runs for each child.
     */
    public static boolean pageSwitchEnabled = true;
    /**
     * originX and originY are filled by updateLayout from the first SizedView child, and
     * isPointerOutside uses them as the top-left corner of the hit rectangle.
     */
    private int originX;
    private int originY;
    public int index;
    private Dismissable listener;
    /**
     * activate passes this node to it when the screen closes, before removal from InputManager is
     * scheduled.
     */
    MessageListener callback;
    /**
     * Becomes true only when lockInput itself took the CameraController lock, so unlockInput
     * releases only a lock this node took.
     */
    protected boolean inputLocked;
    /**
     * startMusic sets it after calling resume on a running MainMenu, and stopMusic clears it after
     * calling onBack on it, so the two calls work as a pair.
     */
    private boolean wasSuspended;
    /**
     * Bit field: 1 loading, 2 paused, 4 done, 8 locked, 16 frozen. Methods in this class only set
     * bits and never clear them.
     */
    int flags;
    /**
     * When false, setRunningState(false) only clears the running state and skips onResume2,
     * removal from ScreenManager and onFocusLost.
     */
    boolean restorable = true;
    /**
     * draw multiplies the renderer's camera zoom by this while the children are drawn, then
     * restores the zoom.
     */
    public float scale = 1.0f;
    /**
     * Written by setSelected. isActive does not read this field; it returns the running state.
     */
    boolean active = false;
    boolean locked = false;
    /**
     * The position clearState returns to; onFocusLost and setRunningState(false) go through
     * clearState.
     */
    private Vec2 basePosition = new Vec2();
    /**
     * -1 means no page is running. While a page runs, update advances its items until none reports
     * more animation.
     */
    int currentPage = -1;
    /**
     * -1 lets every item of the current page advance. Any other value advances only the item at
     * that index, as set by selectPage.
     */
    private int pageSelection = -1;
    /**
     * Holds the page that just ended. update resets it to -1 at the start of every call, so it
     * stays set only until the next update.
     */
    int lastPage = -1;
    private ArrayList<ItemListCopier> pages = new ArrayList<>();
    Vec2 position = new Vec2();
    /**
     * Sound ids for opening and closing; -1 plays nothing. markLoading overwrites enterEffect.
     */
    private int enterEffect = -1;
    private int exitEffect = -1;
    /**
     * When set, the next setRunningState(true) calls releaseFrames first and then clears it.
     */
    boolean pendingReset = false;
    /**
     * Two pointer id slots, indexed 0 and 1 by setPointerId and getPointerId. The no-argument
     * update resets both to -1.
     */
    private int[] pointerIds = { -1, -1 };
    int id;
    public boolean running;
    int width;
    int height;
    int childCount;
    /**
     * addChild and truncateChildren keep childCount equal to children.length. The copy constructor
     * and onFocusLost size their arrays by childCount.
     */
    public Widget[] children;

    public GroupNode() {
        // An id of -1 and an empty row array give a group with no children and a size of 0.
        initialize(this, -1, new short[0][]);
    }

    public GroupNode(int id, short[][] srcChildren) {
        initialize(this, id, srcChildren);
    }

    private static void initialize(GroupNode node, int id, short[][] srcChildren) {
        node.id = id;
        node.running = false;
        node.childCount = srcChildren.length;
        node.children = new GuiElement[node.childCount];
        for (int i = 0; i < node.children.length; i++) {
            // Element 0 of each row picks the element kind for GuiElement.create, and the whole
            // row is handed over as its data. An empty srcChildren creates no children.
            node.children[i] = GuiElement.create(srcChildren[i][0], srcChildren[i]);
        }

        // Width, height and origin come from the first SizedView child. With none, they stay 0,
        // which makes isPointerOutside fall back to testing the children.
        node.updateLayout();
    }

    /**
     * Copies another node.
     * 
     * @param src the node to copy
     * @param deepClone if set, the copy starts from the base position of the source
     */
    public GroupNode(GroupNode src, boolean deepClone) {
        GeomUtil.clearHook();
        id = src.id;
        running = false;

        // assume 0 until we call updateLayout()
        width = 0;
        height = 0;

        // Without deepClone, the source's current position becomes both the copy's position and
        // its base, so a later clearState on the copy returns to where the source was at copy
        // time.
        if (deepClone) {
            this.position.copy(src.basePosition);
            this.basePosition.copy(src.basePosition);
        } else {
            this.position.copy(src.position);
            this.basePosition.copy(src.position);
        }

        this.childCount = src.children.length;
        this.children = new Widget[childCount];

        for (int i = 0; i < children.length; i++) {
            // Each child copies itself through setHighlighted. For a nested GroupNode this builds
            // a new GroupNode with this same constructor, so the copy recurses through nested
            // groups.
            children[i] = src.children[i].setHighlighted(deepClone);
        }

        // Runs after the children are copied, so the size comes from the copied SizedView. Without
        // one, width and height stay at the 0 set above and originX/originY keep their default 0.
        updateLayout();

        // create a copy of the pages
        ArrayList<ItemListCopier> srcPages = src.pages;
        for (int i = 0, len = srcPages.size(); i < len; i++) {
            pages.add(srcPages.get(i).copy(this));
        }

        if (deepClone) {
            // On a deep clone this calls onFocusLost on every copied child and then resets
            // position to basePosition through clearState.
            onFocusLost();
        }
    }

    public static void setLastHitGroup(GroupNode node) {
        lastHitGroup = node;
    }

    /**
     * Darkens the whole screen.
     */
    protected static void setupCamera() {
        // Fills the whole screen with black at alpha 100, as a dimming layer under a screen.
        BatchRenderer.setColor(0, 0, 0, 100);
        BatchRenderer.fillRect(0.0f, 0.0f, GLLib.getScreenWidth(), GLLib.getScreenHeight());
    }

    private void updateLayout() {
        // Only the first SizedView child counts: its data[6] and data[7] give the size, and its
        // position gives the origin isPointerOutside uses. Without one, size and origin keep their
        // earlier values.
        for (int i = 0; i < children.length; i++) {
            if (!(children[i] instanceof SizedView)) {
                continue;
            }

            SizedView sizedView = (SizedView) children[i];
            width = sizedView.data[6];
            height = sizedView.data[7];
            originX = sizedView.getX();
            originY = sizedView.getY();

            // Stops at the first SizedView, so any later SizedView children do not affect the size
            // or origin.
            break;
        }
    }

    public final void setX(float inX) {
        // Position is kept as a float; getX truncates it to an int when children are offset or
        // hit-tested.
        position.x = inX;
    }

    /**
     * @param inY vertical position to set on screen
     */
    public void setY(float inY) {
        position.y = inY;
    }

    /**
     * Shows the screen when active, otherwise closes it.
     */
    @Override
    public void setActive(boolean active) {
        // true goes through onBack to exitScene(false), which opens with animation where the flags
        // allow it. false goes through resume, play(false) and activate(false, true), which close
        // the screen.
        if (active) {
            onBack();
        } else {
            resume();
        }
    }

    /**
     * @param openingEffect set to the effect for the opening
     * @param closingEffect set to the effect for the closing
     */
    public final void setEffects(int openingEffect, int closingEffect) {
        enterEffect = openingEffect;
        exitEffect = closingEffect;
    }

    /**
     * Page pageId (if it exists) is started, and while pageSelection holds childId only that
     * item advances in update. Its position is reset only when childId is within the page's item
     * list.
     */
    public final void selectPage(int pageId, int childId) {
        // Example: with two pages where page 1 holds two items, selectPage(1, 3) sets currentPage
        // 1 and pageSelection 3 but resets nothing. update then advances nothing because 3 is not
        // below 2, and the page ends on the next update.
        if (pages.size() > pageId) {
            currentPage = pageId;
            pageSelection = childId;
            ItemListCopier iList = pages.get(currentPage);
            if (childId < iList.items.size()) {
                iList.items.get(childId).position = 0;
            }
        }
    }

    /**
     * slot must be 0 or 1 because the array has two entries; any other slot throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setPointerId(int slot, int id) {
        pointerIds[slot] = id;
    }

    /**
     * @param child add a new child
     */
    public final void addChild(Widget child) {
        // Grows the array by one with a full copy. The new array is a Widget[], so any widget,
        // including a nested group, can be added.
        Widget[] newList = new Widget[childCount + 1];
        // Example: with childCount 3 the new array has length 4, the three old children keep
        // indices 0 to 2 and the new child lands at index 3.
        Widget[] oldList = children;
        int pos = 0;
        for (Widget ctrlWidget : oldList) {
            newList[pos++] = ctrlWidget;
        }

        newList[pos] = child;
        childCount++;
        children = newList;
    }

    @Override
    public void onComplete(Tween tween) {
        // by default we do nothing, will be overwritten in derived classes if needed
    }

    /**
     * Reads the page animations from the stream.
     */
    public final void readFrom(ByteOrderInputStream input) throws IOException {
        // bytesRead is raised by one before each single-byte read on dataInput; the shorts are
        // read through the stream's own readShort.
        input.bytesRead++;
        // Layout: a page count byte, then for each page an item count byte; for each item a mode
        // byte, an offset byte, a stage id short and a keyframe count short. For each keyframe
        // there is a position short and a bound count byte, and for each bound one skipped byte
        // and three shorts. readByte is signed, so a count byte of 128 or more reads as negative
        // and its loop does not run.
        int numPages = input.dataInput.readByte();
        for (int i = 0; i < numPages; i++) {
            ItemListCopier iList = new ItemListCopier();
            input.bytesRead++;
            int numItems = input.dataInput.readByte();
            for (int n = 0; n < numItems; n++) {
                EventScheduler item = new EventScheduler();

                input.bytesRead++;
                item.mode = input.dataInput.readByte();

                input.bytesRead++;
                item.offset = input.dataInput.readByte();
                item.stageId = input.readShort();
                // Looked up only among direct GuiElement children by their group field, so the
                // children must already exist. With no match the item's renderer is null.
                item.renderer = findChildById(item.stageId);

                int keyFrames = input.readShort();

                // read keyframes
                for (int j = 0; j < keyFrames; j++) {
                    // key positions are stored in units of 40
                    int keyPos = input.readShort() * 40;
                    // Example: keyframes stored as 2 and 5 become positions 80 and 200, and they
                    // widen the item's min and max positions to at least that span.
                    item.minPosition = Math.min(item.minPosition, keyPos);
                    item.maxPosition = Math.max(item.maxPosition, keyPos);

                    input.bytesRead++;
                    int numBounds = input.dataInput.readByte();

                    // read bound for current keyframe
                    for (int k = 0; k < numBounds; k++) {
                        Bounds bounds = new Bounds();
                        // Each bound takes its keyframe's scaled position. The key, the value and a
                        // third short follow in the stream.
                        bounds.position = keyPos;
                        input.bytesRead++;
                        // This byte is read only to keep the stream aligned; its value is dropped.
                        input.dataInput.readByte();
                        bounds.key = input.readShort();
                        bounds.value = input.readShort();
                        bounds.bottom = input.readShort();

                        item.items.add(bounds);
                    }
                }

                iList.items.add(item);
            }

            pages.add(iList);
        }
    }

    public void fromJson(JSONObject src, int format) {
        // by default we do nothing, will be overwritten in derived classes if needed
    }

    @Override
    public Widget setHighlighted(boolean deepClone) {
        // Returns a new GroupNode copy rather than changing this one. The copy constructor calls
        // this on each child, so nested groups are copied recursively.
        return new GroupNode(this, deepClone);
    }

    @Override
    public final void setSelected(boolean sel) {
        // Stored for this group, then passed to every child from last to first.
        active = sel;
        // by default we send this to all our children
        for (int i = children.length - 1; i >= 0; i--) {
            children[i].setSelected(sel);
        }
    }

    /**
     * Counterpart of deactivateChildren. Each TextItemSprite gets its alternate image turned off
     * and, only when sel is true, is selected. Scroll containers, nested groups and linear layouts
     * get the same call recursively, and other children are left alone.
     */
    protected void updatePause(boolean sel) {
        Widget w = null;

        // by default we send this to all our children
        for (int i = 0; i < children.length; i++) {
            w = children[i];
            if (w instanceof TextItemSprite) {
                ((TextItemSprite) w).setUseAltImage(false);
                if (sel) {
                    ((TextItemSprite) w).setSelected(true);
                }
            } else if (w instanceof ScrollContainer) {
                ((ScrollContainer) w).updatePause(sel);
            } else if (w instanceof GroupNode) {
                ((GroupNode) w).updatePause(sel);
            } else if (w instanceof LinearLayout) {
                ((LinearLayout) w).updatePause(sel);
            }
        }
    }

    /**
     * Opens a screen.
     * 
     * @param immediate if set, the opening animation is skipped
     */
    public final void exitScene(boolean immediate) {
        // The zoom-in runs only when not immediate and the node is flagged loading or paused;
        // otherwise the screen simply starts running with no animation.
        if (!immediate && (isLoading() || isPaused())) {
            lockInput();
            ViewportAnimator va = ViewportAnimator.getInstance();
            va.reset();
            va.target = this;
            va.releaseTarget = false;

            // The condition holds when the tutorial is disabled, or the rim light is disabled, or
            // AchievementsScreen.needsRefresh is set.
            if ((GameConfig.tutorialEnabled && (!DeviceProfile.rimLightEnabled || AchievementsScreen.needsRefresh))
                || !GameConfig.tutorialEnabled) {
                // Scale tweens from 0.05 to 1 over 150, with the animator itself as the tween
                // listener.
                va.currentScale[0] = 0.05f;
                va.targetScale[0] = 1.0f;
                GeomUtil.startTweenObjects(va.currentScale, va.targetScale, 0b11, 0, 150, 0.0f, va);

                // Moves the screen so that it scales about the screen centre. Example: with startX
                // 0, a half width of 400 and scale 0.05, x becomes (0 + 400) / 0.05 - 400 = 7600.
                va.target
                    .setX((va.startX[0] + ViewportAnimator.halfScreenWidth) / va.currentScale[0]
                        - ViewportAnimator.halfScreenWidth);
                va.target
                    .setY((va.startY[0] + ViewportAnimator.halfScreenHeight) / va.currentScale[0]
                        - ViewportAnimator.halfScreenHeight);

                if (0.0f != 0.0f || 0.0f != 0.0f) {
                    va.startX[0] = 0.0f;
                    va.targetX[0] = 0.0f;
                    va.startY[0] = 0.0f;
                    va.targetY[0] = 0.0f;
                    GeomUtil.startTweenObjects(va.startX, va.targetX, 0b11, 0, 150, 0.0f, va);
                    GeomUtil.startTweenObjects(va.startY, va.targetY, 0b11, 0, 150, 0.0f, va);
                }

                // A fade-in from alpha 0 to 255 is added only when no screen is active yet.
                if (ScreenManager.getInstance().activeCount == 0) {
                    va.alphaStart[0] = 0.0f;
                    va.alphaEnd[0] = 255.0f;
                    GeomUtil.startTweenObjects(va.alphaStart, va.alphaEnd, 0b11, 0, 150, 0.0f, va);
                }
            }
            // When both the tutorial and the rim light are on, the refresh flag is consumed here
            // after it was read above.
            if (GameConfig.tutorialEnabled && DeviceProfile.rimLightEnabled) {
                AchievementsScreen.needsRefresh = false;
            }
        }
        // Runs on every path. It marks this node and its nested groups running, pushes it to
        // ScreenManager and calls onSuspend before input registration.
        setRunningState(true);
        InputManager.addListener(this);
        if (enterEffect != -1) {
            // The second argument is half the screen width.
            SoundManager.playSound(enterEffect, GLLib.getScreenWidth() >> 1);
        }
        if (getHelpText() != null) {
            // Enters the help section named by getHelpText; activate leaves the same section when
            // notify is set.
            PointcutsManager.getInstance().changeSection(getHelpText());
        }
        if (TextManager.getLanguage() == 17) {
            onLanguageChanged();
        }
    }

    public void play(boolean instant) {
        // notify is true, so closing through play also leaves the help section.
        activate(instant, true);
    }

    /**
     * @param x positive value moves the screen to the right
     */
    @Override
    public final void setOffsetX(int x) {
        // Replaces the position instead of adding to it, like setX and setY but with whole
        // numbers.
        position.x = x;
    }

    /**
     * @param y positive value moves the screen down
     */
    @Override
    public final void setOffsetY(int y) {
        position.y = y;
    }

    public final void addWidth(int value) {
        width += value;
    }

    public final void addHeight(int value) {
        height += value;
    }

    /**
     * @param targetId id of the desired GuiElement child
     * @return the GuiElement child that matches the requested id, or null
     */
    public final GuiElement findChildById(int targetId) {
        // Only direct children are searched, and the first GuiElement whose group matches wins.
        // Nested groups are not searched.
        GuiElement requested = null;

        // we are looking only for GuiElement instances
        for (int i = 0; i < children.length; i++) {
            if ((children[i] instanceof GuiElement)
                && ((GuiElement) children[i]).group == targetId) {
                requested = (GuiElement) children[i];
                break;
            }
        }

        return requested;
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link TextItemSprite} child
     */
    public final TextItemSprite getButton(int childIndex) {
        // The index is not range-checked here, and a child of another type makes the cast throw
        // ClassCastException. The same holds for the other typed accessors below.
        GLLib.debugCheck();
        return (TextItemSprite) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link ItemView} child
     */
    public final ItemView getItemView(int childIndex) {
        GLLib.debugCheck();
        return (ItemView) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link AnimatedSprite} child
     */
    public final AnimatedSprite getSprite(int childIndex) {
        GLLib.debugCheck();
        return (AnimatedSprite) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link SpriteView} child
     */
    public final SpriteView getSpriteView(int childIndex) {
        GLLib.debugCheck();
        return (SpriteView) children[childIndex];
    }

    @Override
    public void setAlpha(int alpha) {
        // Every child receives the same alpha, so a nested group passes it further down.
        super.setAlpha(alpha);
        for (int i = 0; i < children.length; i++) {
            children[i].setAlpha(alpha);
        }
    }

    public void resume() {
        // Closes this screen with animation where allowed, then also closes a running ItemDialog
        // when InputManager reports blocking input.
        play(false);

        if (ItemDialog.obtain() != null
            && ItemDialog.obtain().running
            && InputManager.isBlocking()) {
            ItemDialog.obtain().resume();
        }
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link EffectWidget} child
     */
    public final EffectWidget getChildEffect(int childIndex) {
        GLLib.debugCheck();
        return (EffectWidget) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link LayoutContainer} child
     */
    public final LayoutContainer getLayout(int childIndex) {
        GLLib.debugCheck();
        return (LayoutContainer) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link TextLabel} child
     */
    public final TextLabel getLabel(int childIndex) {
        GLLib.debugCheck();
        return (TextLabel) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link SizedView} child
     */
    public final SizedView getSizedView(int childIndex) {
        GLLib.debugCheck();
        return (SizedView) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link EmptyWidget} child
     */
    public final EmptyWidget getEmptyWidget(int childIndex) {
        GLLib.debugCheck();
        return (EmptyWidget) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link BlinkingBar} child
     */
    public final BlinkingBar getChildAsBar(int childIndex) {
        GLLib.debugCheck();
        return (BlinkingBar) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link ScrollContainer} child
     */
    public final ScrollContainer getScrollChild(int childIndex) {
        GLLib.debugCheck();
        return (ScrollContainer) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link GradientBox} child
     */
    public final GradientBox getChildAsGradientBox(int childIndex) {
        GLLib.debugCheck();
        return (GradientBox) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link StaticBox} child
     */
    public final StaticBox getStaticBox(int childIndex) {
        GLLib.debugCheck();
        return (StaticBox) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link ScaledImageSprite} child
     */
    public final ScaledImageSprite getChildAsScaledImageSprite(int childIndex) {
        GLLib.debugCheck();
        return (ScaledImageSprite) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested {@link Slider} child
     */
    public final Slider getSlider(int childIndex) {
        GLLib.debugCheck();
        return (Slider) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested child as a plain {@link GuiElement}
     */
    public final GuiElement getElement(int childIndex) {
        GLLib.debugCheck();
        return (GuiElement) children[childIndex];
    }

    /**
     * @param childIndex the expected index
     * @return the requested child as it is (a box or a nested {@link GroupNode})
     */
    public final Widget getPanel(int childIndex) {
        GLLib.debugCheck();
        return children[childIndex];
    }

    // Other names the screens use for the accessors above.
    public final TextLabel getTextLabel(int childIndex) { return getLabel(childIndex); }
    public final TextLabel getChildAsLabel(int childIndex) { return getLabel(childIndex); }
    public final TextLabel getLabelChild(int childIndex) { return getLabel(childIndex); }
    public final TextLabel getChildAsText(int childIndex) { return getLabel(childIndex); }
    public final TextItemSprite getTextItem(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getChildAsJ(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getChildAsTextItem(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getTextItemSprite(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getTextItemChild(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getChildAsButton(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getChildButton(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getTextChild(int childIndex) { return getButton(childIndex); }
    public final TextItemSprite getItem(int childIndex) { return getButton(childIndex); }
    public final AnimatedSprite getChildAsSprite(int childIndex) { return getSprite(childIndex); }
    public final AnimatedSprite getAnimatedSprite(int childIndex) { return getSprite(childIndex); }
    public final AnimatedSprite getChildAsM(int childIndex) { return getSprite(childIndex); }
    public final AnimatedSprite getChildAsAnimated(int childIndex) { return getSprite(childIndex); }
    public final AnimatedSprite getSpriteChild(int childIndex) { return getSprite(childIndex); }
    public final AnimatedSprite getChildSprite(int childIndex) { return getSprite(childIndex); }
    public final BlinkingBar getBar(int childIndex) { return getChildAsBar(childIndex); }
    public final BlinkingBar getProgressBar(int childIndex) { return getChildAsBar(childIndex); }
    public final SizedView getFrame(int childIndex) { return getSizedView(childIndex); }
    public final EmptyWidget getChildAsEmpty(int childIndex) { return getEmptyWidget(childIndex); }
    public final GuiElement getAnchor(int childIndex) { return getElement(childIndex); }
    public final GuiElement getWidget(int childIndex) { return getElement(childIndex); }
    public final GuiElement getIconElement(int childIndex) { return getElement(childIndex); }
    public final Widget getChildPanel(int childIndex) { return getPanel(childIndex); }

    // Other names the callers use for closing a screen and for its running state.
    public final void close() { resume(); }
    /**
     * Returns the running state, not the active field that setSelected writes.
     */
    public final boolean isActive() { return isRunning(); }

    /**
     * Ends the current page and completes its animations.
     **/
    protected final void finishPage(int group) {
        // Does nothing when no page runs. The parameter is not read.
        if (currentPage == -1) {
            return;
        }

        // Unlike the natural end in update, onPageLeave is called here before the remaining items
        // are sought to their end.
        onPageLeave(currentPage);
        ItemListCopier requestedPage = pages.get(currentPage);

        // complete the animations for any still running items
        for (int i = 0, len = requestedPage.items.size(); i < len; i++) {
            requestedPage.items.get(i).seekEnd();
        }

        // lastPage set here is cleared again at the start of the next update.
        lastPage = currentPage;
        currentPage = -1;
    }

    /**
     * Called when a certain page is finishing
     * 
     * @param completedPage
     */
    public void onPageLeave(int completedPage) {
        // nothing to do
    }

    /**
     * @param index
     */
    public final void setPageIndex(int index) {
        // Starts a page with every item rewound to position 0. pageSelection becomes -1, so update
        // advances all its items together.
        if (index >= pages.size()) {
            return;
        }

        currentPage = index;
        pageSelection = -1;
        ItemListCopier iList = pages.get(currentPage);
        for (int i = 0, len = iList.items.size(); i < len; i++) {
            iList.items.get(i).position = 0;
        }
    }

    /**
     * @param childIndex the child that was hit
     */
    public void onHit(int childIndex) {
        // by default we do nothing, will be overwritten in derived classes if needed
    }

    /**
     * @param childIndex the child that was hit
     */
    public void onChildHit(int childIndex) {
        // by default we do nothing, will be overwritten in derived classes if needed
    }

    /**
     * @param childIndex the child that is idle
     */
    public void onIdle(int childIndex) {
        // by default we do nothing, will be overwritten in derived classes if needed
    }

    /**
     * Resize the children
     * 
     * @param newSize
     */
    public final void truncateChildren(int newSize) {
        // Only shrinks: a negative size, a size larger than childCount or an equal size leaves the
        // children unchanged. Example: with childCount 5, truncateChildren(3) keeps children 0 to
        // 2.
        if (newSize < 0 || childCount < newSize || newSize == childCount) {
            return;
        }

        Widget[] newList = new GuiElement[newSize];
        for (int i = 0; i < newList.length; i++) {
            newList[i] = children[i];
        }

        childCount = newSize;
        children = newList;
    }

    /**
     * @param slot 0 = first pointerId, 1 = second pointerId
     * @return the requested pointerId
     */
    public final int getPointerId(int slot) {
        return pointerIds[slot];
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        Widget w = null;
        boolean handled = false;
        // i is kept outside the loop because onIdle receives it. Paths that set i to -1 before
        // breaking report -1, and a walk through all children also ends at -1.
        int i = children.length - 1;
        while (i >= 0) {

            w = children[i];

            if (w instanceof ItemView) {
                ItemView item = (ItemView) w;

                // The hit point is the touch offset by this group's truncated integer position.
                if (item.isHit(getX() + x, getY() + y)) {
                    item.drawItem();
                    handled = true;
                    // A hit ItemView is drawn at once and reported to onIdle as -1 instead of its
                    // index.
                    i = -1;
                    break;
                }
            } else if (w instanceof TextItemSprite) {
                TextItemSprite sprite = (TextItemSprite) w;
                if (sprite.isHit(getX() + x, getY() + y)) {
                    // The hit sprite becomes the current GuiElement, which onTouchMove and
                    // onTouchUp later compare against. Its index stays in i.
                    GuiElement.setCurrent(sprite, position.x + x, position.y + y);
                    handled = true;
                    break;
                }
            } else if (w instanceof ScrollContainer) {
                ScrollContainer sc = (ScrollContainer) w;
                float x1 = position.x + x;
                float y1 = position.y + y;

                // Only a container with content that contains the point forwards the touch to that
                // content.
                if (sc.content != null && sc.hitTestScreen(x1, y1)) {
                    handled = sc.content.onTouchDown(x1, y1);
                }
                if (handled) {
                    // Recorded so that onTouchUp, when no GuiElement is current, can check that
                    // the release belongs to the same container.
                    ScrollContainer.setInstance(sc);
                    break;
                }

            } else if (w instanceof Slider) {
                Slider slider = (Slider) w;
                boolean handledSlider = false;
                // An inactive slider never takes the touch, and the walk moves on to the next
                // child.
                if (slider.isActive()) {

                    boolean isSliderHit = false;

                    // first check if the bar was hit
                    isSliderHit = GeomUtil
                        .isInRect(PointerInput.getPointerX(PointerInput.activePointer),
                            PointerInput.getPointerY(PointerInput.activePointer), slider.getX(),
                            slider.getY(), slider.getX() + slider.data[6],
                            slider.getY() + slider.data[7]);

                    // now check the thumb
                    if (!isSliderHit) {
                        // Example: with fraction 0.5 and a bar width data[6] of 200, t is 100. The
                        // thumb frame data[11] of sprite data[8] is centred at slider x + 100 and
                        // vertically within the bar height data[7].
                        Sprite s = SpriteLoader.getSprite(slider.data[8]);
                        float t = slider.fraction * ((float) (slider.data[6]));

                        int slot = 0;

                        // moveSprite writes the thumb rectangle into tmpInts[0..3], which isInRect
                        // then reads in the same order as the bar test above.
                        GeomUtil.moveSprite(GeomUtil.tmpInts, s, slider.data[11],
                            t + slider.getX() - s.getFrameW(slider.data[11]) / 2,
                            slider.getY()
                                + (slider.data[7] - s.getFrameH(slider.data[11])) / 2,
                            1.0f, 1.0f, 0.0f, false);

                        isSliderHit = GeomUtil.isInRect(
                            PointerInput.getPointerX(PointerInput.activePointer),
                            PointerInput.getPointerY(PointerInput.activePointer),
                            GeomUtil.tmpInts[slot],
                            GeomUtil.tmpInts[(slot + 1)],
                            GeomUtil.tmpInts[(slot + 2)],
                            GeomUtil.tmpInts[(slot + 3)]);
                    }

                    if (isSliderHit) {
                        // Dragging lets later moves reach the slider through updateFromTouch, and
                        // onTouchUp clears it.
                        slider.dragging = true;
                        handledSlider = true;
                    }
                }

                if (handledSlider) {
                    handled = true;
                    i = -1;
                    break;
                }
            } else if (w instanceof LayoutContainer) {
                LayoutContainer lay = (LayoutContainer) w;
                boolean isLayContainerHit = false;

                float x1 = position.x + x;
                float y1 = position.y + y;

                if (lay.isVisible()) {
                    for (int j = 0; j < lay.children.size(); j++) {
                        // Each layout child receives the touch offset by both this group's
                        // position and the layout's position. The first child that handles it ends
                        // the search.
                        GroupNode wid = lay.children.get(j);
                        boolean horizontal_hit =
                            wid.onTouchDown(lay.getX() + x1,
                                lay.getY() + y1);
                        if (horizontal_hit) {
                            isLayContainerHit = true;
                            break;
                        }
                    }
                }
                if (isLayContainerHit) {
                    handled = true;
                    i = -1;
                    break;
                }
            } else if (w instanceof GroupNode) {
                // A nested group ends the walk whether or not it handled the touch, so children
                // below it are never tested.
                handled = ((GroupNode) w).onTouchDown(position.x + x, position.y + y);

                if (handled) {
                    lastHitGroup = ((GroupNode) w);
                }
                // a nested group always ends the search
                i = -1;
                break;
            }
            i--;
        }

        // onIdle receives the index of a hit TextItemSprite or ScrollContainer, otherwise -1.
        if (InputManager.hasFlag(1)) {
            onIdle(i);
        }

        return handled;
    }

    public void onBack() {
        exitScene(false);
    }

    /**
     * Closes the screen.
     * 
     * @param immediate if set, animation should not be performed
     * @param notify whether to leave the help section of this screen
     */
    public void activate(boolean immediate, boolean notify) {
        // Closing a screen that is not running does nothing, so repeated closes have no effect.
        if (running) {
            // Releases the camera lock first, but only if this node took it and no finished
            // accident keeps it.
            unlockInput();

            // Unlike exitScene, only the loading flag selects the animation; a paused screen
            // closes at once.
            boolean playOpenAnimation = !immediate && isLoading();
            if (playOpenAnimation) {
                ViewportAnimator va = ViewportAnimator.getInstance();
                va.reset();
                va.target = this;
                // The target is handed over for release; running is not cleared here on this path.
                va.releaseTarget = true;

                // setup animation parameters
                va.currentScale[0] = 1;
                // Scale tweens from 1 down to 0.01 over 150, the reverse of the opening zoom.
                va.targetScale[0] = 0.01f;
                GeomUtil.startTweenObjects(
                    va.currentScale,
                    va.targetScale,
                    0b11,
                    0,
                    150,
                    0.0f,
                    va);

                if (0.0f != 0.0f || 0.0f != 0.0f) {
                    va.startX[0] = 0.0f;
                    va.targetX[0] = 0.0f;
                    va.startY[0] = 0.0f;
                    va.targetY[0] = 0.0f;

                    GeomUtil
                        .startTweenObjects(va.startX, va.targetX, 0b11, 0, 150, 0.0f, va);
                    GeomUtil
                        .startTweenObjects(va.startY, va.targetY, 0b11, 0, 150, 0.0f, va);
                }

                // The fade-out to alpha 0 is added only when this is the one active screen.
                if (ScreenManager.getInstance().activeCount == 1) {
                    va.alphaStart[0] = 255.0f;
                    va.alphaEnd[0] = 0.0f;
                    GeomUtil
                        .startTweenObjects(va.alphaStart, va.alphaEnd, 0b11, 0, 150, 0.0f, va);
                }
            } else {
                // Without animation, running is cleared at once. This removes the screen from
                // ScreenManager and resets its position when restorable is set.
                setRunningState(false);
            }

            // let any interested parties know
            if (callback != null) {
                callback.onMessage(this);
            }

            // Removal is scheduled through scheduleRemoval, while exitScene registers with
            // addListener directly.
            InputManager.scheduleRemoval(this);

            // With notify false the help section stays entered, as when activate is called with
            // notify false instead of through play.
            if (notify && getHelpText() != null) {
                PointcutsManager.getInstance().exitSection(getHelpText());
            }
            if (exitEffect != -1) {
                SoundManager.playSound(exitEffect, GLLib.getScreenWidth() >> 1);
            }
        }
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        Widget w = null;
        boolean repaintScreen = false;
        for (int i = children.length - 1; i >= 0; i--) {
            w = children[i];
            // Every hit sprite is reported to onChildHit and the walk continues, so several
            // overlapping sprites can each be reported in one move.
            if (w instanceof TextItemSprite) {
                TextItemSprite sprite = (TextItemSprite) w;
                boolean isHit = sprite.isHit(getX() + x, getY() + y);
                if (isHit) {
                    onChildHit(i);
                    repaintScreen = true;
                }
            } else if (w instanceof Slider) {
                Slider slider = (Slider) w;
                // A slider that consumed the move stops the walk without setting the return value.
                if (slider.updateFromTouch()) {
                    break;
                }
            } else if (w instanceof ScrollContainer) {
                ScrollContainer scrollContainer_Coupon = (ScrollContainer) w;
                float xPos = position.x + x;
                float yPos = position.y + y;

                boolean momentUpdated = false;

                if (scrollContainer_Coupon.content == null) {
                    momentUpdated = false;
                } else {
                    boolean wasFrozen = scrollContainer_Coupon.frozen;
                    // A busy container drops its freeze and velocity, and the drag is not applied
                    // to it.
                    if (scrollContainer_Coupon.busy) {

                        scrollContainer_Coupon.frozen = false;
                        scrollContainer_Coupon.velocityY = 0;
                        scrollContainer_Coupon.velocityX = 0;
                    } else {

                        if (scrollContainer_Coupon.hitTestScreen(xPos, yPos)) {

                            scrollContainer_Coupon.velocityY = 0;
                            scrollContainer_Coupon.velocityX = 0;

                            if (PointerInput.isPointerDragged(0) ||
                                (PointerInput.isAuxPointerActive()
                                    && PointerInput.isPointerDragged(1))) {

                                // Horizontal handling runs unless the container scrolls only
                                // vertically. Drag is first collected in pointerX, and scrolling
                                // starts only once its size passes 5. Example: moves of 3 and 3
                                // give pointerX 3, then 6. The second move freezes the container
                                // and scrolls it by 3, so the first 5 pixels never scroll.
                                if (!scrollContainer_Coupon.isVerticalScroll()) {

                                    if (!scrollContainer_Coupon.frozen) {
                                        if (!(Math.abs(
                                            scrollContainer_Coupon.pointerX) > 5)) {
                                            scrollContainer_Coupon.pointerX +=
                                                InputManager.getDeltaX();
                                        }
                                    }

                                    if (Math.abs(scrollContainer_Coupon.pointerX) > 5) {
                                        scrollContainer_Coupon.frozen = true;
                                        scrollContainer_Coupon.scrollX +=
                                            InputManager.getDeltaX();
                                        scrollContainer_Coupon.clampX();
                                        scrollContainer_Coupon.velocityX =
                                            ScrollContainer.clampVelocity(InputManager.getDeltaX());
                                    }
                                    // pressX adds up the absolute drag distance, and the check
                                    // below uses it to tell a press from a drag.
                                    scrollContainer_Coupon.pressX +=
                                        Math.abs(InputManager.getDeltaX());
                                }

                                // Vertical handling mirrors the horizontal one, using pointerY,
                                // scrollY and pressY.
                                if (!scrollContainer_Coupon.isHorizontalScroll()) {

                                    if (!scrollContainer_Coupon.frozen) {
                                        if (!(Math.abs(
                                            scrollContainer_Coupon.pointerY) > 5)) {
                                            scrollContainer_Coupon.pointerY +=
                                                InputManager.getDeltaY();
                                        }
                                    }

                                    if (Math.abs(scrollContainer_Coupon.pointerY) > 5) {
                                        scrollContainer_Coupon.frozen = true;
                                        scrollContainer_Coupon.scrollY +=
                                            InputManager.getDeltaY();
                                        scrollContainer_Coupon.clampY();
                                        scrollContainer_Coupon.velocityY =
                                            ScrollContainer.clampVelocity(InputManager.getDeltaY());
                                    }
                                    scrollContainer_Coupon.pressY +=
                                        Math.abs(InputManager.getDeltaY());
                                }
                            }
                        } else {

                            // pointer is outside of the scroll area
                            scrollContainer_Coupon.frozen = false;
                        }
                    }

                    // Once either axis passes 50 pixels of drag, the current TextItemSprite inside
                    // a LinearLayout's groups is deselected, so the press is not taken as a tap on
                    // release.
                    if ((scrollContainer_Coupon.pressX > 50
                        || scrollContainer_Coupon.pressY > 50)
                        && scrollContainer_Coupon.content instanceof LinearLayout) {
                        LinearLayout linear_coupons =
                            (LinearLayout) scrollContainer_Coupon.content;
                        for (int iter = 0; iter < linear_coupons.items.size(); ++iter) {
                            GroupNode gr_coupon = linear_coupons.getChild(iter);
                            for (int iter2 = 0; iter2 < gr_coupon.children.length; ++iter2) {
                                Widget w1 = gr_coupon.children[iter2];
                                if (w1 instanceof TextItemSprite) {
                                    TextItemSprite tSprite = (TextItemSprite) w1;
                                    if (tSprite == GuiElement.getCurrent()) {
                                        tSprite.setSelected2(false);
                                    }
                                }
                            }
                        }
                    }

                    // The threshold accumulators restart only when a freeze has just ended.
                    if (wasFrozen && !scrollContainer_Coupon.frozen) {
                        scrollContainer_Coupon.pointerX = 0;
                        scrollContainer_Coupon.pointerY = 0;
                    }

                    // Because of short-circuit evaluation, the content sees the move only when the
                    // container was neither frozen before nor froze during this move.
                    if (wasFrozen
                        || scrollContainer_Coupon.frozen
                        || scrollContainer_Coupon.content.onTouchMove(xPos, yPos)) {

                        momentUpdated = true;
                    }

                }

                // A container that took the move returns at once and ends the walk.
                if (momentUpdated) {
                    return true;
                }
            } else if (w instanceof LayoutContainer) {

                boolean isLayContainerHit = false;

                LayoutContainer lay = (LayoutContainer) w;
                float x1 = position.x + x;
                float y1 = position.y + y;

                if (lay.isVisible()) {
                    // Unlike onTouchDown, every layout child receives the move even after one
                    // reports a hit.
                    for (int j = 0; j < lay.children.size(); j++) {
                        GroupNode wid = lay.children.get(j);
                        boolean horizontal_hit =
                            wid.onTouchMove(lay.getX() + x1, lay.getY() + y1);
                        if (horizontal_hit) {
                            isLayContainerHit = true;
                        }
                    }
                }
                if (isLayContainerHit) {
                    return true;
                }
            } else if (w instanceof GroupNode) {
                // The first nested group reached returns its result directly, so children below it
                // get no move.
                return ((GroupNode) w).onTouchMove(position.x + x, position.y + y);
            }
        }

        return repaintScreen;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        GuiElement currentItem = null;
        GroupNode lastHitPtr = null;
        Widget w;
        boolean handled = false;

        int i = children.length - 1;
        for (; i >= 0; i--) {
            // Unlike touch-down and move, invisible children are skipped here, and a group is
            // visible only while running.
            if (!(w = children[i]).isVisible()) {
                continue;
            }
            if (w instanceof ItemView) {
                ItemView itemView = (ItemView) w;
                if (itemView.isHit(position.x + x, position.y + y)) {
                    // A hit ItemView ends the walk with no current item and i set to -1, so no
                    // onHit follows for it.
                    currentItem = null;
                    handled = true;
                    i = -1;
                    break;
                }
            } else if (w instanceof TextItemSprite) {
                TextItemSprite sprite = (TextItemSprite) w;
                if (sprite.isHit(position.x + x, position.y + y)) {
                    currentItem = sprite;
                    handled = true;
                    break;
                }
            } else if (w instanceof ScrollContainer) {
                ScrollContainer sc = (ScrollContainer) w;
                float x1 = position.x + x;
                float y1 = position.y + y;

                boolean momentUpdated = false;

                if ((sc.content != null) && (sc.hitTestScreen(x1, y1))) {

                    boolean wasFrozen = sc.frozen;

                    if (sc.busy) {

                        sc.velocityY = 0;
                        sc.velocityX = 0;
                    }
                    // Every release inside the container ends a freeze, even one caused by
                    // scrolling.
                    sc.frozen = false;

                    // Since frozen was just cleared, the content gets the release when the
                    // container was not frozen or when both drag totals stayed at 50 or less.
                    // Example: a frozen drag with pressX 80 takes the other branch, so the content
                    // never sees the release but the touch counts as handled.
                    if (!(wasFrozen || sc.frozen) || (sc.pressX <= 50 && sc.pressY <= 50)) {
                        sc.clearPress();

                        if (wasFrozen && !sc.frozen) {
                            sc.pointerX = 0;
                            sc.pointerY = 0;
                        }

                        momentUpdated = sc.content.onTouchUp(x1, y1);
                    } else {

                        sc.clearPress();
                        momentUpdated = true; // return handled
                    }
                }

                if (momentUpdated) {
                    currentItem = sc;
                    handled = true;
                    break;
                }
            } else if (w instanceof Slider) {
                Slider slider = (Slider) w;
                // Every slider reached stops dragging, hit or not, and the walk continues past it.
                slider.dragging = false;
            } else if (w instanceof LayoutContainer) {

                boolean isLayContainerHit = false;

                LayoutContainer lay = (LayoutContainer) w;
                float x1 = position.x + x;
                float y1 = position.y + y;

                if (lay.isVisible()) {
                    for (int j = 0; j < lay.children.size(); j++) {
                        GroupNode wid = lay.children.get(j);
                        boolean horizontal_hit =
                            wid.onTouchUp(lay.getX() + x1, lay.getY() + y1);
                        if (horizontal_hit) {
                            isLayContainerHit = true;
                            break;
                        }
                    }
                }
                if (isLayContainerHit) {
                    currentItem = lay;
                    handled = true;
                    i = -1;
                    break;
                }

            } else if (w instanceof GroupNode) {
                // Kept only if the nested group handled the release, for the lastHitGroup
                // comparison below. Like onTouchDown, the first nested group ends the walk.
                lastHitPtr = (GroupNode) w;
                handled = lastHitPtr.onTouchUp(position.x + x, position.y + y);
                if (!handled) {
                    lastHitPtr = null;
                }
                // a nested group always ends the search
                i = -1;
                break;
            }
        }

        // Which check runs depends on global state from onTouchDown: a current GuiElement, else a
        // recorded ScrollContainer, else a lastHitGroup. These checks can only add handling. In
        // the first case onHit fires only when the element under the release is active and
        // containsRect accepts it with the previous tap position.
        if (GuiElement.getCurrent() != null) {
            if (currentItem != null
                && currentItem.isActive()
                && currentItem.containsRect((int) (getX() + x), (int) (getY() + y),
                    InputManager.getPrevTapX(), InputManager.getPrevTapY())) {
                // i is the index of the hit TextItemSprite or ScrollContainer, and -1 when a
                // LayoutContainer was hit.
                onHit(i);
                handled = true;
            }
        } else if (ScrollContainer.getInstance() != null) {
            if (currentItem == ScrollContainer.getInstance() && currentItem.isActive()
                && currentItem.isVisible()) {
                handled = true;
            }
        } else if (lastHitGroup != null) {
            if (lastHitPtr == lastHitGroup && lastHitPtr.isVisible()) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onFocusLost() {
        // Copies the children into a fresh array of childCount entries, calling onFocusLost on
        // each child on the way, and then resets this group's position to its base.
        Widget[] newList = new Widget[childCount];
        for (int i = 0; i < newList.length; i++) {
            newList[i] = children[i];
            children[i].onFocusLost();
        }

        children = newList;
        clearState();
    }

    public void onStart2() {
        // nothing to do
    }

    public void onFrame(float a, float b, float c) {
        // nothing to do
    }

    /**
     * @return true if any visible child contains the given coordinates
     */
    @Override
    public final boolean containsRect(int pointerX, int pointerY, int width, int height) {
        Widget w = null;
        boolean handled = false;

        // Stops at the first visible child that reports containment. The point is offset by this
        // group's truncated position before being passed on.
        for (int i = children.length - 1; i >= 0; i--) {
            w = children[i];

            handled |= (w.isVisible()) && w
                .containsRect(getX() + pointerX, getY() + pointerY, width, height);

            if (handled) {
                break;
            }
        }

        return handled;
    }

    @Override
    public void update(int delta, int parentX, int parentY) {
        // first update children
        Widget widget;
        for (int i = children.length - 1; i >= 0; i--) {
            widget = children[i];
            // Children receive the accumulated offset of all enclosing groups, updated from last
            // to first.
            widget.update(delta, getX() + parentX, getY() + parentY);
        }

        // update the page related stuff
        lastPage = -1;
        if (currentPage != -1) {
            boolean animating = false;
            ItemListCopier page = pages.get(currentPage);
            if (pageSelection == -1) {
                for (int i = 0, len = page.items.size(); i < len; i++) {
                    // |= keeps every item advancing in the same frame instead of stopping at the
                    // first one that still animates.
                    animating |= page.items.get(i).advance(delta);
                }
            } else if (pageSelection < page.items.size()) {
                animating |= page.items.get(pageSelection).advance(delta);
            }

            // Once nothing animates, the page ends: onPageLeave is called, and lastPage stays set
            // until the next update clears it.
            if (!animating) {
                onPageLeave(currentPage);
                lastPage = currentPage;
                currentPage = -1;
            }
        }
    }

    public void releaseFrames() {
        // Calls onShow on each GuiElement child; setRunningState runs it when pendingReset is set.
        for (int i = 0; i < children.length; i++) {
            if (!(children[i] instanceof GuiElement)) {
                continue;
            }

            ((GuiElement) children[i]).onShow();
        }
    }

    /**
     * Sets if a screen is running and registers or removes it.
     * 
     * @param run true to show it else hide it
     */
    public void setRunningState(boolean run) {

        if (run && pendingReset) {
            releaseFrames();
            pendingReset = false;
        }

        if (run || !run) {
            running = run;
            // update children
            for (int i = 0; i < children.length; i++) {
                // Nested groups get the same call, so each one also pushes itself to ScreenManager
                // or removes itself, and runs its own hooks.
                if (children[i] instanceof GroupNode) {
                    ((GroupNode) children[i]).setRunningState(run);
                }
            }
        }

        if (run) {
            ScreenManager.pushScene(this);
            onSuspend();
        } else if (restorable) {
            onResume2();
            ScreenManager.removeScene(this);
            onFocusLost();
        }
    }

    @Override
    public final int getX() {
        // Truncates toward zero, so 12.7 gives 12 and -3.5 gives -3.
        return (int) position.x;
    }

    @Override
    public final int getY() {
        return (int) position.y;
    }

    @Override
    public void clearState() {
        position.copy(basePosition);
    }

    @Override
    public boolean isVisible() {
        // A group is visible exactly while running, so parents skip it in draw and onTouchUp when
        // it is closed.
        return running;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void lockInput() {
        CityManager.getInstance();
        // A lock already held elsewhere is left alone and not recorded, so unlockInput from this
        // node will not release it.
        if (CameraController.getLocked()) {
            return;
        }
        CityManager.getInstance();
        CameraController.setLocked(true);
        inputLocked = true;
    }

    public void unlockInput() {

        if (inputLocked) {

            // keep the lock while the current accident requires it
            if (AccidentManager.getInstance().hasAccident()
                && AccidentManager.getInstance().currentAccident.finished) {
                return;
            }

            CityManager.getInstance();
            CameraController.setLocked(false);

            inputLocked = false;
        }
    }

    /**
     * Called when the screen starts running
     */
    public void onSuspend() {
        // nothing to do
    }

    /**
     * Called before the screen is removed
     */
    public void onResume2() {
        // nothing to do
    }

    public boolean isOverlay() {
        return false;
    }

    public void onEnter2() {
        // nothing to do
    }
 
    public void onLeave() {
        // nothing to do
    }

    /**
     * With no tap this returns true. Otherwise the pointer must lie strictly inside the origin
     * rectangle. Example: with origin (100, 50) and size 200 by 100, pointer (150, 80) gives false
     * and pointer (100, 80) on the edge gives true.
     */
    public boolean isPointerOutside() {
        boolean pointInRangeEvent = false;
        if (InputManager.isTapped()) {
            if (width > 0 && height > 0) {

                if ((PointerInput.getPointerX(0) > originX
                    && PointerInput.getPointerX(0) < (originX + width)
                    && PointerInput.getPointerY(0) > originY
                    && PointerInput.getPointerY(0) < (originY + height))) {
                    pointInRangeEvent = false;
                } else {
                    pointInRangeEvent = true;
                }
            } else {

                // Without a size, each child is asked through containsRect. The result is true
                // only when the loop ends with no child containing the pointer.
                int i = 0;
                int len = children.length;
                for (int children_size = len; i < children_size; ++i) {
                    if (children[i].containsRect(0, 0, PointerInput.getPointerX(0),
                        PointerInput.getPointerY(0))) {
                        pointInRangeEvent = false;
                        break;
                    }
                }
                if (i == len) {
                    pointInRangeEvent = true;
                }
            }
        } else {
            pointInRangeEvent = true;
        }
        return pointInRangeEvent;
    }

    protected String getHelpText() {
        return null;
    }

    public void onLoaded() {
        // nothing to do
    }

    public void onUnload() {
        // nothing to do
    }

    public void onLanguageChanged() {
        // nothing to do
    }

    @Override
    public void update() {
        // Clears both pointer slots and the ScreenManager controller.
        pointerIds[0] = -1;
        pointerIds[1] = -1;
        ScreenManager.getInstance().controller = null;
    }

    /**
     * Counterpart of updatePause: sprites switch to their alternate image and are deselected,
     * scroll containers stop, and groups and layouts recurse.
     */
    protected final void deactivateChildren() {
        for (int i = 0; i < children.length; i++) {
            Widget w = children[i];
            if (w instanceof TextItemSprite) {
                ((TextItemSprite) w).setUseAltImage(true);
                ((TextItemSprite) w).setSelected(false);
            } else if (w instanceof ScrollContainer) {
                ((ScrollContainer) w).stopScroll();
            } else if (w instanceof GroupNode) {
                ((GroupNode) w).deactivateChildren();
            } else if (w instanceof LinearLayout) {
                ((LinearLayout) w).deactivateChildren();
            }
        }
    }

    @Override
    public void dismiss() {
        listener = null;
    }

    public final void setFrozen() {
        flags |= 16;
    }

    public final boolean isFrozen() {
        return (flags & 16) != 0;
    }

    public final void markLoading() {
        // Loading also sets the opening sound id to 24 and the locked bit.
        flags |= 1;
        enterEffect = 24;
        markLocked();
    }

    public final boolean isLoading() {
        return ((flags & 1) != 0);
    }

    public final void markPaused() {
        // Paused also sets the locked bit. Both loading and paused let exitScene animate the
        // opening.
        flags |= 2;
        markLocked();
    }

    public final boolean isPaused() {
        return ((flags & 2) != 0);
    }     

    public final void markDone() {
        flags |= 4;
    }

    public final void markLocked() {
        flags |= 8;
    }

    public final boolean isLocked() {
        return (flags & 8) != 0;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void stopMusic() {
        if (!wasSuspended) {
            return;
        }

        // Undoes startMusic by reopening the main menu through onBack. It runs only after
        // startMusic actually closed it.
        MainMenu.getInstance().onBack();
        wasSuspended = false;
    }

    public final void startMusic() {
        MainMenu mainMenu = MainMenu.getInstance();
        if (!(mainMenu.running)) {
            return;
        }
        // resume closes the main menu; wasSuspended records this so stopMusic can reopen it.
        mainMenu.resume();
        wasSuspended = true;
    }

    @Override
    public boolean draw(float xOffset, float yOffset) {
        // save the renderer state
        int oldClipX = BatchRenderer.getClipX();
        int oldClipY = BatchRenderer.getClipY();
        int oldClipW = BatchRenderer.getClipWidth();
        int oldClipH = BatchRenderer.getClipHeight();
        float cameraZoom = BatchRenderer.getCameraZoom();

        boolean zoomApplied = false;

        // Own alpha tints the children when the tutorial is disabled, when detail textures are
        // disabled, or when alpha is 0. Otherwise the current tint stays in place.
        if ((GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || getAlpha() == 0))
            || !GameConfig.tutorialEnabled) {
            BatchRenderer.setTint(255, 255, 255, getAlpha());
        }

        // Zoom by scale applies when the tutorial or the rim light is off, and either
        // skipZoomOnTouch is off or none of the three touch flags is set.
        if (((GameConfig.tutorialEnabled && !DeviceProfile.rimLightEnabled) || !GameConfig.tutorialEnabled)
            && (!GameConfig.skipZoomOnTouch
                || (!UpgradeMenu2.touchLocked && !MainMenu.touchPressed && !SlideMenuScreen.touchConsumed))) {
            zoomApplied = true;
            BatchRenderer.setCameraZoom(scale * cameraZoom);
        }

        boolean needsClipReset = false;
        // Children are drawn in index order, so later children are drawn on top of earlier ones.
        for (int i = 0; i < children.length; i++) {

            // skip item if it's not visible
            if (!children[i].isVisible()) {
                continue;
            }

            if (GameConfig.vsyncEnabled && UpgradeMenu2.lastState == 1) {
                CityManager cityManager = CityManager.getInstance();
                if (cityManager.homeCity == cityManager.currentCity) {

                    if (TextItemSprite.overrideFlag && MainMenu.touchPressed) {
                        TextItemSprite.spriteRenderer.draw();
                        MainMenu.touchPressed = false;
                        MainMenu.exitPending = true;
                    }

                    if (UpgradeMenu2.touchLocked && pageSwitchEnabled) {
                        // This block casts children 0 to 6 to GuiElement, so it needs at least
                        // seven GuiElement children whenever it runs. Children sharing a group
                        // with one of those seven switch TextItemSprite to batch rendering.
                        if (((GuiElement) children[i]).group == ((GuiElement) children[0]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[6]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[5]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[1]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[3]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[4]).group
                            || ((GuiElement) children[i]).group == ((GuiElement) children[2]).group) {
                            TextItemSprite.useBatchRenderer = true;
                        } else {
                            TextItemSprite.useBatchRenderer = false;
                        }

                        AnimatedSprite.sLastId = ((GuiElement) children[i]).group;

                        if (TextItemSprite.spriteRenderer == null) {
                            TextItemSprite.spriteRenderer = new SpriteInstance(SpriteLoader.getSprite(7), -1);
                        }

                        if (TextItemSprite.overrideFlag
                            && AnimatedSprite.sLastId == ((GuiElement) children[0]).group) {
                            if (!MainMenu.exitPending) {
                                TextItemSprite.spriteRenderer.draw();
                            } else {
                                MainMenu.exitPending = false;
                            }
                        }

                        // A child in the same group as child 0 is skipped while overrideFlag is
                        // set; otherwise the shared sprite renderer is released and acquired again
                        // before that child is drawn.
                        if (AnimatedSprite.sLastId == ((GuiElement) children[0]).group) {
                            if (TextItemSprite.overrideFlag) {
                                continue;
                            }
                            if (TextItemSprite.spriteRenderer != null) {
                                TextItemSprite.spriteRenderer.release();
                            }
                            TextItemSprite.spriteRenderer.acquire();
                        }

                        if (TextItemSprite.useBatchRenderer && TextItemSprite.overrideFlag) {
                            continue;
                        }
                    }
                }
            }

            // A child returns true when it changed the clip, and then the saved clip is put back
            // after the loop.
            needsClipReset |= children[i]
                .draw(getX() + xOffset, getY() + yOffset);

            // After a child in child 6's group is drawn, overrideFlag follows whether lastState is
            // 1, and the shared renderer is flushed.
            if (GameConfig.vsyncEnabled && UpgradeMenu2.touchLocked && pageSwitchEnabled
                && AnimatedSprite.sLastId == ((GuiElement) children[6]).group
                && !TextItemSprite.overrideFlag) {
                if (UpgradeMenu2.lastState == 1) {
                    TextItemSprite.overrideFlag = true;
                } else {
                    TextItemSprite.overrideFlag = false;
                }
                TextItemSprite.spriteRenderer.flush();
            }
        }

        // restore the renderer camera
        if (zoomApplied) {
            BatchRenderer.setCameraZoom(cameraZoom);
        }

        // set default GL parameters for frame
        BatchRenderer.setTint(255, 255, 255, 255);
        if (needsClipReset) {
            BatchRenderer.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }

        boolean specular_state = GameConfig.specularEnabled;
        // The touch flags that gate zoom and the renderer block are cleared after each frame's
        // drawing.
        if (GameConfig.vsyncEnabled) {
            // clear the touch flags after rendering
            SlideMenuScreen.touchConsumed = false;
            UpgradeMenu2.touchLocked = false;
        }
        return false;
    }

}
