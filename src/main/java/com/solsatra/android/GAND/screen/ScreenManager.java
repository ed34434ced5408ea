/*
 * Keeps the game's GUI scene stack and the floating effects drawn over it, as a singleton whose
 * static methods all go through one instance. init creates the instance, and its constructor loads
 * a lookup table from pack "/G". loadAllScreens, or preload for a single id, then parses each
 * scene's records from the same pack, builds the scene through createScene and caches it by id.
 * loadAllScreens must run before update, queueLaunch or onMessage, because it allocates the level
 * and overlay arrays. On each update, one queued level launch is tried, running scenes are ticked
 * from the top of the stack down, locked ones are pruned and effects are aged; draw then paints
 * the stack back from the bottom up.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.ViewportAnimator;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.IndexedValue;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.listener.MessageListener;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.secure.ByteOrderInputStream;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.camera.BatchRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.Font;

import org.json.JSONObject;

/**
 * Acts as the Drawable for the whole stack, and as a MessageListener so that a launched level can
 * report back through its callback field.
 */
public final class ScreenManager implements Drawable, MessageListener
{
    public static boolean active;
    /**
     * Integer division by RenderConfig.shadowSampleCount, so the result is truncated: a count of
     * 30 would give 33, not 33.3.
     */
    public static final int frameDelayMs = 1000 / RenderConfig.shadowSampleCount;
    /**
     * When true, update may queue ConnectScreen or ToastScreen depending on OnlineManager's update
     * state, and the automatic ShopMenuScreen launch after the disclaimer is held back.
     */
    private static boolean demoMode = false;
    /**
     * Created once by init. The static methods dereference it without a null check, so init has to
     * run before any of them.
     */
    private static ScreenManager instance = null;
    /**
     * The scenes that start only through queueLaunch and launchPending. Their order is the launch
     * priority, and index i pairs with pendingLaunch[i].
     */
    public GroupNode[] gameLevels;
    /**
     * Recounted on every update as the running, unlocked scenes whose isLoading() is true. A
     * non-zero value makes update apply the viewport transform and makes draw paint the dimming
     * bands.
     */
    public int activeCount;
    /**
     * The scene stack, with the last element on top. update, goBack and the resume helpers walk it
     * from the top down, while draw walks it from index 0 up so the top scene is painted last.
     */
    public ArrayList<GroupNode> entities;
    /**
     * Scenes inspected by hasActiveOverlay, isOverlayExclusive and updateOverlays; filled by
     * loadAllScreens.
     */
    private GroupNode[] overlays;
    /**
     * Set by queueLaunch and cleared by onMessage when the level reports back. launchPending
     * starts the lowest set index.
     */
    public boolean[] pendingLaunch;
    /**
     * Notified by removeScene with the removed scene, walking from the end of the list back to the
     * start.
     */
    public ArrayList<MessageListener> listeners;
    /**
     * Live floating effects. update ages and drops them, and draw paints them on layer 121 in list
     * order.
     */
    public ArrayList<EmitterConfig> effects;
    /**
     * Time of the last effect that addEffect accepted, compared with TimerManager.getCurrentTime()
     * for the 400 ms throttle.
     */
    private long lastEffectTime;
    /**
     * Recomputed by update: true when a running, unlocked scene reports isOverlay(). Like
     * activeCount, it switches on the dimming bands in draw.
     */
    private boolean overlayVisible;
    /**
     * update does nothing while this is false; the constructor sets it to true.
     */
    private boolean updating;
    /**
     * Pending UI events for openResultScreen's action types 2 to 5. The head is the event being
     * shown, and nextEvent removes it.
     */
    ArrayList<IndexedValue> eventQueue;
    /**
     * Rows read from pack array 294. findConfigIndex treats element 0 of a row as its key and
     * searches the odd positions after it.
     */
    private short[][] configTable;
    public Updatable controller;
    public boolean sceneChanged;
    /**
     * One slot per scene id from 0 to 146. The array is null until preload or loadAllScreens
     * creates it, and slots never filled stay null.
     */
    private GroupNode[] cachedScreens;

    /**
     * The pack "/G" is opened first because PackFacade.readArray reads from the open pack.
     */
    public ScreenManager()
    {
        entities = new ArrayList<GroupNode>(36);
        lastEffectTime = 0L;
        listeners = new ArrayList<MessageListener>();
        effects = new ArrayList<EmitterConfig>();
        updating = true;
        eventQueue = new ArrayList<IndexedValue>();
        PackFacade.openPack("/G");
        configTable = (short[][])PackFacade.readArray(294);
    }

    /**
     * Per-frame tick, in this order: demo-mode checks, one pending level launch, scene updates,
     * removal of locked scenes, pointer-release reset, effect ageing, and finally the
     * post-disclaimer shop launch.
     */
    public static void update(int delta)
    {
        if(demoMode)
        {
            // The else belongs to this whole condition. So when ConnectScreen is already running,
            // or there is no optional update, the mandatory-update check runs instead. An optional
            // update with no download URL and a stopped ConnectScreen queues nothing.
            if(OnlineManager.hasOptionalUpdate() && !ConnectScreen.getInstance().running)
            {
                if(OnlineManager.hasDownloadUrl())
                    instance.queueLaunch(ConnectScreen.getInstance());
            }
            else
            if(OnlineManager.hasMandatoryUpdate() && !ToastScreen.getInstance().running)
                instance.queueLaunch(ToastScreen.getInstance());
        }
        ScreenManager mgr = instance;
        if(mgr.updating)
        {
            // A level launch is tried before scenes are ticked. launchPending itself does nothing
            // while any level is running.
            mgr.launchPending();
            mgr.activeCount = 0;
            mgr.overlayVisible = false;
            // Top-down pass. Locked or stopped scenes are neither ticked nor counted, so
            // activeCount and overlayVisible reflect only the scenes that ran this frame.
            for(int i = mgr.entities.size() - 1; i >= 0; i--)
            {
                GroupNode e = mgr.entities.get(i);
                if(e.running && !e.locked)
                {
                    e.update(delta, 0, 0);
                    if(e.isLoading())
                        mgr.activeCount++;
                    if(e.isOverlay())
                        mgr.overlayVisible = true;
                }
            }

            // The viewport transform is applied only in frames where at least one scene is
            // loading.
            if(mgr.activeCount != 0)
                ViewportAnimator.getInstance().applyTransform();
            // Locked scenes are removed after the update pass, so a scene that locks itself while
            // updating leaves the stack in the same frame. Walking backwards keeps the remaining
            // indices valid during removal.
            for(int i = mgr.entities.size() - 1; i >= 0; i--)
            {
                GroupNode e = mgr.entities.get(i);
                if(e.locked)
                    mgr.entities.remove(e);
            }

            // On pointer release, the current GUI element, the active scroll container and the
            // last hit group are all cleared, so press or drag state cannot carry over to the next
            // touch.
            if(PointerInput.isPointerReleased(PointerInput.activePointer))
            {
                GuiElement.setCurrent(null, 0.0F, 0.0F);
                ScrollContainer.setInstance(null);
                GroupNode.setLastHitGroup(null);
            }
            // Effects age with elapsed time: delay falls by particleCount units per second and
            // alpha by maxParticles per second. With delta 50 ms and particleCount 40, delay drops
            // by 2. An effect is removed once lifeMs reaches zero or looping is already set, and
            // removing by index while walking backwards leaves earlier entries unaffected.
            for(int i = mgr.effects.size() - 1; i >= 0; i--)
            {
                EmitterConfig e = mgr.effects.get(i);
                e.delay -= (float)delta / 1000F * (float)e.particleCount;
                e.alpha -= (float)delta / 1000F * (float)e.maxParticles;
                e.lifeMs -= delta;
                if(e.lifeMs <= 0)
                    e.looping = true;
                if(e.looping)
                    mgr.effects.remove(i);
            }

            // Runs every frame while the condition holds. Because ShopMenuScreen is one of
            // gameLevels, repeated calls only set the same pending flag again.
            if(GameScreen.disclaimerShown && !StoreScreen.getInstance().running && !demoMode)
                instance.queueLaunch(ShopMenuScreen.getInstance());
        }
    }

