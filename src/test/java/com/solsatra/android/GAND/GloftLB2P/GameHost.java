package com.solsatra.android.GAND.GloftLB2P;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.BonusTile;
import com.solsatra.android.GAND.screen.ChapterSelectScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ItemGridScreen;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.LinearLayout;
import com.solsatra.android.GAND.screen.ListenerScreen;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.QuestScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ScrollContainer;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.SlideMenuScreen;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.Widget;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.igp.IgpManager;
import com.solsatra.standin.AdServerStandIn;
import com.solsatra.standin.ServicesStandIn;
import com.solsatra.standin.TrackingServerStandIn;

import com.solsatra.android.GAND.minigame.LevelScreen;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part under Robolectric, where no GL thread runs: starts the stand-in servers, creates the
 * launcher Activity, delivers the surface callbacks and frames, and hands in touches and keys.
 */
public final class GameHost {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    public static final int FRAME_MS = 33;

    private static ServicesStandIn services;
    private static AdServerStandIn ads;
    private static TrackingServerStandIn tracking;
    private static ActivityController<GameActivity> activity;

    private GameHost() {
    }

    /** Servers on this machine, their addresses as the app properties that name them, then the Activity. */
    public static void start() throws Exception {
        services = ServicesStandIn.start(0);
        ads = AdServerStandIn.start(0);
        tracking = TrackingServerStandIn.start(0);
        System.setProperty("GAME-EVE-URL", services.getEveUrl());
        System.setProperty("GAME-ADS-URL", ads.getUrl());
        System.setProperty("GAME-TRACKING-URL", tracking.getUrl());
        GLLib.hostDrivesFrames = true;
        // A device's memory (Robolectric reports none, which reads as a low-memory device).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        activity = Robolectric.buildActivity(GameActivity.class).setup();
        GLLib.instance.surfaceCreated();
        GLLib.instance.surfaceChanged(WIDTH, HEIGHT);
    }

