/*
 * Collects touch and key input reported through addFlags, the coordinate setters and queueEvent,
 * and turns it into one snapshot per frame in update(). update() then passes that snapshot to the
 * registered TouchHandler listeners, starting at the end of the list. Flags are double-buffered:
 * addFlags ORs bits into pendingFlags under the class lock, and update() copies them into
 * activeFlags, which hasFlag, isTapped, isReleased and the other queries read for the rest of the
 * frame. Listener removal is deferred through pendingRemovals and applied only inside update(), so
 * the list is never changed while it is being walked. init() must run before any listener method,
 * because it creates both lists; handleBack and handleMenuKey route the back and menu keys to
 * whichever screen is showing.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.accident.TouchHandler;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.CoordinateOverlay;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.AchievementsScreen;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.ConfirmExitPanel;
import com.solsatra.android.GAND.screen.ConnectScreen;
import com.solsatra.android.GAND.screen.DialogPopup;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.HermesGiftDialog;
import com.solsatra.android.GAND.screen.HermesGiftingPopup;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.IapLoadingScreen;
import com.solsatra.android.GAND.screen.IdleTimeoutScreen;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.LeaderboardMenu;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.InfoPanel;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.OptionsScreen2;
import com.solsatra.android.GAND.screen.PlayScreen;
import com.solsatra.android.GAND.screen.PopupWidget;
import com.solsatra.android.GAND.screen.QuestScreen;
import com.solsatra.android.GAND.screen.RestartScreen;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.RewardPanel;
import com.solsatra.android.GAND.screen.RewardPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.StartScene;
import com.solsatra.android.GAND.screen.StoreScreen;
import com.solsatra.android.GAND.screen.ToastScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.VisitFriendHud;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.PauseScreen;
import com.solsatra.android.GAND.state.ScreenFactory;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.igp.IgpManager;
import com.solsatra.platform.permission.Marshmallow;

import java.util.ArrayList;

public final class InputManager {
    // Flag bits: 1 = touch down, 2 = move, 4 = release.
    private static int newFlags;
    /**
     * Coordinates written by the setters; reset() sets the press, move and tap pairs to -1.
     */
    private static int pressX, pressY;
    private static int moveX, moveY;
    private static int tapX, tapY;
    /**
     * Current pointer position; each update() copies it into lastX/lastY after working out
     * deltaX/deltaY from the previous copy.
     */
    private static int pointerX, pointerY;
    /**
     * On a touch-down frame update() takes the delta from scrollX/scrollY instead of from a
     * position difference.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Bits OR-ed together by addFlags since the last update(); read and written only under the
     * class lock, which both addFlags and update() take.
     */
    private static int pendingFlags;
    /**
     * Snapshot of pendingFlags taken by update(); every flag query reads this value for the rest
     * of the frame.
     */
    private static int activeFlags;
    private static int lastX, lastY;
    /**
     * Copies of the press, move and tap coordinates taken in each update(), so queries later in
     * the frame see the values that frame was processed with even if the setters run again.
     */
    private static int prevPressX;
    private static int prevPressY;
    private static int prevMoveX;
    private static int prevMoveY;
    private static int prevTapX;
    private static int prevTapY;
    private static int deltaX, deltaY;
    /**
     * True from a touch-down until the release, or until a move lands 50 or more pixels from the
     * press point on either axis; isHeldLongerThan requires it.
     */
    private static boolean active;
    private static ArrayList<TouchHandler> listeners;
    /**
     * Handlers queued by scheduleRemoval; they leave listeners only when update() calls
     * removePendingListeners.
     */
    private static ArrayList<TouchHandler> pendingRemovals;
    /**
     * Points queued by queueEvent under a lock on this list; update() moves them into
     * dispatchEvents, which getDispatchEvents returns until the next update().
     */
    private static ArrayList<Point2> pendingEvents = new ArrayList<>();
    private static ArrayList<Point2> dispatchEvents = new ArrayList<>();
    private static boolean minimizeRequested;
    private static boolean backPressed;
    private static String pendingText;
    /**
     * While set, addFlags and handleKey drop their input instead of buffering it, and update()
     * returns before taking a snapshot.
     */
    private static boolean locked;
    public static boolean inMenu;
    public static long lastPressTime = 0L;
    /**
     * Drawn each frame by update() while DeviceProfile.softParticlesEnabled is set.
     */
    private static CoordinateOverlay touchHelper = new CoordinateOverlay();

    /**
     * Appends the handler unless it is null or already present. Adding a handler that was
     * scheduled for removal cancels that removal. Returns false only for null; a duplicate returns
     * true without a second entry.
     */
    public static boolean addListener(TouchHandler handler) {
        boolean added = true;
        if (handler == null) {
            added = false;
        } else {
            if (pendingRemovals.contains(handler)) {
                pendingRemovals.remove(handler);
            }

            if (!listeners.contains(handler)) {
                added = listeners.add(handler);
            }
        }

        return added;
    }

    /**
     * Inserts replacement just before existing, so dispatch, which runs from the end of the list,
     * reaches existing first and replacement right after it. Example: with [A, B],
     * replaceListener(B, C) gives [A, C, B] and the dispatch order B, C, A. If existing is not
     * registered, replacement is appended. A null existing falls back to addListener, and a null
     * replacement changes nothing but still returns true.
     */
    public static boolean replaceListener(TouchHandler existing, TouchHandler replacement) {
        boolean result = true;
        if (existing == null) {
            result = addListener(replacement);
        } else if (replacement != null) {
            // Remove any earlier copy first, so the handler ends up in the list once, at the new
            // position.
            if (listeners.contains(replacement)) {
                listeners.remove(replacement);
            }

            if (listeners.contains(existing)) {
                int index = listeners.indexOf(existing);
                listeners.add(index, replacement);
            } else {
                listeners.add(replacement);
            }

            if (pendingRemovals.contains(replacement)) {
                pendingRemovals.remove(replacement);
            }
        }

        return result;
    }

    public static void setPendingText(String text) {
        pendingText = text;
    }

    /**
     * Synchronizes on pendingEvents, the same lock update() takes when it drains the list.
     */
    public static void queueEvent(int x, int y) {
        synchronized (pendingEvents) {
        	pendingEvents.add(new Point2(x, y));
        }
    }

    /**
     * Index 0 is the last slot the dispatch loop visits, so this handler sees input only if every
     * other handler leaves it unconsumed.
     */
    public static void addListenerAtFront(TouchHandler handler) {
        if (handler != null) {
            if (!listeners.contains(handler)) {
                listeners.add(0, handler);
            }

            if (pendingRemovals.contains(handler)) {
                pendingRemovals.remove(handler);
            }
        }

    }

    /**
     * reset() does not touch the lists; calling init() again discards every registered listener
     * and every pending removal.
     */
    public static void init() {
        reset();
        listeners = new ArrayList();
        pendingRemovals = new ArrayList();
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    /**
     * The same handler is queued at most once; it stays registered until the next
     * removePendingListeners pass.
     */
    public static void scheduleRemoval(TouchHandler handler) {
        if (handler != null && !pendingRemovals.contains(handler)) {
            pendingRemovals.add(handler);
        }

    }

    /**
     * newFlags keeps only the bits from the latest call, while pendingFlags ORs together every
     * call since the last update(). A down and a release reported within one frame therefore both
     * show up in that frame.
     */
    public static void addFlags(int flags) {
        if (!locked) {
            synchronized (InputManager.class) {
                newFlags = flags;
                pendingFlags |= newFlags;
            }
        }

    }

    public static void setPressX(int value) {
        pressX = value;
    }

    public static void setPressY(int value) {
        pressY = value;
    }

    public static void setMoveX(int value) {
        moveX = value;
    }

    public static void setMoveY(int value) {
        moveY = value;
    }

    public static void setTapX(int value) {
        tapX = value;
    }

    public static void setTapY(int value) {
        tapY = value;
    }

    public static void setPointerX(int value) {
        pointerX = value;
    }

    public static void setPointerY(int value) {
        pointerY = value;
    }

    public static void setScrollX(int value) {
        scrollX = value;
    }

    public static void setScrollY(int value) {
        scrollY = value;
    }

    /**
     * True if any bit of the argument is set; for example, hasFlag(6) is true on either a move
     * frame or a release frame.
     */
    public static boolean hasFlag(int flag) {
        return (activeFlags & flag) != 0;
    }

    /**
     * lastPressTime is stamped on touch down, so the time measured is since this press.
     */
    public static boolean isHeldLongerThan(int duration) {
        // Also requires a move frame and a press that is still within the 50-pixel limit, not just
        // elapsed time.
        return hasFlag(2) && active && TimerManager.getCurrentTime() - lastPressTime >= duration;
    }

    /**
     * keySoftRight only sets minimizeRequested, which handleBack clears. keyMenu or code 22 only
     * sets backPressed, which handleMenuKey clears. Up and down zoom the city view by 0.1 per
     * press.
     */
    public static void handleKey(int keyCode) {
        if (!locked) {
            if (keyCode == RenderConfig.keySoftRight) {
                minimizeRequested = true;
            }

            if (keyCode == RenderConfig.keyMenu || keyCode == 22) {
                backPressed = true;
            }

            if (keyCode == RenderConfig.keyUp) {
                CityManager.getInstance().cityView.zoomBy(0.1f);
            } else if (keyCode == RenderConfig.keyDown) {
                CityManager.getInstance().cityView.zoomBy(-0.1f);
            }
        }
    }

    public static void update() {
        if (locked) return;

        // dispatchEvents is cleared first so that it holds only the points queued since the
        // previous frame.
        synchronized (pendingEvents) {
            dispatchEvents.clear();
            int len = pendingEvents.size();
            for (int i = 0; i < len; ++i) {
                dispatchEvents.add(pendingEvents.get(i));
            }
            pendingEvents.clear();
        }
        // Applies removals queued since the last frame before this frame's dispatch.
        removePendingListeners();
        synchronized (InputManager.class) {
            // Example: if the last addFlags call reported 3 (down and move), this frame gets every
            // accumulated bit, and the next frame starts from 3 & -6 = 2. A held finger therefore
            // keeps producing move frames without new reports until addFlags is called again.
            activeFlags = pendingFlags;
            // Carry the last reported flags over, without the one-shot down (1) and release (4) bits
            pendingFlags = newFlags & -6;
        }
        int curX = pointerX;
        int curY = pointerY;
        // A down frame takes its delta from the scroll values. A move or release frame takes it
        // from the pointer's change; for example, lastX 100 and pointerX 112 give deltaX 12. Other
        // frames report no movement.
        if (hasFlag(1)) {
            deltaX = scrollX;
            deltaY = scrollY;
        } else if (hasFlag(6)) {
            deltaX = curX - lastX;
            deltaY = curY - lastY;
        } else {
            deltaX = 0;
            deltaY = 0;
        }

        lastX = curX;
        lastY = curY;
        if (hasFlag(1)) {
            active = true;
        }

        // Example: a press at (10, 10) and a move to (70, 20) give dx 60, so active becomes false
        // and isHeldLongerThan stays false for the rest of that gesture.
        if (hasFlag(2) && active) {
            int dx = moveX - pressX;
            int dy = moveY - pressY;
            active = Math.abs(dx) < 50 && Math.abs(dy) < 50;
        }

        // A release ends the press and tells QuestManager, if one exists.
        if (hasFlag(4)) {
            active = false;
            if (QuestManager.getInstance() != null) QuestManager.getInstance().dispatchEvent(117, 0, 0, 0, 0);
        }

        // These snapshots feed isTapped, isMoved and the prev getters.
        prevPressX = pressX;
        prevPressY = pressY;
        prevMoveX = moveX;
        prevMoveY = moveY;
        prevTapX = tapX;
        prevTapY = tapY;
        if (activeFlags != 0) {
            // Dispatch from the topmost listener down until one consumes the event
            for (int i = listeners.size() - 1; i >= 0; --i) {
                // One handler can receive down, move and release in the same frame, and it counts
                // as consuming if any of those callbacks returns true. Coordinates are always
                // passed as 0; positions are available through the getters.
                TouchHandler th = listeners.get(i);
                boolean consumed = false;

                if (hasFlag(1)) {
                    consumed |= th.onTouchDown(0, 0);
                }

                if (hasFlag(2)) {
                    consumed |= th.onTouchMove(0, 0);
                }

                if (hasFlag(4)) {
                    consumed |= th.onTouchUp(0, 0);
                }

                if (consumed) break;
            }
        }

        if(GLLib.getPlatformId()==17){
        	// The cheat flag is read but has no effect
        	String cpt = GLLib.midlet.getAppProperty("Enable-Cheat");
        	if("1".equals(cpt)) {
        	}
        }
        
        // Feeds the active pointer's position to CoordinateOverlay and queues touchHelper on
        // render layer 116 for this frame.
        if(DeviceProfile.softParticlesEnabled) {
        	CoordinateOverlay.selectTarget(PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer));
        	RenderLayers.addDrawable(touchHelper, 116);
        }
        // A second pass removes handlers that scheduled their own or another handler's removal
        // during dispatch.
        removePendingListeners();
    }

    /**
     * Resets per-gesture state only: the listener lists, queued points, locked, pendingText and
     * the back and minimize requests are left as they are. lastX/lastY take the current pointer
     * position so that the first delta after a reset is not a jump from an old position.
     */
    public static void reset() {
        newFlags = 0;
        pressX = -1;
        pressY = -1;
        moveX = -1;
        moveY = -1;
        tapX = -1;
        tapY = -1;
        scrollX = scrollY = 0;
        pendingFlags = 0;
        activeFlags = 0;
        lastX = pointerX;
        lastY = pointerY;
        prevPressX = -1;
        prevPressY = -1;
        prevMoveX = -1;
        prevMoveY = -1;
        prevTapX = -1;
        prevTapY = -1;
        deltaX = 0;
        deltaY = 0;
        active = false;
    }

    public static boolean isReleased() {
        return hasFlag(4);
    }

    /**
     * A tap needs a release this frame, a hold time of at most 500 as measured by TimerManager,
     * and a release point less than 20 pixels from the press point on both axes. Example: press
     * (100, 100), tap (110, 95) and a hold of 300 give true. A negative hold time, meaning the
     * clock is behind lastPressTime, gives false.
     */
    public static boolean isTapped() {
        boolean tapped = false;
        int holdTime = (int) (TimerManager.getCurrentTime() - lastPressTime);
        if (holdTime >= 0) {
            int dx = prevTapX - prevPressX;
            int dy = prevTapY - prevPressY;
            tapped = (Math.abs(dx) < 20) && (Math.abs(dy) < 20);
            tapped &= holdTime <= 500;
            tapped &= hasFlag(4);
        }

        return tapped;
    }

    /**
     * Compares the current pointer position, not the tap point, against the press point, using
     * more than 20 pixels on either axis.
     */
    public static boolean isMoved() {
        int dx = lastX - prevPressX;
        int dy = lastY - prevPressY;
        return Math.abs(dx) > 20 || Math.abs(dy) > 20;
    }

    /**
     * Empties pendingRemovals completely; a handler that is no longer in listeners is simply
     * skipped.
     */
    private static void removePendingListeners() {
        for (int i = pendingRemovals.size() - 1; i >= 0; --i) {
            TouchHandler th = pendingRemovals.remove(i);
            listeners.remove(th);
        }

    }

    public static boolean isBackPressed() {
        return backPressed;
    }

    /**
     * Clears backPressed first, so the request is used up even when nothing else happens, for
     * example during loading. While the options or start scene runs or a scene change is pending,
     * the only possible action is toggling the options screen. Otherwise main menu button 2 is
     * triggered, but only when it is visible and none of the listed popups is running.
     */
    public static void handleMenuKey() {
        backPressed = false;
        if (StateManager.getInstance().isLoading) {
            return;
        }
        
        boolean isActive = OptionsScreen2.getInstance().running || StartScene.getInstance().running || ScreenManager.getInstance().sceneChanged;
        
        if (isActive) {
            if (!ScreenManager.getInstance().isOverlayExclusive() && !ScreenManager.getInstance().sceneChanged && OptionsScreen2.getInstance().running) {
                OptionsScreen2.getInstance().play(true);
            }

        } else if (!ScreenManager.getInstance().isOverlayExclusive() && !HintOverlay.getInstance().visible) {
            MainMenu mainMenu = MainMenu.getInstance();
            boolean isActivated = mainMenu.running && mainMenu.getButton(2).isVisible() && !HermesGiftingPopup.getInstance().running
                    && !RewardPanel.obtain().running && !ShopMenuScreen.getInstance().running
                    && !IdleTimeoutScreen.getInstance().running;

            if (isActivated) {
                ScreenManager.getInstance().updateVisible();
                MainMenu.getInstance().onHit(2);
            }
        }

    }

    public static String getPendingText() {
        return pendingText;
    }

    /**
     * Clears minimizeRequested, then ignores the key while a permission request is pending or
     * screens are not loaded. During loading it minimizes the app. Otherwise the first matching
     * branch below wins, so the order of the branches sets the priority: dialogs and popups are
     * checked before the city and state fallbacks.
     */
    public static void handleBack() {
        minimizeRequested = false;
        if (Marshmallow.isRequestPending() || !ScreenManager.isLoaded()) return;


        if (!StateManager.getInstance().isLoading) {
            if (StateManager.getInstance().currentState instanceof ScreenFactory) {
                GLLib.platformRequest("MIDlet://minimize");
                return;
            }

            if (IgpManager.isRunning()) {
                // While the IGP screen runs, the key is handed to PauseScreen through pendingKey
                // instead of being handled here.
                PauseScreen.getInstance().pendingKey = 26;
                return;
            }
            if (ItemDialog.obtain().running) {
                ItemDialog.obtain().close();
            } else if (DialogPopup.getInstance().running) {
                DialogPopup.getInstance().close();
            } else if (IapLoadingScreen.getIapLoadingScreen().running || LeaderboardMenu.getInstance().running || IdleTimeoutScreen.getInstance().running) {
                if (inMenu) {
                    IdleTimeoutScreen.getInstance().close();
                    ItemDialog.withItemId(6156).onBack();
                } else {
                    ItemDialog.withItemId(16616).onBack();
                }
            } else if (RestartScreen.getInstance().running) {
                // The back key is swallowed while the restart screen runs.
                return;
            } else if (RewardPopup.getInstance().running) {
                RewardPopup.getInstance().onHit(12);
            } else if (AchievementsScreen.getInstance().running) {
                UpgradeMenu2.getInstance().setLocked(false);
                AchievementsScreen.getInstance().play(true);
            } else if (ResultPopup.getInstance().running) {
                ResultPopup.getInstance().close();
            } else if (RewardPanel.obtain().running) {
                RewardPanel.obtain().close();
            } else if (StoreScreen.getInstance().running && !TextManager.isLanguageSet()) {
                ItemDialog.withItemId(16616).onBack();
            } else if (OnlineManager.isBanned()) {
                PlayScreen.getInstance().onBack();
            } else if (OnlineManager.hasOptionalUpdate() && ConnectScreen.getInstance().running) {
                StatsReporter.trackSectionEvent(274647, 238556);
                ConnectScreen.getInstance().close();
            } else if (OnlineManager.hasMandatoryUpdate() && ToastScreen.getInstance().running) {
                GLLib.platformRequest("MIDlet://minimize");
            }else if (AccidentManager.getInstance().isGoodAccidentActive()) {
                if (!(AccidentManager.getInstance().currentAccident).finished) {
                    if (ConfirmExitPanel.obtain().running) {
                        ConfirmExitPanel.obtain().close();
                    } else {
                        GameHudScene.getInstance().onHit(3);
                    }
                } else {
                    PlayScreen.getInstance().onBack();
                }
            } else if (ShopMenuScreen.getInstance().running) {
                ItemDialog.withItemId(16616).onBack();
            } else if (PopupWidget.getInstance().running) {
                ItemDialog.withItemId(16616).onBack();
            }
            else {
                // In the home city, the info panel closes first. Then isBlocking sends the key to
                // PlayScreen; otherwise ScreenManager.goBack runs, and only when it returns true
                // is the key routed to the offline store, the gifting popup or board placement.
                // Visiting another city uses the scene stack or the visit HUD instead.
                CityManager cityMgr = CityManager.getInstance();
                boolean isCity = (cityMgr.homeCity == cityMgr.currentCity);
                if (isCity) {
                    boolean hasOverlay = InfoPanel.getInstance().isActive();
                    if (hasOverlay) {
                        InfoPanel.getInstance().close();
                    } else {
                        if (isBlocking()) {
                            PlayScreen.getInstance().onBack();
                        } else {
                            if (ScreenManager.getInstance().goBack()) {
                                OfflineStoreScreen offlineStore = OfflineStoreScreen.getInstance();
                                if (offlineStore.running && !QuestManager.getTutorialMode()) {
                                    if (offlineStore.getButton(8).isVisible()) {
                                        offlineStore.onHit(8);
                                    } else {
                                        PlayScreen.getInstance().onBack();
                                    }
                                } else if (HermesGiftingPopup.getInstance().running) {
                                    HermesGiftingPopup.getInstance().onHit(8);
                                } else {
                                    BoardPlacementScreen boardScreen = BoardPlacementScreen.getInstance();
                                    if (boardScreen.running) {
                                        if (boardScreen.getButton(4).isVisible() && !QuestManager.getTutorialMode()) {
                                            boardScreen.onHit(4);
                                        } else {
                                            PlayScreen.getInstance().onBack();
                                        }
                                    } else if (!(StateManager.getInstance().currentState instanceof GameScreen2)) {
                                        PlayScreen.getInstance().onBack();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (StateManager.getInstance().currentState instanceof GameScreen) {
                        if (ScreenManager.hasVisibleScene()) {
                            ScreenManager.getInstance().goBack();
                        } else {
                            VisitFriendHud.getInstance().onHit(2);
                        }
                    } else if (StateManager.getInstance().currentState instanceof LevelState) {
                        PlayScreen.getInstance().onBack();
                    }
                }
            }
        } else {
            GLLib.platformRequest("MIDlet://minimize");
        }
    }

    /**
     * Any single condition is enough. Quest 24 is looked up on every call, but its fields are read
     * only when every earlier condition is false, because || stops at the first true one.
     */
    public static boolean isBlocking() {
        Quest quest = QuestManager.getInstance().getQuestById(24);
        return (StateManager.getInstance().currentState instanceof LevelState) ||
                (HintOverlay.getInstance().visible && !ScreenManager.getInstance().hasActiveOverlay()) ||
                (PopupWidget.getInstance().running) ||
                (HermesGiftDialog.getInstance().running) ||
                (StateManager.getInstance().isLoading) ||
                ((quest.allObjectivesDone() && quest.started && QuestScreen.getInstance().running));
    }

    /**
     * Returns the list itself; its contents are replaced by the next update().
     */
    public static ArrayList<Point2> getDispatchEvents() {
        return dispatchEvents;
    }

    public static boolean isMinimizeRequested() {
        return minimizeRequested;
    }

    /**
     * Each listener stays in the list until the next update(), which removes it before dispatch. A
     * later addListener for the same handler cancels its removal.
     */
    public static void requeueAll() {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            scheduleRemoval(listeners.get(i));
        }
    }

    /**
     * Returns the live list; changing it directly bypasses the deferred-removal handling.
     */
    public static ArrayList<TouchHandler> getListeners() {
        return listeners;
    }

    public static boolean isActive() {
        return active;
    }

    public static int getDeltaX() {
        return deltaX;
    }

    public static int getDeltaY() {
        return deltaY;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    public static int getLastX() {
        return lastX;
    }

    public static int getLastY() {
        return lastY;
    }

    public static int getPrevPressX() {
        return prevPressX;
    }

    public static int getPrevPressY() {
        return prevPressY;
    }

    public static int getPrevMoveX() {
        return prevMoveX;
    }

    public static int getPrevMoveY() {
        return prevMoveY;
    }

    public static int getPrevTapX() {
        return prevTapX;
    }

    public static int getPrevTapY() {
        return prevTapY;
    }
}
