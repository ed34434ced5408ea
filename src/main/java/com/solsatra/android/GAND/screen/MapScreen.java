/*
 * Manages a screen with two looping side animations and optional reward spawns. onBack trims
 * children to the count captured at construction and locks input. It turns the quest manager off,
 * creates the left and right animation players at elements 0 and 1, and fills label 8 with
 * selectedIndex when one is set. update and draw advance and draw those players only while both
 * exist. resume spawns rewards when an index is selected and the screen is running. It then resets
 * per-visit state, resets and drops both players, turns the quest manager back on and dispatches
 * quest event 155. In tutorial mode, onBack adds a hint on button 6, and resume calls the hint
 * overlay's resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.AnimationPlayer;

import java.util.ArrayList;

public final class MapScreen extends GroupNode {
    LinearLayout leftHandle;
    LinearLayout rightHandle;
    private AnimationPlayer sprite;
    /**
     * Child count taken in initialize(). onBack truncates children back to this count, dropping
     * any added later.
     */
    int itemCount;
    public static boolean mapActive = false;
    private boolean dragging;
    private AnimationPlayer leftSprite;
    private AnimationPlayer rightSprite;
    int selectedIndex;
    /**
     * effectStart and effectEnd are the amounts spawned as collectable types 4 and 3 in resume().
     */
    int effectStart;
    int effectEnd;
    private boolean released;
    /**
     * Cleared on every resume().
     */
    ArrayList<Integer> selectedList;

    public MapScreen(int i, short aS[][]) {
        super(i, aS);
        this.selectedIndex = -1;
        this.selectedList = new ArrayList<>();
        this.dragging = false;
        this.released = false;
        markLocked();
        initialize();
    }

    /**
     * The copy made by setHighlighted resets its own selection state and re-runs initialize()
     * instead of copying these fields from the source screen.
     */
    private MapScreen(MapScreen screen, boolean flag) {
        super(screen, flag);
        this.selectedIndex = -1;
        this.selectedList = new ArrayList<>();
        this.dragging = false;
        this.released = false;
        initialize();
    }

    private void initialize() {
        // Read after super() so it reflects the children built from the layout data.
        this.itemCount = this.children.length;
        this.sprite = new AnimationPlayer();
        this.sprite.setData(SpriteLoader.getSprite(8));
        getAnimatedSprite(3).fillBounds(new int[4], 0, 0);
        this.leftHandle = new LinearLayout(0);
        this.rightHandle = new LinearLayout(0);
    }

    public static MapScreen getInstance() {
        return (MapScreen) ScreenManager.getScreen(93);
    }

    @Override
    public final Widget setHighlighted(boolean flag) {
        // Returns a new screen object; this one is not changed.
        return new MapScreen(this, flag);
    }

    @Override
    public final void resume() {
        if (QuestManager.getTutorialMode()) {
            HintOverlay.getInstance().resume();
        }
        // Rewards spawn only when something is selected and the screen is running. Both appear at
        // the position of layout 18, where the reward panels stand.
        if (this.selectedIndex != -1 && this.running) {
            GuiElement spawnPoint = getElement(18);
            Collectable.spawn(4, this.effectStart, spawnPoint.getX(), spawnPoint.getY(), false);
            Collectable.spawn(3, this.effectEnd, spawnPoint.getX(), spawnPoint.getY(), false);
            AnalyticsTracker.onSessionStart();
        }
        this.dragging = false;
        this.released = false;
        // Drag, release and selection state are reset before the base resume, so each visit starts
        // empty.
        this.selectedList.clear();
        super.resume();
        ScreenManager.getInstance().nextEvent();
        // The two players are always created and dropped together, so checking both keeps them
        // paired.
        if (this.leftSprite != null && this.rightSprite != null) {
            this.leftSprite.reset();
            this.rightSprite.reset();
            this.rightSprite = null;
            this.leftSprite = null;
        }
        QuestManager.getInstance().enabled = true;
        QuestManager.getInstance().dispatchEvent(155, 0, 0, 0, 0);
        this.leftHandle.onFocusLost();
        this.rightHandle.onFocusLost();
    }

    @Override
    public final void onHit(int i) {
        switch (i) {
            case 6:
                // resume() already dispatches event 155, so a button-6 hit dispatches it twice.
                resume();
                QuestManager.getInstance().dispatchEvent(155, 0, 0, 0, 0);
                return;
            default:
                return;
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        return true;
    }

    @Override
    public final void onBack() {
        ScreenManager.getInstance().updateOverlays();
        // Truncation happens before super.onBack() so the base class only sees the layout's own
        // children.
        truncateChildren(this.itemCount);
        super.onBack();
        lockInput();
        SoundManager.resetVolumes();
        // Both players are rebuilt only when both are null. After a resume they are null again, so
        // each onBack after a resume recreates them.
        if (this.leftSprite == null && this.rightSprite == null) {
            GuiElement leftAnchor = getElement(0);
            this.leftSprite = new AnimationPlayer();
            this.leftSprite.setData(SpriteLoader.getSprite(8));
            this.leftSprite.play(36, -1);
            this.leftSprite.setPosition(leftAnchor.getX(), leftAnchor.getY());
            GuiElement rightAnchor = getElement(1);
            this.rightSprite = new AnimationPlayer();
            this.rightSprite.setData(SpriteLoader.getSprite(8));
            this.rightSprite.play(35, -1);
            this.rightSprite.setPosition(rightAnchor.getX(), rightAnchor.getY());
        }
        QuestManager.getInstance().enabled = false;
        setPageIndex(0);
        if (QuestManager.getTutorialMode()) {
            SlideMenuScreen.getInstance().slide(false, true);
        }
        if (this.selectedIndex != -1) {
            // Text 16618 gets selectedIndex appended. Its parts and the built string are passed
            // together, so the label receives both the arguments and the final text.
            MessageBuilder message = TextManager.getTextHolder(16618).appendNumber(this.selectedIndex, 1);
            ArrayList<TextArg> parts = message.parts;
            String text = message.build();
            getLabel(8).setItemsAndText(16618, parts, text);
        }
        if (QuestManager.getTutorialMode()) {
            HintOverlay.getInstance().showFor(this, getButton(6), null);
            HintOverlay.getInstance().setArrowSide(0);
            HintOverlay.getInstance().visible = true;
        }
    }

    @Override
    public final void update(int dt, int parentX, int parentY) {
        // Players advance before the children update, and only while both exist.
        if (!(this.rightSprite == null || this.leftSprite == null)) {
            this.leftSprite.update(dt);
            this.rightSprite.update(dt);
        }
        super.update(dt, parentX, parentY);
    }

    @Override
    public final boolean isPointerOutside() {
        // Same outside test as the other panels, with the origin from sized view 2 and the
        // screen's own width and height.
        SizedView bounds = getSizedView(2);
        int i = bounds.getX();
        int j = bounds.getY();
        int right = getWidth() + i;
        int bottom = getHeight() + j;
        return PointerInput.getPointerX(PointerInput.activePointer) < i || PointerInput.getPointerX(PointerInput.activePointer) > right || PointerInput.getPointerY(PointerInput.activePointer) < j || PointerInput.getPointerY(PointerInput.activePointer) > bottom;
    }

    @Override
    public final boolean draw(float x, float y) {
        // The camera is set up first. The side players are drawn before the children.
        setupCamera();
        if (!(this.rightSprite == null || this.leftSprite == null)) {
            this.leftSprite.draw2();
            this.rightSprite.draw2();
        }
        super.draw(x, y);
        return true;
    }
}