    /**
     * Plays on from the start to the city as a player does on a first launch: accepts the
     * first-launch notice (button 13) and taps the intro on, on the building it shows (its camera
     * looks 470 above it, so it stands at INTRO_X, INTRO_Y). Returns whether the city was reached.
     */
    public static boolean toCity() {
        for (int frame = 0; frame < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); frame++) {
            ShopMenuScreen notice = open(ShopMenuScreen.class);
            if (notice != null && notice.running) {
                tapButton(notice, 13);
            } else if (frame % 20 == 0 && StateManager.getInstance().currentState instanceof LevelState) {
                tap(INTRO_X, INTRO_Y);
            }
            frames(1);
        }
        return StateManager.getInstance().currentState instanceof GameScreen;
    }

    /** The online services' stand-in of this run. */
    public static ServicesStandIn services() {
        return services;
    }

    public static void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        services.stop();
        ads.stop();
        tracking.stop();
    }

    /** The app goes to the background, as Android pauses and stops the Activity. */
    public static void pause() {
        activity.pause().stop();
    }

    /** The app comes back to the foreground: the Activity restarts and resumes. */
    public static void resume() {
        activity.restart().resume();
    }

    /**
     * Runs count frames as fast as they go, except while the more-games page runs: its request thread
     * looks once a second of the device's time beside the frames, so each frame then lasts its 33 ms.
     */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GLLib.instance.tick(FRAME_MS);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (IgpManager.isRunning()) {
                LockSupport.parkNanos(FRAME_MS * 1000000L);
            }
        }
    }

    public static void tap(int x, int y) {
        GLLib.instance.handleTouch(MotionEvent.ACTION_DOWN, 0, x, y);
        frames(1);
        GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, x, y);
        frames(1);
    }

    /** Taps the middle of a button of an open screen, from the screen's position (design space is the 1280x720 surface). */
    public static void tapButton(GroupNode screen, int index) {
        TextItemSprite button = screen.getButton(index);
        tap(screen.getX() + button.getX() + button.getHeight() / 2, screen.getY() + button.getY() + button.getHeight2() / 2);
    }

    /** The device's mobile network comes up with the internet (Robolectric's has no internet capability). */
    public static void online() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
    }

    /**
     * The visible buttons of the open screens and the points tapButton taps them at, for a player to choose from;
     * inside a screen's layouts and scroll lists also their entries (cards, icons, tiles: Screen#layout.entry)
     * with their middles, a quest icon's quest, and their buttons (Screen#layout.entry#button).
     */
    public static String buttons() throws ReflectiveOperationException {
        StringBuilder out = new StringBuilder("buttons:");
        for (GroupNode screen : ScreenManager.getInstance().entities) {
            buttons(out, new ArrayList<int[]>(), screen.getClass().getSimpleName(), screen, 0, 0);
        }
        return out.toString();
    }

    /**
     * The buttons of a group, from the point its touch handling is handed (x, y), and the entries of its layouts and
     * lists; the areas that they cover (left, top, right, bottom) go into covered.
     */
    private static void buttons(StringBuilder out, List<int[]> covered, String name, GroupNode group, int x, int y) throws ReflectiveOperationException {
        Field content = ScrollContainer.class.getDeclaredField("content");
        content.setAccessible(true);
        // A group tests its buttons from its own position (AdsPopup's follows a point of the city).
        x += group.getX();
        y += group.getY();
        for (int i = 0; group.children != null && i < group.children.length; i++) {
            Widget child = group.children[i];
            if (child instanceof TextItemSprite && child.isVisible()) {
                TextItemSprite button = (TextItemSprite) child;
                out.append(' ').append(name).append('#').append(i).append(" (").append(x + button.getX() + button.getHeight() / 2)
                        .append(' ').append(y + button.getY() + button.getHeight2() / 2).append(')');
                int[] area = new int[4];
                button.getRectOnScreen(area, x, y);
                covered.add(area);
            } else if (child instanceof LayoutContainer && child.isVisible()) {
                entries(out, covered, name + "#" + i, ((LayoutContainer) child).children, x + ((LayoutContainer) child).getX(), y + ((LayoutContainer) child).getY());
            } else if (child instanceof ScrollContainer && content.get(child) != null) {
                buttons(out, covered, name + "#" + i, (GroupNode) content.get(child), x, y);
            }
        }
        if (group instanceof LinearLayout) {
            entries(out, covered, name, ((LinearLayout) group).items, x, y);
        }
    }

    private static void entries(StringBuilder out, List<int[]> covered, String name, List<GroupNode> entries, int x, int y) throws ReflectiveOperationException {
        Field quest = ChapterSelectScreen.class.getDeclaredField("selectedRegion");
        quest.setAccessible(true);
        for (int i = 0; i < entries.size(); i++) {
            GroupNode entry = entries.get(i);
            out.append(' ').append(name).append('.').append(i);
            if (entry instanceof BonusTile) {
                // A bonus round's tile takes a tap on its face (sprite 1), from the tile's own position.
                int[] face = new int[4];
                entry.getChildAsM(1).getRectOnScreen(face, entry.getX(), entry.getY());
                out.append(" (").append((face[0] + face[2]) / 2).append(' ').append((face[1] + face[3]) / 2).append(')');
            } else if (entry.getWidth() > 0 && entry.getHeight() > 0) {
                out.append(" (").append(x + entry.getX() + entry.getWidth() / 2).append(' ').append(y + entry.getY() + entry.getHeight() / 2).append(')');
                covered.add(new int[] {x + entry.getX(), y + entry.getY(), x + entry.getX() + entry.getWidth(), y + entry.getY() + entry.getHeight()});
            }
            if (entry instanceof ChapterSelectScreen && quest.get(entry) != null) {
                out.append(" quest ").append(((Quest) quest.get(entry)).questId);
            }
            buttons(out, covered, name + "." + i, entry, x, y);
        }
    }

    /** The open screen of the given class, or null. */
    public static <T extends GroupNode> T open(Class<T> type) {
        ScreenManager screens = ScreenManager.getInstance();
        if (screens != null) {
            for (GroupNode screen : screens.entities) {
                if (type.isInstance(screen)) {
                    return type.cast(screen);
                }
            }
        }
        return null;
    }

    public static void drag(int x1, int y1, int x2, int y2) {
        GLLib.instance.handleTouch(MotionEvent.ACTION_DOWN, 0, x1, y1);
        frames(1);
        for (int step = 1; step <= 8; step++) {
            GLLib.instance.handleTouch(MotionEvent.ACTION_MOVE, 0, x1 + (x2 - x1) * step / 8, y1 + (y2 - y1) * step / 8);
            frames(1);
        }
        GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, x2, y2);
        frames(1);
    }

    /**
     * A press held at one point for ms on the game's clock, the frames running meanwhile, then let go:
     * the last frame before the release starts once ms have passed.
     */
    public static void hold(int x, int y, int ms) {
        GLLib.instance.handleTouch(MotionEvent.ACTION_DOWN, 0, x, y);
        long end = TimerManager.getCurrentTime() + ms;
        do {
            frames(1);
        } while (TimerManager.getCurrentTime() < end);
        frames(1);
        GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, x, y);
        frames(1);
    }

    public static void key(String name) {
        int code = name.equals("back") ? KeyEvent.KEYCODE_BACK
                : name.equals("menu") ? KeyEvent.KEYCODE_MENU
                : name.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                : name.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                : Integer.parseInt(name);
        // As a device does: through the window to the focused view, the game's surface.
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
    }

    /**
     * The state that runs, the screens open (bottom first), and the resources the player holds, by
     * index (0 XP, 1 population, 2 its cap, 3 cash, 4 diamonds, 5 warehouse, 6.. goods).
     */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        Object state = StateManager.getInstance().currentState;
        out.append("state: ").append(state == null ? "-" : state.getClass().getSimpleName());
        out.append("\nscreens:");
        ScreenManager screens = ScreenManager.getInstance();
        if (screens != null) {
            for (GroupNode screen : screens.entities) {
                out.append(' ').append(screen.getClass().getSimpleName());
            }
        }
        out.append("\nresources:");
        // The amounts exist once loading has read the tables, that is from the city on.
        if (state instanceof GameScreen) {
            for (int i = 0; i < OdsTables.getRowCount(44); i++) {
                int amount = Resources2.getResourceAmount(i);
                if (amount != 0) {
                    out.append(' ').append(i).append('=').append(amount);
                }
            }
        }
        if (activity.get().isFinishing()) {
            out.append("\nthe game has ended (its Activity finished)");
        }
        return out.toString();
    }

    /**
     * The city's objects that a tap reaches (each with a hit region in the city's widget layers, which
     * its touch states walk) and that stand on screen: class, table-0 id, state, and the point that a tap
     * reaches it at (see reach).
     */
    public static String cityObjects() throws ReflectiveOperationException {
        StringBuilder out = new StringBuilder("city:");
        if (!(StateManager.getInstance().currentState instanceof GameScreen)) {
            return out.toString();
        }
        Field owner = BaseActionState.class.getDeclaredField("owner");
        owner.setAccessible(true);
        GameWorld city = CityManager.getInstance().currentCity;
        ArrayList<HitRegion> regions = regions();
        ArrayList<int[]> covered = covered();
        Set<GameEntity> listed = new HashSet<GameEntity>();
        for (HitRegion region : regions) {
            Object state = region.getClass().getField("handler").get(region);
            GameEntity entity = state instanceof BaseActionState ? (GameEntity) owner.get(state) : null;
            if (entity == null || !listed.add(entity)) {
                continue;
            }
            int[] at = reach(entity, regions, covered);
            if (at != null) {
                out.append(out.indexOf("(") < 0 ? " " : ", ").append(entity.getClass().getSimpleName())
                        .append(" id=").append(entity.entityId).append(" state=").append(entity.getCurrentState().getClass().getSimpleName())
                        .append(" (").append(at[0]).append(' ').append(at[1]).append(')');
            }
        }
        if (city.playerCharacter != null && city.playerCharacter.skipModel != null && city.playerCharacter.skipModel.isActive()) {
            // The harbour round's target, where a boat's path is drawn to.
            float[] at = CityManager.getInstance().cityView.project(LevelScreen.bonusPoint.x, LevelScreen.bonusPoint.y, 0);
            out.append("; round target (").append((int) at[0]).append(' ').append((int) at[1]).append(')');
        }
        return out.toString();
    }

    /** The city's widget layers, and the active widgets that a minigame's touch state walks. */
    private static ArrayList<HitRegion> regions() {
        GameWorld city = CityManager.getInstance().currentCity;
        ArrayList<HitRegion> regions = new ArrayList<HitRegion>(city.activeWidgets);
        for (ArrayList<HitRegion> layer : city.flushWidgets()) {
            regions.addAll(layer);
        }
        return regions;
    }

    /** The open screens' buttons and cards, which take a touch before the city does. */
    private static ArrayList<int[]> covered() throws ReflectiveOperationException {
        ArrayList<int[]> covered = new ArrayList<int[]>();
        for (GroupNode screen : ScreenManager.getInstance().entities) {
            buttons(new StringBuilder(), covered, "", screen, 0, 0);
        }
        return covered;
    }

    /** The city's object that a tap at the point reaches now (see reaches), or null. */
    public static GameEntity reached(int x, int y) throws ReflectiveOperationException {
        return reached(x, y, regions(), covered());
    }

    /**
     * The point where a tap reaches the entity: an object's position, or the middle of the points near it that reach it;
     * for a building, the middle of its footprint or else the nearest point (every 4 pixels, up to 100 away) that a tap
     * reaches it at. Null where there is none on screen.
     */
    private static int[] reach(GameEntity entity, ArrayList<HitRegion> regions, ArrayList<int[]> covered) throws ReflectiveOperationException {
        float[] at = CityManager.getInstance().cityView.project(entity.position.x, entity.position.y, entity.position.z).clone();
        if (!(entity instanceof Unit)) {
            // The middle of the points near its position that reach it: a model can hang off its position (the bonus's
            // object from its corner, where a swing takes it from under a tap).
            int[] sum = new int[3];
            for (int y = -40; y <= 40; y += 4) {
                for (int x = -40; x <= 40; x += 4) {
                    if (reaches(entity, (int) at[0] + x, (int) at[1] + y, regions, covered)) {
                        sum = new int[] {sum[0] + x, sum[1] + y, sum[2] + 1};
                    }
                }
            }
            if (sum[2] > 0) {
                return new int[] {(int) at[0] + sum[0] / sum[2], (int) at[1] + sum[1] / sum[2]};
            }
            return at[0] >= 0 && at[0] < WIDTH && at[1] >= 0 && at[1] < HEIGHT ? new int[] {(int) at[0], (int) at[1]} : null;
        }
        Unit unit = (Unit) entity;
        // The camera gives each point in the same array, which the regions' tests use too.
        at = CityManager.getInstance().cityView.project((unit.corners[0].x + unit.corners[2].x) / 2f, (unit.corners[0].y + unit.corners[2].y) / 2f, unit.getZ()).clone();
        for (int ring = 0; ring <= 100; ring += 4) {
            for (int y = -ring; y <= ring; y += 4) {
                for (int x = -ring; x <= ring; x += 4) {
                    if ((Math.abs(x) == ring || Math.abs(y) == ring) && reaches(entity, (int) at[0] + x, (int) at[1] + y, regions, covered)) {
                        return new int[] {(int) at[0] + x, (int) at[1] + y};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether a tap at the point reaches the entity: the point is on screen, no open screen's button or card lies
     * there, and the first of the city's hit regions to hold it, in the order its touch states walk them (the tile
     * under the point for a tile region), is one of the entity's.
     */
    private static boolean reaches(GameEntity entity, int x, int y, ArrayList<HitRegion> regions, ArrayList<int[]> covered) throws ReflectiveOperationException {
        return reached(x, y, regions, covered) == entity;
    }

    private static GameEntity reached(int x, int y, ArrayList<HitRegion> regions, ArrayList<int[]> covered) throws ReflectiveOperationException {
        if (x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT || covered.stream().anyMatch(c -> x >= c[0] && x <= c[2] && y >= c[1] && y <= c[3])) {
            return null;
        }
        Field owner = BaseActionState.class.getDeclaredField("owner");
        owner.setAccessible(true);
        GameWorld.findTileAt(x, y);
        for (HitRegion region : regions) {
            Method hit = TileHitTester.class.getDeclaredMethod("contains", int.class, int.class);
            for (Method method : region.getClass().getDeclaredMethods()) {
                hit = method.getName().equals("hitTest") ? method : hit;
            }
            hit.setAccessible(true);
            if ((Boolean) (region instanceof TileHitTester ? hit.invoke(region, GameWorld.tileX, GameWorld.tileY)
                    : hit.getParameterTypes()[0] == int.class ? hit.invoke(region, x, y) : hit.invoke(region, (float) x, (float) y))) {
                Object state = region.getClass().getField("handler").get(region);
                return state instanceof BaseActionState ? (GameEntity) owner.get(state) : null;
            }
        }
        return null;
    }

    /** The ad server's stand-in of this run. */
    public static AdServerStandIn ads() {
        return ads;
    }

    /**
     * Plays on from the start through the first-launch tutorial as a new player does, where the
     * advisor points: the quest slider and a claim (quest 1); the build button, the tutorial house's
     * card dragged from the catalogue into the city and confirmed, its 5-second build passing and
     * the finishing tap on it (quest 11); the warehouse upgrade (quest 20); the last claim (quest 23). Returns whether tutorial
     * mode ended with quest 23 claimed.
     */
    public static boolean playTutorial() {
        if (!toCity()) {
            return false;
        }
        frames(30);
        tap(WIDTH / 2, HEIGHT / 2);
        frames(10);
        claimQuest();
        tapButton(MainMenu.getInstance(), 1);
        frames(10);
        // The catalogue opens on the tutorial house, its first card (x 0..200, y 440..680).
        drag(100, 560, 100, 280);
        frames(10);
        ListenerScreen bar = ListenerScreen.getInstance();
        TextItemSprite confirm = bar.getButton(0);
        tap(bar.getX() + confirm.getX() + confirm.getHeight() / 2, bar.getY() + confirm.getY() + confirm.getHeight2() / 2);
        TimerManager.advanceTime(5000L);
        finishBuilding(CityManager.getInstance().currentCity.findBuildingById(7));
        claimQuest();
        tapButton(UpgradeMenu2.getInstance(), 14);
        frames(10);
        tapButton(ItemGridScreen.getItemGridScreen(), 3);
        frames(10);
        // The advisor's last dialog, then quest 23's claim; a tap beside the warehouse closes it.
        tap(WIDTH / 2, HEIGHT / 2);
        frames(10);
        tapButton(QuestScreen.getInstance(), 7);
        frames(10);
        tap(WIDTH - 80, HEIGHT - 70);
        frames(10);
        return !QuestManager.getTutorialMode() && QuestManager.getInstance().getQuestById(23).completed;
    }

    /** Claims the quest of the slider's first icon. */
    public static void claimQuest() {
        claimQuest(0);
    }

    /**
     * Taps the quest's icon at the given place in the quest slider, first opening the slider with the
     * HUD's quest button where it is closed, and claims the quest.
     */
    public static void claimQuest(int place) {
        for (int attempt = 0; attempt < 2 && !QuestScreen.getInstance().running; attempt++) {
            if (attempt > 0 || !SlideMenuScreen.getInstance().running) {
                tapButton(MainMenu.getInstance(), 0);
                frames(10);
            }
            LayoutContainer icons = SlideMenuScreen.getInstance().getLayout(2);
            GroupNode icon = (GroupNode) icons.children.get(place);
            TextItemSprite button = icon.getButton(2);
            tap(icons.getX() + icon.getX() + button.getX() + button.getHeight() / 2, icons.getY() + icon.getY() + button.getY() + button.getHeight2() / 2);
            frames(10);
        }
        tapButton(QuestScreen.getInstance(), 7);
        frames(10);
    }

    /** Where the intro shows its building. */
    public static final int INTRO_X = 790;
    public static final int INTRO_Y = 498;

    /**
     * The finishing tap on a building whose build timer runs out: waits for its round to end and
     * for the camera to stand still, taps the middle of its footprint and waits until it is built.
     */
    public static void finishBuilding(Unit building) {
        for (int frame = 0; frame < 300 && !(building.getCurrentState() instanceof TimedScene
                && ((TimedScene) building.getCurrentState()).startTime == 0L); frame++) {
            frames(1);
        }
        int x = -1;
        int y = -1;
        for (int frame = 0; frame < 300; frame++) {
            float[] at = GameWorld.getCamera().worldToScreen((building.corners[0].x + building.corners[2].x) / 2f,
                    (building.corners[0].y + building.corners[2].y) / 2f, building.getZ());
            if ((int) at[0] == x && (int) at[1] == y) {
                break;
            }
            x = (int) at[0];
            y = (int) at[1];
            frames(1);
        }
        tap(x, y);
        for (int frame = 0; frame < 300 && building.isUnderConstruction(); frame++) {
            frames(1);
        }
    }

    /** Quest 24, the first after the tutorial: the warehouse opened from the top bar (button 14), closed by a tap beside it, and the quest claimed. */
    public static void claimWarehouseQuest() {
        tapButton(UpgradeMenu2.getInstance(), 14);
        frames(10);
        tap(WIDTH - 80, HEIGHT - 70);
        frames(10);
        claimQuest();
    }
}