    /**
     * Builds the GroupNode subclass for a scene id and passes the parsed record arrays to its
     * constructor. Ids with no case here, namely 51, 60, 63, 104, 112 and any id above 146, fall
     * to the default.
     */
    private static GroupNode createScene(int id, short[][] tables)
    {
        GroupNode node;
        switch(id)
        {
        case 0:
            node = new GameHudScene(id, tables);
            break;

        case 1:
            node = new RewardScene(id, tables);
            break;

        case 2:
            node = new AchievementItem(id, tables);
            break;

        case 3:
            node = new AchievementsScreen(id, tables);
            break;

        case 4:
            node = new ContainerWidget(id, tables);
            break;

        case 5:
            node = new DialogScreen(id, tables);
            break;

        case 6:
            node = new DebugMenu(id, tables);
            break;

        case 7:
            node = new BoatControlSettingsMenu(id, tables);
            break;

        case 8:
            node = new CityNewsMenu(id, tables);
            break;

        case 9:
            node = new ItemUpgradeMenu(id, tables);
            break;

        case 10:
            node = new CostPanel(id, tables);
            break;

        case 11:
            node = new TroopDeployMenu(id, tables);
            break;

        case 12:
            node = new ResourceSlot(id, tables);
            break;

        case 13:
            node = new BuyGoldMenu(id, tables);
            break;

        case 14:
            node = new FillableSlot(id, tables);
            break;

        case 15:
            node = new UpgradeSlot(id, tables);
            break;

        case 16:
            node = new CraftPanel(id, tables);
            break;

        case 17:
            node = new ReadyPanel(id, tables);
            break;

        case 18:
            node = new ProductionScreen(id, tables);
            break;

        case 19:
            node = new OverlayScreen(id, tables);
            break;

        case 20:
            node = new DailyBonusPanel(id, tables);
            break;

        case 21:
            node = new BonusDayPanel(id, tables);
            break;

        case 22:
            node = new HermesGiftDialog(id, tables);
            break;

        case 23:
            node = new SoundControlPanel(id, tables);
            break;

        case 24:
            node = new ConfirmExitPanel(id, tables);
            break;

        case 25:
            node = new ListenerScreen(id, tables);
            break;

        case 26:
            node = new BoardPlacementScreen(id, tables);
            break;

        case 27:
            node = new PlayScreen(id, tables);
            break;

        case 28:
            node = new ItemSlotScreen(id, tables);
            break;

        case 29:
            node = new LevelScreen(id, tables);
            break;

        case 30:
            node = new ResultScreen(id, tables);
            break;

        case 31:
            node = new ShopScreen(id, tables);
            break;

        case 32:
            node = new ToggleScreen(id, tables);
            break;

        case 33:
            node = new MainMenu(id, tables);
            break;

        case 34:
            node = new ShopItemLayer(id, tables);
            break;

        case 35:
            node = new IapMenuLayer(id, tables);
            break;

        case 36:
            node = new ItemGridScreen(id, tables);
            break;

        case 37:
            node = new MainMenuScreen(id, tables);
            break;

        case 38:
            node = new ItemDetailScreen(id, tables);
            break;

        case 39:
            node = new PopupWidget(id, tables);
            break;

        case 40:
            node = new MetricScreen(id, tables);
            break;

        case 41:
            node = new OptionsMenu(id, tables);
            break;

        case 42:
            node = new AdsPopup(id, tables);
            break;

        case 43:
            node = new BonusScene(id, tables);
            break;

        case 44:
            node = new FadeScreen(id, tables);
            break;

        case 45:
            node = new BonusTile(id, tables);
            break;

        case 46:
            node = new ChoiceGroup(id, tables);
            break;

        case 47:
            node = new SelectorScene(id, tables);
            break;

        case 48:
            node = new OptionsScreen2(id, tables);
            break;

        case 49:
            node = new ItemListScreen(id, tables);
            break;

        case 50:
            node = new ItemSlotScreen2(id, tables);
            break;

        case 52:
            node = new DraggableItemSlot(id, tables);
            break;

        case 53:
            node = new RadarHud(id, tables);
            break;

        case 54:
            node = new NotEnoughPopcapPopup(id, tables);
            break;

        case 55:
            node = new ClickOutsidePopup(id, tables);
            break;

        case 56:
            node = new DragPopup(id, tables);
            break;

        case 57:
            node = new ItemDialog(id, tables);
            break;

        case 58:
            node = new ItemBuyDialog(id, tables);
            break;

        case 59:
            node = new HermesGiftingPopup(id, tables);
            break;

        case 61:
            node = new CartDialog(id, tables);
            break;

        case 62:
            node = new DialogPopup(id, tables);
            break;

        case 64:
            node = new QuestDebugPopup(id, tables);
            break;

        case 65:
            node = new SlideMenuScreen(id, tables);
            break;

        case 66:
            node = new PopupScreen(id, tables);
            break;

        case 67:
            node = new QuestScreen(id, tables);
            break;

        case 68:
            node = new ItemInfoScreen(id, tables);
            break;

        case 69:
            node = new PanelScreen(id, tables);
            break;

        case 70:
            node = new SimpleScreen(id, tables);
            break;

        case 71:
            node = new BlankScreen(id, tables);
            break;

        case 72:
            node = new MissionSlot(id, tables);
            break;

        case 73:
            node = new ItemSlotPanel(id, tables);
            break;

        case 74:
            node = new OfflineStoreScreen(id, tables);
            break;

        case 75:
            node = new GuiElementCopy(id, tables);
            break;

        case 76:
            node = new SettingsScreen2(id, tables);
            break;

        case 77:
            node = new AchievementsScreen2(id, tables);
            break;

        case 78:
            node = new AchievementEntry(id, tables);
            break;

        case 79:
            node = new ChapterSelectScreen(id, tables);
            break;

        case 80:
            node = new HintOverlay(id, tables);
            break;

        case 81:
            node = new UpgradeMenu2(id, tables);
            break;

        case 82:
            node = new DebugMenu2(id, tables);
            break;

        case 83:
            node = new AdTestScreen(id, tables);
            break;

        case 84:
            node = new SplashScreen(id, tables);
            break;

        case 85:
            node = new ToastScreen(id, tables);
            break;

        case 86:
            node = new ShopHud(id, tables);
            break;

        case 87:
            node = new TimedItemCard(id, tables);
            break;

        case 88:
            node = new VisitFriendHud(id, tables);
            break;

        case 89:
            node = new ItemCard(id, tables);
            break;

        case 90:
            node = new UpgradeMenu(id, tables);
            break;

        case 91:
            node = new StoreScreen(id, tables);
            break;

        case 92:
            node = new ProfileScreen(id, tables);
            break;

        case 93:
            node = new MapScreen(id, tables);
            break;

        case 94:
            node = new ItemListScreen2(id, tables);
            break;

        case 95:
            node = new UnitMoveScreen(id, tables);
            break;

        case 96:
            node = new ItemDescription(id, tables);
            break;

        case 97:
            node = new ItemSelectPopup(id, tables);
            break;

        case 98:
            node = new MapScreen2(id, tables);
            break;

        case 99:
            node = new GaugeWidget(id, tables);
            break;

        case 100:
            node = new PopupPanel(id, tables);
            break;

        case 101:
            node = new IdleTimeoutScreen(id, tables);
            break;

        case 102:
            node = new ShopMenuScreen(id, tables);
            break;

        case 103:
            node = new ResultPopup(id, tables);
            break;

        case 105:
            node = new ConnectScreen(id, tables);
            break;

        case 106:
            node = new UpgradeScreen(id, tables);
            break;

        case 107:
            node = new RewardPopup(id, tables);
            break;

        case 108:
            node = new CityNewsItem(id, tables);
            break;

        case 109:
            node = new AnimatedPopup(id, tables);
            break;

        case 110:
            node = new InfoScreen(id, tables);
            break;

        case 111:
            node = new ConfirmScreen(id, tables);
            break;

        case 113:
            node = new ShopMenu(id, tables);
            break;

        case 114:
            node = new PowerUpScene(id, tables);
            break;

        case 115:
            node = new BoundedPanel(id, tables);
            break;

        case 116:
            node = new PurchaseItemPanel(id, tables);
            break;

        case 117:
            node = new LevelScene(id, tables);
            break;

        case 118:
            node = new SettingsScene(id, tables);
            break;

        case 119:
            node = new MenuScreen(id, tables);
            break;

        case 120:
            node = new ConfirmPopup(id, tables);
            break;

        case 121:
            node = new IconWidget(id, tables);
            break;

        case 122:
            node = new MenuScreen2(id, tables);
            break;

        case 123:
            node = new TimedRewardPanel(id, tables);
            break;

        case 124:
            node = new ResultPanel(id, tables);
            break;

        case 125:
            node = new ButtonPanelScreen(id, tables);
            break;

        case 126:
            node = new StartupScreen(id, tables);
            break;

        case 127:
            node = new KeypadLayer(id, tables);
            break;

        case 128:
            node = new OptionsScreen(id, tables);
            break;

        case 129:
            node = new RestartScreen(id, tables);
            break;

        case 130:
            node = new PurchaseScreen2(id, tables);
            break;

        case 131:
            node = new StartScene(id, tables);
            break;

        case 132:
            node = new RewardPanel(id, tables);
            break;

        case 133:
            node = new SettingsScreen(id, tables);
            break;

        case 134:
            node = new InterstitialScreen(id, tables);
            break;

        case 135:
            node = new IapLoadingScreen(id, tables);
            break;

        case 136:
            node = new ButtonWidget(id, tables);
            break;

        case 137:
            node = new ShopScreen2(id, tables);
            break;

        case 138:
            node = new ItemListScreen3(id, tables);
            break;

        case 139:
            node = new PurchaseScreen(id, tables);
            break;

        case 140:
            node = new SelectionScreen(id, tables);
            break;

        case 141:
            node = new InfoPanel(id, tables);
            break;

        case 142:
            node = new PulsingPanel(id, tables);
            break;

        case 143:
            node = new TextPopupScreen(id, tables);
            break;

        case 144:
            node = new LeaderboardMenu(id, tables);
            break;

        case 145:
            node = new PanelWidget(id, tables);
            break;

        case 146:
            node = new RepeatScreen(id, tables);
            break;

        // The default ensures every id gets a non-null node, so any cache slot filled from this
        // method holds a scene.
        default:
            node = new NoOpPanel(id, tables);
            break;
        }
        return node;
    }

