/*
 * Screen for one Unit's contracts. openItem sets the unit, shortens its contract durations and
 * points the city camera at it; onBack then opens the screen and builds the sorted list of active
 * units that the previous/next buttons wrap through. While draggedUnit is set, hintButton follows
 * the pointer as a drag icon, and the contract is previewed in and dropped into the first free
 * slot of layout 5. update runs a 5-second slot pulse, a one-second animation per pending reward
 * and a timed tutorial pointer, which draw renders. resume closes the screen and reverses the
 * pauses and locks set by openItem and onBack.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.ContractManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.Lifecycle;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Camera;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.render.RenderConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class ProductionScreen extends GroupNode implements Lifecycle {

    /**
     * World point under the screen center at the contract list's mid-height, as computed by the
     * latest focusCurrentItem call.
     */
    private static float[] focusPoint;
    /**
     * Child 7, reused as the drag icon. It is cached by resetHint and openItem, so cancelDrag and
     * submitReward need one of those to have run first.
     */
    AnimatedSprite hintButton;
    Unit currentItem;
    PanelScreen parentScreen = null;
    Contract draggedUnit = null;
    /**
     * Active units of the current city in ItemComparator order, rebuilt by every onBack.
     */
    private ArrayList<Unit> pieces = new ArrayList<Unit>();
    private boolean dragging = false;
    private boolean hovering = false;
    private boolean transitioning = false; // set during the focus pan; blocks unit cycling
    /**
     * onBack sets this 4250 ms in the past, so the first slot pulse fires 750 ms after opening
     * instead of after 5000 ms.
     */
    private long lastTickTime = -1L;
    /**
     * Only the head of this list is animated, for 1000 ms; update then removes it and the next one
     * starts.
     */
    ArrayList<Contract> pendingRewards = new ArrayList<Contract>();
    /**
     * -1 means the head reward has not started; update stamps the current time on the next frame.
     */
    private long rewardStartTime = -1L;
    private boolean firstLoad = true;
    boolean inputEnabled = true;
    private long lastStepTime = 0L;
    /**
     * Tutorial pointer step: -1 before the first step, 0 and 1 draw the pointer, and 3 stops the
     * sequence.
     */
    private int stepIndex = -1;
    /**
     * True while the tutorial sequence is idle. Each 5-second tick in tutorial mode clears it and
     * rewinds stepIndex to -1, so the pointer animation repeats.
     */
    private boolean stepPending = true;
    int selectedId = -1;
    private int targetId;
    private Vec2 startPoint;
    private Vec2 endPoint;
    /**
     * Wait before leaving each step. Step -1 moves to 0 at once, 0 holds 1500 ms, and 1 and 2 hold
     * 500 ms each, so reaching step 3 takes 2500 ms.
     */
    private static final int[] stepDelays = {1500, 500, 500, 500, 500, 500, 0};

    public ProductionScreen(int i, short[][] corners) {
        super(i, corners);
        markPaused();
        markDone();
        setEffects(-1, 91);
    }

    /**
     * The game camera is moved onto the item only long enough to unproject the list center, then
     * restored. For example, an item at y 100 with focusPoint y 130 gives a destination y of 70.
     * Buttons and input stay disabled until setButtonsEnabled(true) runs, which onBack does.
     */
    private void focusCurrentItem(boolean smooth) {
        if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled) {
            CityManager.getInstance().currentCity.rendered = false;
        }
        CameraController cam = CityManager.getInstance().cityView;
        int panX = cam.viewport[2];
        int panY = cam.viewport[3];
        Vec2 dest = new Vec2();
        float itemX = currentItem.getX();
        float itemY = currentItem.getY();
        CameraController gameCam = GameWorld.getCamera();
        gameCam.savePosition();
        gameCam.setTarget(itemX, itemY, (float) 0);
        int screenCenterY = (int) ((ContractManager.listTop + ContractManager.listBottom) / 2.0F);
        focusPoint = gameCam.unproject(GLLib.getScreenWidth() / 2, screenCenterY);
        // mirror the projected offset so the item ends up at the panel's vertical center
        dest.x = itemX;
        dest.y = itemY - (focusPoint[1] - itemY);
        gameCam.restorePosition();
        Vec2 start = new Vec2(cam.panX, cam.panY);
        int duration;
        if (smooth) {
            // Duration scales with distance over the viewport diagonal. With an 800x600 viewport
            // (diagonal 1000), a distance of 250 gives 500 ms, and a distance of 50 gives 100 ms,
            // which is raised to 300; the cap is 2000 ms.
            float scale = MathUtil.intSqrt(panX * panX + panY * panY);
            duration = GeomUtil.clampInt((int) (Vec2.distance(dest, start) / scale * 2000.0F), 300, 2000);
        } else {
            duration = 100;
        }
        // An animated pan sets transitioning, which onStop clears. setPan instead jumps at once
        // and leaves transitioning unchanged.
        if (firstLoad || smooth) {
            cam.panTo(dest.x, dest.y, duration, 0, 2);
            transitioning = true;
        } else {
            cam.setPan(dest.x, dest.y);
        }
        setButtonsEnabled(false);
        if (smooth) {
            SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
        }
    }

    /**
     * The previous/next buttons (children 0 and 1) turn on only when the list holds more than one
     * unit, so cycling never runs on an empty or single list. Disabling also locks the
     * InputManager.
     */
    private void setButtonsEnabled(boolean enabled) {
        getLayout(5).setActive(enabled);
        getLayout(2).setActive(enabled);
        getChildAsM(3).setActive(enabled);
        getChildAsJ(1).setActive(pieces.size() > 1 ? enabled : false);
        getChildAsJ(0).setActive(pieces.size() > 1 ? enabled : false);
        getWidget(4).setActive(enabled);
        getChildAsM(13).setActive(enabled);
        InputManager.setLocked(!enabled);
    }

    /**
     * Requires currentItem; label 4 is refreshed from the unit's computeMask(27).
     */
    private void resetHint() {
        hintButton = getChildAsM(7);
        getChildAsM(7).setActive(false);
        getLabel(4).setIndexText(currentItem.computeMask(27));
    }

    public static ProductionScreen getInstance() {
        return (ProductionScreen) ScreenManager.getScreen(18);
    }

    /**
     * While this dialog runs, update neither moves the drag icon nor cancels the drag on release.
     */
    public final void submitReward(Contract reward, EnterExitListener callback) {
        CartDialog.getInstance().showCart(reward.slot, reward.slots.toArray(), callback, 230521);
        hintButton.setActive(false);
    }

    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * Closes the screen and undoes the opening steps: the drag is cancelled, input is unlocked,
     * and the accident manager is reactivated and resumed by 1 (openItem paused it). ItemGroup is
     * reactivated, the contract manager is detached, and layers become visible again (onBack
     * paused them). The selection, tint and pending rewards are reset. currentItem must be
     * non-null.
     */
    @Override
    public final void resume() {
        this.cancelDrag();
        this.unlockInput();
        MainMenu.getInstance().onBack();
        CraftPanel.getInstance().resume();
        ReadyPanel.getInstance().resume();
        AccidentManager accidentManager = AccidentManager.getInstance();
        accidentManager.setActive(true);
        accidentManager.resumeBy(1);
        super.resume();
        ContractManager manager = this.currentItem.contractManager;
        manager.screen = null;
        ItemGroup.setActive(true);
        this.selectedId = -1;
        this.currentItem.setTint(255, 255, 255);
        this.currentItem.setLayersFlag(false);
        this.pendingRewards.clear();
        this.rewardStartTime = -1L;
        LayerManager.getInstance().resumeVisible();
        this.inputEnabled = true;
    }

    public final void setSelectedId(int i) {
        this.selectedId = i;
    }

    // handles the previous/next unit buttons
    @Override
    public final void onHit(int arg) {
        if (arg != -1) {
            switch (arg) {
                case 1: // next unit
                    if (!transitioning) {
                        // If the unit is not in the list, indexOf gives -1 and this steps to index
                        // 0. With 3 units, index 2 wraps to 0. Only the shown unit's contract
                        // manager points at this screen, so the old one is detached first.
                        int nxt = pieces.indexOf(currentItem);
                        if (nxt < pieces.size() - 1) ++nxt; else nxt = 0;
                        currentItem.contractManager.screen = null;
                        currentItem = pieces.get(nxt);
                        currentItem.contractManager.screen = this;
                        resetHint();
                        focusCurrentItem(true);
                    }
                    break;
                case 0: // previous unit
                    if (!transitioning) { // prevent double-step during focus pan
                        int prv = pieces.indexOf(currentItem);
                        // Index 0 wraps to the last unit, and -1 from indexOf also lands on the
                        // last unit.
                        if (prv > 0) --prv; else prv = pieces.size() - 1;
                        currentItem.contractManager.screen = null;
                        currentItem = pieces.get(prv);
                        currentItem.contractManager.screen = this;
                        resetHint();
                        focusCurrentItem(true);
                    }
                    break;
            }
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    /**
     * openItem must have run first. This takes UpgradeMenu2's place for input and scene, rebuilds
     * and sorts the unit list, attaches the contract manager to this screen, pauses layer
     * visibility, enables the buttons and makes child 13 the unit's header sprite. onStop calls it
     * as well.
     */
    @Override
    public final void onBack() {
        // The sound plays only while running is false.
        if (!running) SoundManager.playSound(23, GLLib.getScreenWidth() >> 1);
        super.onBack();
        lockInput();
        MainMenu.getInstance().resume();
        resetHint();
        InputManager.replaceListener(UpgradeMenu2.getInstance(), this);
        ScreenManager.replaceScene(UpgradeMenu2.getInstance(), this);
        pieces.clear();
        pieces = CityManager.getInstance().currentCity.getActiveList();
        Collections.sort(pieces, new ItemComparator());
        lastTickTime = TimerManager.getCurrentTime() - (long) 4250;
        currentItem.contractManager.screen = this;
        LayerManager.getInstance().pauseVisible();
        setButtonsEnabled(true);
        if (currentItem.entityId == 41) {
            getChildAsM(3).setAnimId(615);
        } else {
            getChildAsM(3).setAnimId(53);
        }
        currentItem.setHeaderSprite(getChildAsM(13));
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        return true;
    }

    /**
     * The dragged contract goes to the first free target in layout 5, in child order. An empty
     * BoardSlot takes a copy through assignContract; a TroopDeployMenu with no selected unit takes
     * a copy as pendingUnit and requests a target. Other children and occupied slots are skipped,
     * so nothing is placed if none is free. dragging holds the value from the last update, so a
     * drop lands only if the pointer was over element 6 on that frame.
     */
    @Override
    public final boolean onTouchUp(float touchX, float touchY) {
        if (dragging && draggedUnit != null) {
            currentItem.setTint(255, 255, 255);
            LayoutContainer troopList = getLayout(5);
            int i = 0;
            for (; i < troopList.children.size(); ++i) {
                GroupNode slot = troopList.children.get(i);
                if (!(slot instanceof TroopDeployMenu)) {
                    if (slot instanceof BoardSlot) {
                        BoardSlot troopSlot = (BoardSlot) slot;
                        if (troopSlot.getContract() == null) {
                            troopSlot.assignContract(draggedUnit.copyState());
                            break;
                        }
                    }
                    continue;
                }
                TroopDeployMenu arrow = (TroopDeployMenu) slot;
                if (arrow.selectedUnit == null) {
                    arrow.pendingUnit = this.draggedUnit.copyState();
                    arrow.requestTarget();
                    break;
                }
            }
        }
        dragging = false;
        // isPointerOutside is true outside this screen. A tap outside, not taken
        // by a child, closes the screen, except in tutorial mode.
        if (!super.onTouchUp(touchX, touchY) && isPointerOutside() && InputManager.isTapped()) {
            if (!QuestManager.getTutorialMode()) {
                resume();
            }
        }
        return true;
    }

    @Override
    public final void onStart() {
        GameWorld.getCamera().setScale(DeviceProfile.defaultScale);
    }

    /**
     * Reopens through onBack and reshows the contract list. When selectedId is set, children 0 and
     * 1 of each panel whose slot kind matches it fade over 2000 ms. A pending reward ad applies
     * the raised layout from onEnter2. Clearing transitioning lets the previous/next buttons cycle
     * again.
     */
    @Override
    public final void onStop() {
        this.onBack();
        this.currentItem.contractManager.selectedIndex = this.currentItem.contractManager.selectedIndex;
        this.currentItem.contractManager.showScreen(this);
        if (this.selectedId != -1) {
            LayoutContainer panels = getLayout(2);
            int j = 0;
            for (; j < panels.children.size(); ++j) {
                GroupNode child = panels.children.get(j);
                if (!(child instanceof PanelScreen)) continue;
                PanelScreen panel = (PanelScreen) child;
                if (panel.data.slot.kind.getValue() == this.selectedId) {
                    panel.getChildAsM(0).startFade(2000);
                    panel.getChildAsM(1).startFade(2000);
                }
            }
        }

        if (AdsRewardManager.getInstance().pendingRewardAd) {
            onEnter2();
        }
        transitioning = false;
    }

    @Override
    public final void onPause() {}

    @Override
    public final void onResume() {}

    @Override
    public final void update(int delta, int flags, int modState) {
        super.update(delta, flags, modState);
        if (this.currentItem != null) {
            if (!this.dragging || this.draggedUnit == null) {
                this.currentItem.setTint(255, 255, 255);
                this.currentItem.setLayersFlag(false);
            } else {
                // While a drag is over the drop area, the unit's grey level pulses and its layers
                // flag is set; otherwise it returns to white.
                int pulse = GeomUtil.oscillateInt(1000, 150, 255);
                this.currentItem.setLayersFlag(true);
                this.currentItem.setTint(pulse, pulse, pulse);
            }
        }
        // Every 5000 ms, empty troop slots restart their pulse staggered by 75 ms per child index
        // (index 2 starts 150 ms after this frame), and all panels flash together. In tutorial
        // mode this tick also restarts the pointer sequence.
        if (TimerManager.getCurrentTime() >= this.lastTickTime + 5000L) {
            int i;
            LayoutContainer layout;
            if (QuestManager.getTutorialMode()) {
                this.stepIndex = -1;
                this.stepPending = false;
            }
            layout = this.getLayout(5);
            for (i = 0; i < layout.children.size(); ++i) {
                GroupNode child = layout.children.get(i);
                if (child instanceof TroopDeployMenu) {
                    TroopDeployMenu arrow = (TroopDeployMenu) child;
                    if (arrow.selectedUnit == null) {
                        arrow.pulseStart = GLLib.frameTime + i * 75;
                    }
                } else if (child instanceof UpgradeSlot) {
                    UpgradeSlot upgradeSlot = (UpgradeSlot) child;
                    if (upgradeSlot.getContract() == null) {
                        upgradeSlot.glowStartTime = GLLib.frameTime + i * 75;
                    }
                }
            }
            layout = this.getLayout(2);
            for (i = 0; i < layout.children.size(); ++i) {
                GroupNode child = layout.children.get(i);
                if (!(child instanceof PanelScreen)) continue;
                PanelScreen panel = (PanelScreen) child;
                panel.flashStart = GLLib.frameTime;
            }
            this.lastTickTime = TimerManager.getCurrentTime();
        }
        // The head reward is stamped on the first frame it is seen and dropped 1000 ms later, so
        // rewards play one after another.
        if (this.pendingRewards.size() > 0) {
            if (this.rewardStartTime == -1L) {
                this.rewardStartTime = TimerManager.getCurrentTime();
            } else if (TimerManager.getCurrentTime() >= this.rewardStartTime + 1000L) {
                this.pendingRewards.remove(0);
                this.rewardStartTime = -1L;
            }
        }
        if (QuestManager.getTutorialMode() && !this.stepPending) {
            // Step -1 advances at once; later steps wait stepDelays[stepIndex] ms after the last
            // advance.
            if (this.stepIndex == -1 || TimerManager.getCurrentTime() >= this.lastStepTime + (long) stepDelays[this.stepIndex]) {
                ++this.stepIndex;
                this.lastStepTime = TimerManager.getCurrentTime();
                if (this.stepIndex == 0) {
                    LayoutContainer panels = this.getLayout(2);
                    PanelScreen panel = null;
                    // keeps the last panel whose slot kind is 7
                    for (GroupNode child : panels.children) {
                        // Every child of layout 2 is cast to PanelScreen, and the code expects at
                        // least one to have slot kind 7.
                        PanelScreen candidate = (PanelScreen) child;
                        if (candidate.data.slot.kind.getValue() != 7) {
                            candidate = panel;
                        }
                        panel = candidate;
                    }
                    this.targetId = panel.data.slot.kind.getValue();
                    // The tween runs from the panel's center to the center of element 5 of troop
                    // child 0, taken from its screen rectangle plus the layout and child offsets.
                    // It lasts stepDelays[0], which is 1500 ms.
                    float panelX = panels.getX() + panel.position.x + panel.getWidth() / 2;
                    float panelY = panels.getY() + panel.position.y + panel.getHeight() / 2;
                    this.startPoint = new Vec2(panelX, panelY);
                    LayoutContainer troops = this.getLayout(5);
                    GroupNode arrow = (TroopDeployMenu) troops.children.get(0);
                    troops.children.get(0).getElement(5).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
                    float targetX = troops.getX() + arrow.position.x + GeomUtil.tmpInts[0] + (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0]) / 2;
                    float targetY = troops.getY() + arrow.position.y + GeomUtil.tmpInts[1] + (GeomUtil.tmpInts[3] - GeomUtil.tmpInts[1]) / 2;
                    this.endPoint = new Vec2(targetX, targetY);
                    GeomUtil.startTweenPoints(this.startPoint, this.endPoint, 0, stepDelays[0], 0.0f, null);
                }
                // Step 1 retargets from the same start to troop child 1 over 500 ms. Steps 2 and 3
                // only wait, and step 3 sets stepPending to stop advancing.
                if (this.stepIndex > 0 && this.stepIndex <= 1) {
                    LayoutContainer troops = this.getLayout(5);
                    GroupNode arrow = (TroopDeployMenu) troops.children.get(this.stepIndex);
                    troops.children.get(this.stepIndex).getElement(5).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
                    float targetX = troops.getX() + arrow.position.x + GeomUtil.tmpInts[0] + (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0]) / 2;
                    float targetY = troops.getY() + arrow.position.y + GeomUtil.tmpInts[1] + (GeomUtil.tmpInts[3] - GeomUtil.tmpInts[1]) / 2;
                    this.endPoint = new Vec2(targetX, targetY);
                    GeomUtil.startTweenPoints(this.startPoint, this.endPoint, 0, stepDelays[this.stepIndex], 0.0f, null);
                }
                if (this.stepIndex == 3) {
                    this.stepPending = true;
                }
            }
        }
        // dragging is recomputed every frame. It is true only while a contract is dragged, the
        // cart is closed, pointer 0 is inside element 6, and that pointer is down or dragged.
        this.dragging = false;
        if (this.draggedUnit != null && !CartDialog.getInstance().running) {
            int pointerX = PointerInput.getPointerX(0);
            int pointerY = PointerInput.getPointerY(0);
            int kind = this.draggedUnit.slot.kind.getValue();
            // The icon follows pointer 0 and shows the sprite and frame that DropTable returns for
            // the dragged kind.
            this.hintButton.setPosition(pointerX, pointerY);
            this.hintButton.setImageId(DropTable.getSlotCount(kind));
            this.hintButton.setAnimId(DropTable.getBaseAmount(kind));
            this.dragging = this.getElement(6).containsRect(this.getX(), this.getY(), PointerInput.getPointerX(0), PointerInput.getPointerY(0)) && (PointerInput.isPointerDown(0) || PointerInput.isPointerDragged(0));
            if (this.dragging) {
                // hovering holds the previous frame's state, so the preview is added once on
                // entering and removed once on leaving. It targets the same first free slot that
                // onTouchUp would fill.
                if (!this.hovering) {
                    this.hovering = true;
                    LayoutContainer troops = this.getLayout(5);
                    Iterator slots = troops.children.iterator();
                    while (slots.hasNext()) {
                        GroupNode child = (GroupNode) slots.next();
                        if (!(child instanceof TroopDeployMenu)) {
                            if (child instanceof BoardSlot) {
                                BoardSlot boardSlot = (BoardSlot) child;
                                if (boardSlot.getContract() == null) {
                                    boardSlot.showContract(this.draggedUnit, true);
                                    break;
                                }
                            }
                            continue;
                        }
                        TroopDeployMenu arrow = (TroopDeployMenu) child;
                        if (arrow.selectedUnit != null) continue;
                        arrow.bindTarget(this.draggedUnit, true);
                        break;
                    }
                }
            } else if (this.hovering) {
                this.hovering = false;
                LayoutContainer troops = this.getLayout(5);
                Iterator slots = troops.children.iterator();
                while (slots.hasNext()) {
                    GroupNode child = (GroupNode) slots.next();
                    if (!(child instanceof TroopDeployMenu)) {
                        if (child instanceof BoardSlot) {
                            BoardSlot boardSlot = (BoardSlot) child;
                            if (boardSlot.getContract() == null) {
                                boardSlot.showContract(this.draggedUnit, false);
                                break;
                            }
                        }
                        continue;
                    }
                    TroopDeployMenu arrow = (TroopDeployMenu) child;
                    if (arrow.selectedUnit != null) continue;
                    arrow.bindTarget(this.draggedUnit, false);
                    break;
                }
            }
        }
        // Releasing the active pointer ends the drag unless the cart dialog is open.
        if (PointerInput.isPointerReleased(PointerInput.activePointer) && !CartDialog.getInstance().running) {
            this.cancelDrag();
        }
    }

    /**
     * Must run before onBack. Each contract's duration is its table time less the per-type bonus
     * percent, using 0 when the type has no entry; a 60 s contract (60000 ms) with bonus 25
     * becomes 45000 ms. The camera is then focused without smooth timing, this screen becomes the
     * city camera's listener, and accidents and ItemGroup stay paused until resume.
     */
    public final void openItem(Unit unit) {
        this.hintButton = getChildAsM(7);
        this.currentItem = unit;
        Unit item = unit;
        GameWorld world = item.scene;
        int typeId = item.entityId;
        float bonus = !world.bonusByType.containsKey(Integer.valueOf(typeId)) ? 0f : world.bonusByType.get(Integer.valueOf(typeId)).floatValue();
        ContractManager manager = item.contractManager;
        for (int j = 0; j < manager.contracts.length; ++j) {
            Contract contract = manager.contracts[j];
            contract.durationMs = GeomUtil.secondsToMillis(OdsTables.getIntValue(50, 8, contract.contractId));
            contract.durationMs = (int) (((float) contract.durationMs - (float) contract.durationMs * bonus / 100f));
        }
        focusCurrentItem(false);
        CityManager.getInstance().cityView.listener = this;
        AccidentManager accidentManager = AccidentManager.getInstance();
        accidentManager.setActive(false);
        accidentManager.pauseBy(1);
        ItemGroup.setActive(false);
    }

    /**
     * With no current unit, the state is only forwarded. Starting registers this screen as the
     * camera listener. Stopping removes it, except when tutorial and god rays are both on; then
     * the city is marked unrendered instead.
     */
    @Override
    public final void setRunningState(boolean started) {
        if (this.currentItem == null) {
            super.setRunningState(started);
        } else {
            if (started) {
                CameraController cam = CityManager.getInstance().cityView;
                cam.listener = this;
            } else {
                if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled) {
                    CityManager.getInstance().currentCity.rendered = false;
                } else {
                    CityManager.getInstance().cityView.removeListener(this);
                }
            }
            super.setRunningState(started);
        }
    }

    @Override
    public final boolean isPointerOutside() {
        // Unlike onTouchUp's release check in update, this tests pointer 0 against this screen's
        // own rectangle.
        return !this.containsRect(this.getX(), this.getY(), PointerInput.getPointerX(0), PointerInput.getPointerY(0));
    }

    @Override
    protected final String getHelpText() {
        return "production";
    }

    /**
     * Raises the troop list by AdsRewardManager.scaleFactor, and the panel list by 10 when
     * raisePanels is set; onLeave resets only the troop list.
     */
    @Override
    public final void onEnter2() {
        getLayout(5).setOffsetY(-AdsRewardManager.scaleFactor);
        if (GameConfig.raisePanels) {
            getLayout(2).setOffsetY(-10);
        }
    }

    @Override
    public final void onLeave() {
        getLayout(5).setOffsetY(0);
    }

    /**
     * Re-activates child 1 of parentScreen when one is set and resumes both side panels;
     * hintButton must already be cached.
     */
    public final void cancelDrag() {
        hintButton.setActive(false);
        draggedUnit = null;
        if (this.parentScreen != null) {
            this.parentScreen.getChildAsM(1).setActive(true);
        }
        CraftPanel.getInstance().resume();
        ReadyPanel.getInstance().resume();
    }

    /**
     * Grows the array by one and keeps the old entries at the same indices. 3 slots become 4,
     * index 3 stays null, and then the slot widgets are refreshed.
     */
    public final void addSlot() {
        ContractManager manager = this.currentItem.contractManager;
        Contract[] oldList = manager.activeContracts;
        manager.activeContracts = new Contract[manager.activeContracts.length + 1];
        System.arraycopy(oldList, 0, manager.activeContracts, 0, oldList.length);
        manager.refreshSlots(true);
    }

    /**
     * Frame 195 of sprite 8 is centered by subtracting its frame center: a center of (50, 40) on
     * an 800x480 screen draws at (350, 200). Children draw next, then the reward and tutorial
     * icons under the city renderer's camera, which is swapped back afterwards. The result is
     * always false.
     */
    @Override
    public final boolean draw(float parentX, float parentY) {
        Sprite panelSprite = SpriteLoader.getSprite(8);
        int frameX = panelSprite.getFrameX(195);
        int frameY = panelSprite.getFrameY(195);
        int frameW = panelSprite.getFrameW(195);
        int frameH = panelSprite.getFrameH(195);
        int centerX = frameX + frameW / 2;
        int centerY = frameY + frameH / 2;
        panelSprite.drawFrameScaled(195, GLLib.getScreenWidth() / 2 - centerX, GLLib.getScreenHeight() / 2 - centerY, 1f, 1f, 0f);
        super.draw(parentX, parentY);
        Camera savedCamera = BatchRenderer.getCamera();
        BatchRenderer.setCamera(CityManager.getInstance().renderer);
        if (this.pendingRewards.size() > 0) {
            ArrayList rewardSlots = this.pendingRewards.get(0).slots;
            int k = 0;
            for (; k < rewardSlots.size(); ++k) {
                // As progress goes from 0 to 1, the icon moves from 100 px above screen center
                // down to the center, shrinks from full to half scale and fades out.
                float progress = GeomUtil.elapsedSeconds(rewardStartTime, 1000);
                int drawX = RenderConfig.screenWidth / 2;
                int drawY = RenderConfig.screenHeight / 2 - (int) (100f - 100f * progress);
                float scale = 1f - 0.5f * GeomUtil.elapsedSeconds(rewardStartTime, 1000);
                // The fade tint is skipped only when tutorialEnabled and detailTexturesEnabled are
                // both true.
                if (GameConfig.tutorialEnabled && !DeviceProfile.detailTexturesEnabled || !GameConfig.tutorialEnabled) {
                    BatchRenderer.setTint(255, 255, 255, 255 - (int) (progress * 255f));
                }
                int typeVal2 = ((DropTable) rewardSlots.get(k)).kind.getValue();
                SpriteLoader.getSprite(DropTable.getSlotCount(typeVal2)).drawFrameScaled(DropTable.getBaseAmount(typeVal2), drawX, drawY, scale, scale, 0f);
                BitmapFont font = FontManager.getPrimaryFontSprite();
                // The font's first palette is saved and restored around the amount text so later
                // text keeps its colours.
                int savedPalette = font.activePalette[0];
                font.setAllPalettes(0);
                font.drawTextScaled("-" + ((DropTable) rewardSlots.get(k)).count.getValue(), drawX, drawY, 10, scale, -1);
                font.setAllPalettes(savedPalette);
                BatchRenderer.setTint(255, 255, 255, 255);
            }
        }
        if (QuestManager.getTutorialMode()) {
            switch (this.stepIndex) {
                case 0:
                case 1: {
                    // Only steps 0 and 1 draw the target kind's icon at startPoint, at alpha 175
                    // under the same tint condition.
                    if (GameConfig.tutorialEnabled && !DeviceProfile.detailTexturesEnabled || !GameConfig.tutorialEnabled) {
                        BatchRenderer.setTint(255, 255, 255, 175);
                    }
                    SpriteLoader.getSprite(DropTable.getSlotCount(this.targetId)).drawFrameOrigin(DropTable.getBaseAmount(this.targetId), this.startPoint.x, this.startPoint.y);
                    BatchRenderer.setTint(255, 255, 255, 255);
                }
            }
        }
        BatchRenderer.setCamera(savedCamera);
        return false;
    }
}