    /**
     * Moves an element laid out for GameConfig's design size onto the actual screen, choosing the
     * shift by anchor code data[4]. offsetBy field 2 takes the horizontal shift and field 3 the
     * vertical one. ">> 1" applies after the subtraction, giving half the spare space for
     * centring: a 960-wide screen with an 800 design width shifts by 80, while the full anchors
     * shift by all 160. A smaller screen gives a negative shift, and >> rounds it down, so -5
     * becomes -3.
     */
    public static void handleEvent(GuiElement element)
    {
        switch(element.data[4])
        {
        default:
            // Codes without their own case are centred on both axes.
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight >> 1);
            break;

        // Codes 1 and 2 keep their design coordinates unchanged.
        case 1:
        case 2:
            break;

        // In the cases from here on, codes 5, 6, 7 and 8 take the full horizontal shift and 9, 10
        // and 12 the half shift. Codes 4, 8, 11 and 12 take the full vertical shift, and 3 and 7
        // the half shift.
        case 5:
        case 6:
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth);
            break;

        case 3:
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight >> 1);
            break;

        case 4:
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight);
            break;

        case 9:
        case 10:
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
            break;

        case 11:
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight);
            break;

        case 7:
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth);
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight >> 1);
            break;

        case 12:
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight);
            break;

        case 8:
            element.offsetBy(2, GLLib.getScreenWidth() - GameConfig.designWidth);
            element.offsetBy(3, GLLib.getScreenHeight() - GameConfig.designHeight);
            break;
        }
    }

    /**
     * Puts newScene into the stack directly below oldScene. A null oldScene just pushes newScene,
     * and a null newScene with a non-null oldScene changes nothing.
     */
    public static void replaceScene(GroupNode oldScene, GroupNode newScene)
    {
        if(oldScene == null)
        {
            pushScene(newScene);
        } else
        {
            if(newScene == null)
                return;
            // newScene is taken out first so that it cannot appear twice, and so that oldScene's
            // index is read from the list as it stands after that removal.
            if(instance.entities.contains(newScene))
                instance.entities.remove(newScene);
            if(instance.entities.contains(oldScene))
            {
                // Inserting at oldScene's index shifts oldScene up by one, which leaves newScene
                // directly beneath it; oldScene keeps its lock state.
                instance.entities.add(instance.entities.indexOf(oldScene), newScene);
                newScene.locked = false;
            } else
            {
                // When oldScene is not in the stack, both are pushed so that oldScene still ends
                // up directly above newScene, the same order as the other branch.
                pushScene(newScene);
                pushScene(oldScene);
            }
        }
    }

    /**
     * Shows one queued UI event. Only keys 3, 4 and 5 act here; any other key, such as 2, does
     * nothing and stays at the head until nextEvent is called.
     */
    private static void processEvent(IndexedValue event)
    {
        switch(event.key)
        {
        // Key 3 puts ItemSlotScreen2 into state 6, with the event value as its filter kind, and
        // restarts its timer for 500 ms.
        case 3:
            ItemSlotScreen2 screen = ItemSlotScreen2.obtainInstance();
            screen.filterKind = event.value;
            screen.state = 6;
            screen.timer.setDuration(500);
            screen.timer.restart();
            break;

        // Key 4 treats the value as an AchievementTracker slot index. It hides labels 3 and 4,
        // initialises the tween with maxValues, zeroValues and 5000F, and gives label 6 text 16797
        // built from text 18436 and the slot's stage label.
        case 4:
            RewardScene scene = RewardScene.getInstance();
            int achievementId = event.value;
            scene.mode = 0;
            scene.getLabel(3).setActive(false);
            scene.getLabel(4).setActive(false);
            // Set before the tween below is initialised with maxValues, so that entry holds 255
            // when the tween reads it.
            scene.maxValues[0] = 255F;
            scene.onBack();
            AchievementTracker tracker = AchievementTracker.getInstance();
            int slotIndex = achievementId;
            int textId = tracker.getSlot(slotIndex).getStageLabel();
            scene.tween.init(scene.maxValues, scene.zeroValues, 3, 0, false, false, 5000F, 0.0F, scene);
            int lang = TextManager.getLanguage();
            String prefix;
            String suffix;
            // The language codes listed here put text 18436 before the stage label; every other
            // language puts the stage label first.
            if(lang == 3 || lang == 16 || lang == 5 || lang == 4 || lang == 2 || lang == 7 || lang == 17)
            {
                prefix = TextManager.getText(18436);
                suffix = TextManager.getText(textId);
            } else
            {
                prefix = TextManager.getText(textId);
                suffix = TextManager.getText(18436);
            }
            MessageBuilder builder = TextManager.getTextHolder(16797).appendString(prefix).appendString(suffix);
            scene.getLabel(6).setItemsAndText(16797, builder.parts, builder.build());
            break;

        // Key 5 passes the event value to RewardScene.startBonus as the bonus type.
        case 5:
            RewardScene bonusScene = RewardScene.getInstance();
            int bonusType = event.value;
            bonusScene.startBonus(bonusType);
            break;
        }
    }

    public static void setDemoMode(boolean flag)
    {
        demoMode = flag;
    }

    /**
     * Returns the cached scene for id. It returns null before any cache exists or for a slot not
     * yet filled, and once the cache exists an id outside 0..146 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GroupNode getScreen(int id)
    {
        return instance.cachedScreens != null ? instance.cachedScreens[id] : null;
    }

    /**
     * Builds and caches the single scene id from pack entry id. It creates the cache if needed and
     * replaces any scene already in that slot. Unlike loadAllScreens, it does not read the
     * serialized entry at id + 147. The new scene is left stopped and is told it lost focus.
     */
    public static void preload(int id)
    {
        byte data[] = null;
        short tmpArray[][] = null;
        int offset = 0;
        int listCount = 0;
        PackFacade.openPack("/G");
        data = PackFacade.manager.readEntry(id);
        // The last byte is excluded from the bound, so parsing stops once fewer than two bytes
        // remain to start a record. A missing entry is treated as empty and yields no records.
        int dataLen = PackFacade.getResourceSize(id) - 1;
        if(data == null)
        {
            data = new byte[0];
        }
        // Each record is a 10-byte header, a short count n and n shorts
        while(offset < dataLen)
        {
            // "<< 1" applies after "+ 1", so a record takes 10 + (n + 1) * 2 bytes: a count of 3
            // gives 10 + 8 = 18 bytes.
            offset += 10 + (GLLib.readShort(data, offset + 10) + 1 << 1);
            listCount++;
        }
        tmpArray = new short[listCount][];
        int p = 0;
        for(int i = 0; i < listCount; i++)
        {
            // Each record is copied whole, header and count included: 5 header shorts, 1 count
            // short and n value shorts, hence n + 6. For n = 3 that is 9 shorts, matching the 18
            // bytes stepped over above.
            int count = GLLib.readShort(data, p + 10) + 6;
            tmpArray[i] = new short[count];
            for(int j = 0; j < count; j++)
            {
                tmpArray[i][j] = GLLib.readShort(data, p);
                p += 2;
            }

        }
        if(instance.cachedScreens == null)
        {
            // Sized 147 to cover every id createScene maps, 0 to 146.
            instance.cachedScreens = new GroupNode[147];
        }
        GroupNode tmpScreen = createScene(id, tmpArray);
        instance.cachedScreens[id] = tmpScreen;
        // Cached scenes start stopped and unfocused; they join the stack only when pushed.
        tmpScreen.running = false;
        tmpScreen.onFocusLost();
        // The pack is released after the read; each call opens it again at the start.
        PackFacade.manager.release();
    }

    /**
     * id is not read. The method starts the cached scene in slot 81, which createScene builds as
     * an UpgradeMenu2, so the cache must already hold it or getScreen returns null.
     */
    public static void openMenu(int id)
    {
        GroupNode menu = getScreen(81);
        menu.setRunningState(true);
    }

    /**
     * Selects font index 1 when flag is 1, and font index 0 for any other value.
     */
    public static void setMusicEnabled(int flag)
    {
        if(flag == 1)
            FontManager.setFontIndex(1);
        else
            FontManager.setFontIndex(0);
    }

    /**
     * Puts scene on top of the stack, unlocks it and returns the same scene. A scene already
     * present stays where it is when restorable is false; when restorable is true it is moved to
     * the top.
     */
    public static GroupNode pushScene(GroupNode scene)
    {
        if(instance.entities.contains(scene))
        {
            if(!scene.restorable)
                return scene;
            instance.entities.remove(scene);
        }
        topScene();
        instance.entities.add(scene);
        scene.locked = false;
        int count = instance.listeners.size();
        for(int i = 0; i < count; i++)
        {
            MessageListener listener = instance.listeners.get(i);
        }
        return scene;
    }

    /**
     * Takes a scene off the stack. A running scene gets onStart2 first, then it is marked locked
     * so update treats it as gone, and the listeners are told. Walking the listeners backwards
     * lets one remove itself during the notice without others being skipped.
     */
    public static void removeScene(GroupNode scene)
    {
        if(scene.running)
            scene.onStart2();
        scene.locked = true;
        instance.entities.remove(scene);
        topScene();
        for(int i = instance.listeners.size() - 1; i >= 0; i--)
        {
            MessageListener listener = instance.listeners.get(i);
            listener.onMessage(scene);
        }
    }

    /**
     * flag is not read. The cached scene for id is pushed and then marked not restorable, so later
     * pushScene calls leave it in place instead of moving it to the top.
     */
    public static GroupNode pushScreenById(int id, boolean flag)
    {
        GroupNode tmpScreen = getScreen(id);
        GroupNode node = pushScene(tmpScreen);
        node.restorable = false;
        return node;
    }

    /**
     * synchronized so that concurrent first calls cannot create two managers; later calls leave
     * the existing instance alone.
     */
    private static synchronized void createInstance()
    {
        if(instance == null)
        {
            instance = new ScreenManager();
        }
    }

    public static void init()
    {
        createInstance();
    }

    public static ScreenManager getInstance()
    {
        return instance;
    }

    /**
     * Starts at most one queued level per call. Nothing happens while the home city's player
     * character has an active skipModel, or while any level in gameLevels is running. Otherwise
     * the first set pendingLaunch slot is started through onBack, provided
     * PointcutsManager.launchTime is 0.
     */
    private void launchPending()
    {
        CityManager cityMgr = CityManager.getInstance();
        GameWorld g = cityMgr.homeCity;
        if(g == null || g.playerCharacter == null || !g.playerCharacter.skipModel.isActive())
        {
            boolean levelActive = false;
            for(int i = 0; i < gameLevels.length; i++)
                if(gameLevels[i].running)
                    levelActive = true;

            if(!levelActive)
            {
                // Lowest index first, so StoreScreen outranks ToastScreen, and so on down
                // gameLevels. If the gate is closed, later pending slots are checked against the
                // same closed gate and also wait.
                for(int i = 0; i < gameLevels.length; i++)
                {
                    if(pendingLaunch[i])
                    {
                        new StringBuilder("#Alex iiiiiiiiiiiii : ").append(i);
                        new StringBuilder("#Alex timePostponeLaunch : ").append(PointcutsManager.getInstance().launchTime);
                        // launchTime is set to 1 as a gate, so no further level launches until
                        // something resets it to 0. The pending flag stays set; onMessage clears
                        // it when the level is reported removed.
                        if(PointcutsManager.getInstance().launchTime == 0L)
                        {
                            PointcutsManager.getInstance().launchTime = 1L;
                            // With the callback set to this manager, the level's removal can reach
                            // onMessage and clear its slot.
                            gameLevels[i].callback = this;
                            gameLevels[i].onBack();
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds every scene id from 0 to 146 in two phases. First every pack entry is parsed into
     * record arrays; then each empty cache slot gets a scene from createScene, whose state is read
     * from entry id + 147 in little-endian order. Slots already filled by preload are kept.
     * Afterwards the launch list gameLevels, its pendingLaunch flags and the overlays list are
     * built from the scenes' singletons.
     */
    public static void loadAllScreens()
    {
        byte data[] = null;
        short tmpArray[][][] = new short[147][][];
        PackFacade.openPack("/G");
        for(int offset = 0; offset < 147; offset++)
        {
            data = PackFacade.manager.readEntry(offset);
            int dataLen = PackFacade.getResourceSize(offset) - 1;
            if(data == null)
            {
                data = new byte[0];
            }
            int listCount = 0;
            int p = 0;
            // Each record is a 10-byte header, a short count n and n shorts
            while(p < dataLen)
            {
                listCount++;
                p += 10;
                // If reading a count fails, the trace is printed but p has still moved 10 bytes,
                // so the loop keeps advancing and ends.
                try
                {
                    p += GLLib.readShort(data, p) + 1 << 1;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Second pass over the same bytes, copying n + 6 shorts per record as in preload.
            p = 0;
            tmpArray[offset] = new short[listCount][];
            for(int i = 0; i < listCount; i++)
            {
                int count = GLLib.readShort(data, p + 10) + 6;
                tmpArray[offset][i] = new short[count];
                for(int j = 0; j < count; j++)
                {
                    tmpArray[offset][i][j] = GLLib.readShort(data, p);
                    p += 2;
                }

            }
        }

        if(instance.cachedScreens == null)
        {
            instance.cachedScreens = new GroupNode[147];
        }
        for(int offset = 0; offset < 147; offset++)
        {
            // Skipping filled slots keeps the scene objects that preload built earlier.
            if(instance.cachedScreens[offset] != null)
                continue;
            GroupNode screen = createScene(offset, tmpArray[offset]);
            byte serialized[] = PackFacade.manager.readEntry(offset + 147);
            ByteOrderInputStream stream = new ByteOrderInputStream(new ByteArrayInputStream(serialized));
            stream.littleEndian = 1;
            try
            {
                screen.readFrom(stream);
                stream.dataInput.close();
            }
            catch(IOException e)
            {
                // A failed read is logged with the scene id, and the scene is still cached below.
                GLLib.logError((new StringBuilder("Error while loading cinematic for GUI Level, levelID = ")).append(offset).toString());
                GLLib.logException(e);
            }
            instance.cachedScreens[offset] = screen;
            screen.running = false;
            screen.onFocusLost();
        }

        // The pack stays open through both phases, since the second phase reads the serialized
        // entries.
        PackFacade.manager.release();
        // The array order is the launch priority used by launchPending. StoreScreen also appears
        // in overlays below.
        instance.gameLevels = new GroupNode[] {
            StoreScreen.getInstance(), ToastScreen.getInstance(), ConnectScreen.getInstance(), ShopMenuScreen.getInstance(), TimedRewardPanel.obtain(), RewardPopup.getInstance(), ResultPopup.getInstance(), ConfirmPopup.getInstance(), MapScreen.getInstance(), AnimatedPopup.getInstance(), 
                DailyBonusPanel.obtain(), CityNewsMenu.getInstance(), ItemDialog.obtain(), HermesGiftDialog.getInstance(), QuestScreen.getInstance(), SelectorScene.getInstance(), HermesGiftingPopup.getInstance(), RewardPanel.obtain(), PurchaseScreen.getInstance(), ShopMenu.getInstance()
        };
        // Allocated here, so update, queueLaunch and onMessage need loadAllScreens to have run
        // first.
        instance.pendingLaunch = new boolean[instance.gameLevels.length];
        instance.overlays = (new GroupNode[] {
            StartScene.getInstance(), ItemListScreen3.obtain(), SettingsScene.getInstance(), ProfileScreen.getProfileScreen(), UpgradeMenu.getInstance(), StoreScreen.getInstance(), SettingsScreen2.getInstance(), OptionsScreen2.getInstance(), ShopScreen2.getInstance()
        });
    }

    /**
     * Hands every stacked scene to InputManager.scheduleRemoval and then empties the stack in one
     * step. Unlike removeScene, it does not mark scenes locked and does not notify listeners.
     * trimToSize shrinks the list's backing array to zero length.
     */
    public static void clearScenes()
    {
        for(int i = 0; i < instance.entities.size(); i++)
            InputManager.scheduleRemoval(instance.entities.get(i));

        instance.entities.clear();
        instance.entities.trimToSize();
    }

    /**
     * Width of length chars from offset in the system font, the font of labels with font id -1.
     */
    public final int getTextWidth(char[] chars, int offset, int length)
    {
        return createFont().charsWidth(chars, offset, length);
    }

    /**
     * A screen exactly 480 pixels wide gets the MIDP system face, plain style, SIZE_SMALL (8);
     * every other width gets SIZE_LARGE (16).
     */
    public static Font createFont()
    {
        return GLLib.getScreenWidth() != 480 ? Font.getFont(0, 0, 16) : Font.getFont(0, 0, 8);
    }

    /**
     * Returns the last scene only when the stack holds two or more; with one scene or none it
     * returns null.
     */
    private static GroupNode topScene()
    {
        if(instance.entities.size() - 1 > 0)
            return instance.entities.get(instance.entities.size() - 1);
        else
            return null;
    }

    /**
     * Forwards a hit with code 3 to BonusScene, but only while it is running.
     */
    public static void notifyDialog()
    {
        BonusScene bss = BonusScene.getInstance();
        if(bss.running)
            bss.onHit(3);
    }

    /**
     * MainMenu.showInfo and OfflineStoreScreen.hasInventory always move together. Both are true
     * only when the catalog is ready and at least one of those two screens is running; otherwise
     * both are false.
     */
    public static void refreshCached()
    {
        if(CatalogIndex.getInstance().ready && (MainMenu.getInstance().running || OfflineStoreScreen.getInstance().running))
        {
            MainMenu.getInstance().showInfo = true;
            OfflineStoreScreen.getInstance().hasInventory = true;
        } else
        {
            MainMenu.getInstance().showInfo = false;
            OfflineStoreScreen.getInstance().hasInventory = false;
        }
    }

    /**
     * Uses the isLocked() method, which is separate from the locked field that update checks.
     * Returns true as soon as any stacked scene reports it.
     */
    public static boolean hasVisibleScene()
    {
        int count = instance.entities.size();
        for(int i = 0; i < count; i++)
            if(instance.entities.get(i).isLocked())
                return true;

        return false;
    }

    /**
     * True once preload or loadAllScreens has created the cache, even if only some slots are
     * filled.
     */
    public static boolean isLoaded()
    {
        return instance != null && instance.cachedScreens != null;
    }

    /**
     * Drops an effect that arrives 400 ms or less after the last accepted one. If one was accepted
     * at time 1000, another at 1400 is dropped and one at 1401 is accepted. Dropped effects do not
     * move the timer, and addEffectNow bypasses the throttle entirely.
     */
    public final void addEffect(EmitterConfig cfg)
    {
        long time = TimerManager.getCurrentTime();
        if(time - lastEffectTime > 400L)
        {
            addEffectNow(cfg);
            lastEffectTime = time;
        }
    }

    /**
     * Called back by a launched level through the callback set in launchPending. It matches by
     * identity, detaches the callback and clears that level's pending flag. It does not reset
     * PointcutsManager.launchTime, so the launch gate stays as it was.
     */
    @Override
    public final void onMessage(GroupNode source)
    {
        for(int i = 0; i < gameLevels.length; i++)
            if(source == gameLevels[i])
            {
                gameLevels[i].callback = null;
                pendingLaunch[i] = false;
            }

    }

    public final void removeListener(MessageListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Delivers the JSON to every running scene, topmost first; stopped scenes in the stack are
     * skipped.
     */
    public final void sendJsonToScenes(JSONObject data, int flags)
    {
        for(int i = entities.size() - 1; i >= 0; i--)
        {
            GroupNode scene = entities.get(i);
            if(scene.running)
                scene.fromJson(data, flags);
        }

    }

    /**
     * Searches each row whose element 0 equals key, in row order, checking the odd positions 1, 3,
     * 5 and so on, and returns position >> 1. For a row {7, 12, 0, 30, 0}, findConfigIndex(7, 30)
     * finds 30 at position 3 and returns 1. No match anywhere returns -1.
     */
    public final int findConfigIndex(int key, int value)
    {
        for(int i = 0; i < configTable.length; i++)
        {
            if(configTable[i][0] != key)
                continue;
            for(int j = 1; j < configTable[i].length; j += 2)
                if(configTable[i][j] == value)
                    return j >> 1;

        }

        return -1;
    }

    /**
     * Fills in and queues one of the result screens. actionType 0 sets up MapScreen with param as
     * the level, and 1 sets up AnimatedPopup with param as its first row. Types 2 to 5 are queued
     * as events, and values outside 0..5 are ignored.
     */
    public final void openResultScreen(int actionType, int param)
    {
        if(actionType == 0)
        {
            // queueLaunch only sets MapScreen's pending flag. The screen is filled in below and
            // shows when a later update launches it.
            MapScreen map = MapScreen.getInstance();
            instance.queueLaunch(map);
            map.onFocusLost();
            map.rightHandle.onFocusLost();
            map.leftHandle.onFocusLost();
            map.truncateChildren(map.itemCount);
            map.selectedIndex = param;
            // Rewards are looked up for param - 2 and granted at once as resource 4 and resource
            // 3. The analytics event is sent only when either amount is positive.
            int levelOffset = param - 2;
            map.effectStart = com.solsatra.android.GAND.sns.GameConfig.getLevelUpDiamonds(levelOffset);
            map.effectEnd = com.solsatra.android.GAND.sns.GameConfig.getLevelUpCash(levelOffset);
            Resources2.applyResourceGain(4, map.effectStart);
            Resources2.applyResourceGain(3, map.effectEnd);
            if(map.effectStart > 0 || map.effectEnd > 0)
                StatsReporter.trackEventBasic(0, 239854, map.selectedIndex, 0, 0, 0, map.effectStart, map.effectEnd, 0);
            MessageBuilder m = TextManager.getTextHolder(16618).appendNumber(map.selectedIndex, 1);
            map.getLabel(8).setItemsAndText(16618, m.parts, m.build());
            m = TextManager.getTextHolder(16800).appendNumber(map.selectedIndex, 1);
            map.getLabel(11).setItemsAndText(16800, m.parts, m.build());
            // Layout 18 is rebuilt with one PanelWidget copy per positive reward, so it holds
            // zero, one or two panels.
            LayoutContainer layout = map.getLayout(18);
            layout.alignMode = 2;
            layout.clearChildren();
            if(map.effectStart > 0)
            {
                PanelWidget panel = PanelWidget.getInstance().copyWith(true);
                panel.setLayout(7, 277, map.effectStart);
                layout.addChild(panel, 0, 0);
            }
            if(map.effectEnd > 0)
            {
                PanelWidget panel = PanelWidget.getInstance().copyWith(true);
                panel.setLayout(7, 278, map.effectEnd);
                layout.addChild(panel, 0, 0);
            }
            map.selectedList.clear();
            // First list: each entry i from 0 to 113 whose OdsTables value (44, 8, i) equals the
            // level. i is traced to the first j below 69 with value (50, 10, j) equal to i, then
            // to the first table-0 row below 74 whose value at any index from 72 to 80 equals that
            // j. The entry is kept only when the current city has an active building with that row
            // id.
            for(int i = 0; i < 114; i++)
            {
                int boardIdx = OdsTables.getIntValue(44, 8, i);
                if(map.selectedIndex != boardIdx)
                    continue;
                int boardId = -1;
                for(int j = 0; j < 69; j++)
                {
                    if(i != OdsTables.getIntValue(50, 10, j))
                        continue;
                    boardId = j;
                    break;
                }

                int rowId = -1;
                for(int j = 0; j < 74; j++)
                {
                    for(int k = 72; k <= 80; k++)
                    {
                        if(OdsTables.getIntValue(0, k, j) != boardId)
                            continue;
                        rowId = j;
                        break;
                    }

                    if(rowId != -1)
                        break;
                }

                Unit cb = CityManager.getInstance().currentCity.findBuildingById(rowId);
                if(cb == null || !cb.isActive())
                    continue;
                map.selectedList.add(Integer.valueOf(i));
            }

            // hasCaptured is true when at least one entry passed. Each becomes a highlighted
            // MenuScreen2 copy whose sprite 0 takes its image and animation from DropTable, and is
            // added to leftHandle.
            boolean hasCaptured = !map.selectedList.isEmpty();
            if(hasCaptured)
            {
                int count = map.selectedList.size();
                for(int i = 0; i < count; i++)
                {
                    MenuScreen2 slot = (MenuScreen2)MenuScreen2.getInstance().setHighlighted(true);
                    int imageIndex = map.selectedList.get(i).intValue();
                    AnimatedSprite module = slot.getSprite(0);
                    module.setImageId(DropTable.getSlotCount(imageIndex));
                    module.setAnimId(DropTable.getBaseAmount(imageIndex));
                    slot.getSprite(1).setActive(true);
                    map.leftHandle.addChild(slot);
                }

                ScrollContainer scroll = map.getScrollChild(15);
                // With three items or fewer the row is centred: half of the slot width data[6]
                // times count is subtracted from the screen centre. With a width of 100, a count
                // of 3 and an 800-pixel screen, the offset is 150 and the scroll starts at x 250.
                if(count <= 3)
                {
                    int offset = MenuScreen2.getInstance().getElement(2).data[6] * count / 2;
                    scroll.setOffsetX(GLLib.getScreenWidth() / 2 - offset);
                }
                scroll.setSpacing(map.leftHandle.getWidth(), map.leftHandle.getHeight());
                scroll.setPageContent(1, map.leftHandle);
                scroll.computeBounds();
            }
            // selectedList is reused for the second list, which holds pairs of a table-0 row and a
            // bonus type.
            map.selectedList.clear();
            int prevIndex = map.selectedIndex - 1;
            boolean hasBonus;
            // The second list needs prevIndex in 1..99, because it also reads prevIndex - 1. For
            // each i below 20 whose value differs between prevIndex - 1 and prevIndex, the first
            // table-0 row whose value 104 equals i is taken. That row is added outright when its
            // value 24 is -1, or when that value names an active building in the current city; the
            // search stops at that first row either way.
            if(prevIndex > 0 && prevIndex <= 99)
            {
                for(int i = 0; i < 20; i++)
                {
                    int val1 = OdsTables.getIntValue(22, prevIndex - 1, i);
                    int val2 = OdsTables.getIntValue(22, prevIndex, i);
                    if(val1 == val2)
                        continue;
                    for(int j = 0; j < 74; j++)
                    {
                        if(OdsTables.getIntValue(0, 104, j) != i)
                            continue;
                        int bonusCityId = OdsTables.getIntValue(0, 24, j);
                        if(bonusCityId == -1)
                        {
                            map.selectedList.add(Integer.valueOf(j));
                            // The bonus type is 1 for row 41 when the old value was 0, and 1 for
                            // any other row when the old value was 1; otherwise it is 0.
                            if(j == 41)
                            {
                                int bonusType = val1 != 0 ? 0 : 1;
                                map.selectedList.add(Integer.valueOf(bonusType));
                            } else
                            {
                                int bonusType = val1 != 1 ? 0 : 1;
                                map.selectedList.add(Integer.valueOf(bonusType));
                            }
                            break;
                        }
                        Unit cb = CityManager.getInstance().currentCity.findBuildingById(bonusCityId);
                        if(cb != null && cb.isActive())
                        {
                            map.selectedList.add(Integer.valueOf(j));
                            if(j == 41)
                            {
                                int bonusType = val1 != 0 ? 0 : 1;
                                map.selectedList.add(Integer.valueOf(bonusType));
                            } else
                            {
                                int bonusType = val1 != 1 ? 0 : 1;
                                map.selectedList.add(Integer.valueOf(bonusType));
                            }
                            break;
                        }
                        break;
                    }

                }

                // Every table-0 row whose value 26 is 3 and whose value 41 equals the level is
                // added with bonus type 1.
                for(int i = 0; i < 74; i++)
                {
                    if(OdsTables.getIntValue(0, 26, i) != 3)
                        continue;
                    int cityLevel = OdsTables.getIntValue(0, 41, i);
                    if(cityLevel == map.selectedIndex)
                    {
                        map.selectedList.add(Integer.valueOf(i));
                        int bonusType = 1;
                        map.selectedList.add(Integer.valueOf(bonusType));
                    }
                }

                hasBonus = !map.selectedList.isEmpty();
            } else
            {
                hasBonus = false;
            }
            if(hasBonus)
            {
                // MapScreen.mapActive is true only while the bonus slots are built, and is cleared
                // again below.
                MapScreen.mapActive = true;
                int limit = map.selectedList.size();
                for(int i = 0; i < limit; i += 2)
                {
                    IconWidget slot = (IconWidget)IconWidget.getInstance().setHighlighted(false);
                    int bonusType = map.selectedList.get(i + 1).intValue();
                    slot.setItem(map.selectedList.get(i).intValue(), bonusType == 1);
                    map.rightHandle.addChild(slot);
                }

                ScrollContainer scroll = map.getScrollChild(14);
                // Each pair takes two entries, so the slot count is half the list size. Centring
                // uses IconWidget element 0's data[6] in the same way as the first row.
                int count = limit >> 1;
                if(count <= 3)
                {
                    int dataVal = IconWidget.getInstance().getElement(0).data[6];
                    int offset = dataVal * count / 2;
                    scroll.setOffsetX(GLLib.getScreenWidth() / 2 - offset);
                }
                scroll.setSpacing(map.rightHandle.getWidth(), map.rightHandle.getHeight());
                scroll.setPageContent(1, map.rightHandle);
                scroll.computeBounds();
                MapScreen.mapActive = false;
            }
            // When exactly one list has items, both scroll rows move to the midpoint of their Y
            // positions. When neither has items, labels 8, 9 and 10 and layout 18 are pushed down
            // by the gap between label 8 and layout 18, and label 10 is hidden. With both lists
            // filled, nothing moves.
            if(hasCaptured && !hasBonus || hasBonus && !hasCaptured)
            {
                ScrollContainer leftScroll = map.getScrollChild(15);
                ScrollContainer rightScroll = map.getScrollChild(14);
                int mid = (leftScroll.getY() + rightScroll.getY()) / 2;
                leftScroll.setOffsetY(mid);
                rightScroll.setOffsetY(mid);
            } else
            if(!hasBonus && !hasCaptured)
            {
                int diff = Math.abs(map.getLabel(8).getY() - map.getLayout(18).getY());
                TextLabel lbl8 = map.getLabel(8);
                lbl8.setOffsetY(lbl8.getY() + diff);
                TextLabel lbl10 = map.getLabel(10);
                lbl10.setOffsetY(lbl10.getY() + diff);
                TextLabel lbl9 = map.getLabel(9);
                lbl9.setOffsetY(lbl9.getY() + diff);
                map.getLayout(18).setOffsetY(lbl9.getY() + diff);
                map.getLabel(10).setActive(false);
            }
        } else
        if(actionType == 1)
        {
            AnimatedPopup popup = AnimatedPopup.getInstance();
            instance.queueLaunch(popup);
            popup.firstRow = param;
            // The text index for label 9 is param + 2201, so param 1 gives 2202.
            int rowIdx = popup.firstRow + 2202 - 1;
            popup.getLabel(9).setIndexText(rowIdx);
            MessageBuilder m = TextManager.getTextHolder(16621).appendNumber(Progression.getCapacityForPopulation(Progression.getPopulation()), 1);
            popup.getLabel(8).setItemsAndText(16621, m.parts, m.build());
            int popIdx;
            // Below the special cap, the popup grants effect 81 with the amount from (23, 2,
            // population); otherwise it grants effect 4 with the amount from (23, 4, population).
            // The amount is granted at once and also shown in label 13.
            if(!Resources2.isSpecialBelowCap())
            {
                popup.effectId = 4;
                popIdx = Progression.getPopulation();
                popup.lastRow = OdsTables.getIntValue(23, 4, popIdx);
                popup.getLabel(10).setIndexText(8193);
                StatsReporter.trackEventBasic(0, 239855, 0, 0, 0, 0, popup.lastRow, 0, 0);
            } else
            {
                popup.effectId = 81;
                popIdx = Progression.getPopulation();
                popup.lastRow = OdsTables.getIntValue(23, 2, popIdx);
                popup.getLabel(10).setIndexText(8194);
                StatsReporter.trackEventBasic(0, 239855, 0, popup.lastRow, OdsTables.getIntValue(44, 29, popup.effectId), 0, 0, 0, 0);
            }
            Resources2.applyResourceGain(popup.effectId, popup.lastRow);
            popup.getSprite(11).setImageId(DropTable.getSlotCount(popup.effectId));
            popup.getSprite(11).setAnimId(DropTable.getBaseAmount(popup.effectId));
            m = TextManager.getTextHolder(16800).appendNumber(popup.lastRow, 1);
            popup.getLabel(13).setItemsAndText(16800, m.parts, m.build());
        } else
        if(actionType >= 0 && actionType <= 5)
        {
            // Only the first queued event is shown immediately; later ones wait until nextEvent
            // removes the head.
            IndexedValue entry = new IndexedValue(actionType, param);
            eventQueue.add(entry);
            if(eventQueue.size() == 1)
                processEvent(entry);
        }
    }

    public final void addEffectNow(EmitterConfig cfg)
    {
        effects.add(cfg);
    }

    /**
     * Levels are matched by id, not by identity. A level only gets its pending flag set and starts
     * in a later update through launchPending. For any other scene nothing is flagged, and
     * launchPending runs at once, which may start a level that was already pending.
     */
    public final void queueLaunch(GroupNode scene)
    {
        for(int i = 0; i < gameLevels.length; i++)
        {
            if(scene.id != gameLevels[i].id)
                continue;
            pendingLaunch[i] = true;
            return;
        }

        launchPending();
    }

    /**
     * Paints the whole stack once per render layer pass. Which scenes are drawn, and whether
     * effects are drawn, depends on RenderLayers.getCurrentLayer().
     */
    @Override
    public final void draw()
    {
        BatchRenderer.setClip(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
        // On layer 121, with a scene loading or an overlay visible, three black bands dim the
        // screen, with alpha taken from ViewportAnimator. The top seventh fades from alpha 0xc8 to
        // 0x05, the middle five sevenths stay at 0x05, and the bottom seventh fades back to 0xc8.
        // With a height of 700 the bands cover 0–100, 100–600 and 598–702; the bottom band starts
        // 2 pixels early and is 4 pixels taller so no gap shows.
        if((activeCount != 0 || overlayVisible) && RenderLayers.getCurrentLayer() == 121)
        {
            BatchRenderer.setTint(0, 0, 0, (int)ViewportAnimator.getInstance().alphaStart[0]);
            BatchRenderer.fillGradientRect(0.0F, 0.0F, ViewportAnimator.screenWidth, ViewportAnimator.screenHeight / 7, 0xc8000000, 0x5000000, 32, true);
            BatchRenderer.fillGradientRect(0.0F, ViewportAnimator.screenHeight / 7, ViewportAnimator.screenWidth, (ViewportAnimator.screenHeight * 5) / 7, 0x5000000, 0x5000000, 32, true);
            BatchRenderer.fillGradientRect(0.0F, (ViewportAnimator.screenHeight * 6) / 7 - 2, ViewportAnimator.screenWidth, ViewportAnimator.screenHeight / 7 + 4, 0x5000000, 0xc8000000, 32, true);
            BatchRenderer.setTint(255, 255, 255, 255);
        }
        for(int i = 0; i < entities.size(); i++)
        {
            GroupNode scene = entities.get(i);
            // On layer 121 only scenes that are not frozen are drawn, on layer 123 only frozen
            // ones, and on any other layer every running scene.
            if(scene.running && (!scene.isFrozen() || RenderLayers.getCurrentLayer() != 121) && (scene.isFrozen() || RenderLayers.getCurrentLayer() != 123))
                scene.draw(0.0F, 0.0F);
        }

        if(RenderLayers.getCurrentLayer() == 121)
        {
            int count = effects.size();
            for(int i = 0; i < count; i++)
            {
                EmitterConfig effect = effects.get(i);
                // Effects use the city renderer's camera and the primary font sprite. Tint and
                // palette are saved first so they can be restored after each effect.
                BatchRenderer.setCamera(CityManager.getInstance().renderer);
                int savedTintR = BatchRenderer.tintR;
                int savedTintG = BatchRenderer.tintG;
                int savedTintB = BatchRenderer.tintB;
                int savedTintA = BatchRenderer.tintA;
                BitmapFont font = FontManager.getPrimaryFontSprite();
                int savedSlot = font.getActivePalette();
                // This reduces to: not tutorial, or detail textures off, or alpha == 0. The
                // effect's alpha is applied to the tint only in those cases.
                if(GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || effect.alpha == 0) || !GameConfig.tutorialEnabled)
                    BatchRenderer.setTint(255, 255, 255, effect.alpha);
                float[] screenPos = new float[2];
                // Looping effects are placed in the world and projected through the city view. The
                // others use velocityX and velocityY directly as screen coordinates.
                if(effect.loop)
                {
                    screenPos = CityManager.getInstance().cityView.worldToScreen(effect.velocityX, effect.velocityY, effect.gravity);
                } else
                {
                    screenPos[0] = effect.velocityX;
                    screenPos[1] = effect.velocityY;
                }
                font.setPaletteIndex(1);
                // Each effect is drawn twice: first with palette 1, 3 px to the right, then with
                // palette emitRate at its own spot. The scaled path is used when scale is not 1.0.
                if(effect.scale == 1.0F)
                {
                    font.drawModule(effect.texture, (int)screenPos[0] + 3, (int)screenPos[1] + effect.delay, 3);
                    font.setPaletteIndex(effect.emitRate);
                    font.drawModule(effect.texture, (int)screenPos[0], (int)screenPos[1] + effect.delay, 3);
                } else
                {
                    font.drawModuleScaled(effect.texture, (int)screenPos[0] + 3, (int)screenPos[1] + effect.delay, 3, effect.scale, -1);
                    font.setPaletteIndex(effect.emitRate);
                    font.drawModuleScaled(effect.texture, (int)screenPos[0], (int)screenPos[1] + effect.delay, 3, effect.scale, -1);
                }
                // The tint and palette are restored after every effect, so the next effect and
                // later layers start from the saved state.
                BatchRenderer.setTint(savedTintR, savedTintG, savedTintB, savedTintA);
                font.setPaletteIndex(savedSlot);
            }

        }
    }

    /**
     * True when any overlay is running; the loop does not stop early.
     */
    public final boolean hasActiveOverlay()
    {
        boolean found = false;
        int count = overlays.length;
        for(int i = 0; i < count; i++)
            if(overlays[i].running)
                found = true;

        return found;
    }

    /**
     * Returns false unless OptionsScreen2 is running. Then it is true if StartScene is also
     * running, or if more than one overlay is running; that count includes OptionsScreen2 itself,
     * since it is one of the overlays.
     */
    public final boolean isOverlayExclusive()
    {
        if(!OptionsScreen2.getInstance().running)
            return false;
        if(StartScene.getInstance().running)
            return true;
        int count = overlays.length;
        int activeCount = 0;
        for(int i = 0; i < count; i++)
            if(overlays[i].running)
                activeCount++;

        return activeCount > 1;
    }

    /**
     * Calls play(true) on each running overlay, in array order.
     */
    public final void updateOverlays()
    {
        int count = overlays.length;
        for(int i = 0; i < count; i++)
        {
            GroupNode overlay = overlays[i];
            if(overlay.running)
                overlay.play(true);
        }

    }

    /**
     * Two full top-down passes that call resume on every stacked scene, stopped or locked ones
     * included.
     */
    public final void tickScenes()
    {
        for(int pass = 0; pass < 2; pass++)
        {
            for(int i = entities.size() - 1; i >= 0; i--)
                entities.get(i).resume();

        }

    }

    /**
     * Finds the topmost running, unlocked scene whose isLocked() is true, resumes it and returns
     * false. If none is found, or tutorial mode is on with no overlay running, it returns true
     * without touching any scene.
     */
    public final boolean goBack()
    {
        GroupNode scene = null;
        for(int i = entities.size() - 1; i >= 0; i--)
        {
            GroupNode entry = entities.get(i);
            if(!entry.running || entry.locked || !entry.isLocked())
                continue;
            scene = entry;
            break;
        }

        if(scene != null && (!QuestManager.getTutorialMode() || hasActiveOverlay()))
        {
            scene.resume();
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Drops the finished head event, sorts the rest by IndexedValue's natural order and shows the
     * new head. With nothing queued it does nothing.
     */
    public final void nextEvent()
    {
        if(!eventQueue.isEmpty())
            eventQueue.remove(0);
        if(!eventQueue.isEmpty())
        {
            Collections.sort(eventQueue);
            processEvent(eventQueue.get(0));
        }
    }

    /**
     * Resumes the scenes whose flags have the bit with value 4 set, topmost first.
     */
    public final void updateFlagged()
    {
        for(int i = entities.size() - 1; i >= 0; i--)
        {
            GroupNode scene = entities.get(i);
            if((scene.flags & 4) != 0)
                scene.resume();
        }

    }

    /**
     * Resumes every scene whose isLocked() is true, topmost first.
     */
    public final void updateVisible()
    {
        for(int i = entities.size() - 1; i >= 0; i--)
        {
            GroupNode scene = entities.get(i);
            if(scene.isLocked())
                scene.resume();
        }

    }

    /**
     * Needs all 147 slots filled, as loadAllScreens leaves them. Running scenes release their
     * frames at once, and stopped ones are marked pendingReset.
     */
    public final void refreshCachedScreens()
    {
        for(int i = 0; i < cachedScreens.length; i++)
            if(cachedScreens[i].running)
                cachedScreens[i].releaseFrames();
            else
                cachedScreens[i].pendingReset = true;

    }
}
