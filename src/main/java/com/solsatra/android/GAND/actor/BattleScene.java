/*
 * A placed unit that adds a staged turn counter and an optional reward controller to the normal
 * Unit behaviour. While a controller exists and is not playable, updateGame and tickLogic skip the
 * superclass step. onTurnEnd runs the controller's reward sequence and counts the turn; at the
 * stage's threshold it resets the count and calls finishRound. saveToTags writes the counter, the
 * active flag and the controller's own state under fixed keys, and readTagData reads them back
 * under the same keys. layoutHud fills the shared ContainerWidget panel for this unit, and first
 * pans the camera when the unit lies outside the city's view bounds.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.StyledSprite;
import com.solsatra.android.GAND.rewards.ResultPanel;
import com.solsatra.android.GAND.rewards.RewardPanel;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.DelayedStartState;
import com.solsatra.android.GAND.scene.IdleScene;
import com.solsatra.android.GAND.scene.OverlayBehavior;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.BlinkingBar;
import com.solsatra.android.GAND.screen.ContainerWidget;
import com.solsatra.android.GAND.screen.Widget;
import com.solsatra.android.GAND.screen.ItemListScreen;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.secure.SecureInt;

import java.util.ArrayList;

public class BattleScene extends Unit {

    /**
     * Optional order controller. saveToTags writes it unless it is a ResultPanel. onTurnEnd and
     * sendPrimaryCommand call it directly, so they need it to be non-null.
     */
    public RewardSlot controller;
    /**
     * Turns counted in the current stage. onTurnEnd raises it by one and sets it back to 0 when it
     * reaches the stage threshold, and saveToTags stores it under key 3.
     */
    private SecureInt turnCounter = new SecureInt();
    /**
     * Every walker passed to addWalker is appended here. Entries are never removed in this
     * class, and duplicates are kept.
     */
    private ArrayList<Walker> items = new ArrayList<Walker>();
    /**
     * Returned by isActive and set by setEnabled. readTagData restores it from key 4, reading it
     * with the default false.
     */
    private boolean active = true;
    /**
     * The reward icons of a collected order (RewardSlot.moveSlotsToInventory), drawn over the unit
     * until they have faded.
     */
    public final ArrayList<StyledSprite> effects = new ArrayList<StyledSprite>();
    private static final int EFFECT_FADE_MS = 1000;
    /**
     * The order panel last laid out for this unit (ItemListScreen's panel 0).
     */
    public Widget panel;
    /**
     * Fade-in and fade-out times, in seconds, of the unit's reward overlay (resetAlpha sets both
     * back to 0.5).
     */
    public float fadeIn;
    public float fadeOut;

    public BattleScene() {
        this.turnCounter = new SecureInt();
    }

    private void setTurnCounter(int counter) {
        this.turnCounter.setValue(counter);
    }

    /**
     * Stores the flag for isActive. Only a unit whose column 26 is 8 also shows or hides its
     * outline, and it then turns the scene's edit mode off whatever b is.
     */
    public final void setEnabled(boolean b) {
        this.active = b;
        if (this.computeMask(26) == 8) {
            this.setOutlineVisible(b);
            this.scene.setEditMode(false);
        }

    }

    @Override
    public void select(int charId) {
        // The superclass step runs first. charId is then passed on to the controller while the
        // unit is not ready, and after that the collected reward icons are aged.
        super.select(charId);
        if (this.controller != null && !this.isReady()) {
            this.controller.select(charId);
        }

        // Collected reward icons fade out over EFFECT_FADE_MS and are then dropped.
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            StyledSprite effect = this.effects.get(i);
            // This is integer arithmetic. A charId of 16 takes 255 * 16 / 1000 = 4 off each call,
            // so a fully opaque icon is gone after 64 calls; a charId of 3 or less takes off 0.
            effect.alpha -= 255 * charId / EFFECT_FADE_MS;
            if (effect.alpha <= 0) {
                // The loop runs from the end, so removing at i only shifts entries that were
                // already visited.
                this.effects.remove(i);
            }
        }

    }

    @Override
    public void applyRenderState() {
        // Each remaining effect is added to layer 119 on every render pass, after the superclass
        // has set its own state. Icons dropped in select simply stop being added.
        super.applyRenderState();
        for (int i = 0; i < this.effects.size(); ++i) {
            RenderLayers.addDrawable(this.effects.get(i), 119);
        }
    }

    @Override
    public final void addWalker(Walker item) {
        items.add(item);
    }

    @Override
    public void attach(GameWorld arena, float x, float y, float facingAngle) {
        // setupView runs only after the superclass has attached the unit, and it picks the
        // starting state from entityId and hasBodyData.
        super.attach(arena, x, y, facingAngle);
        this.setupView();
    }

    /**
     * Fills the bar to turnCounter / total, and adds one overlay point for each later turn i with
     * mark < i < total. Each point sits at fraction i / total along bar.data[6] from the bar's x,
     * moved left by half of overlayScale. Example: mark 2 and total 5 give a fill of 0.4 and
     * points at 0.6 and 0.8 of the span. A total of 0 adds no points.
     */
    public final void buildTrail(BlinkingBar bar, float total) {
        int mark = this.turnCounter.getValue();
        float progress = (float) mark / total;
        bar.setFillRatio(progress);

        for (int i = mark + 1; (float) i < total; ++i) {
            float step = (float) i / total;
            // The list is created on first use and never cleared here, so each call appends to any
            // points already in it.
            if (bar.overlayItems == null) {
                bar.overlayItems = new ArrayList<>();
            }

            ArrayList<Point2> points = bar.overlayItems;
            int px = (int) ((float) bar.getX() + step * (float) bar.data[6] - bar.overlayScale / 2);
            int py = bar.getY();
            points.add(new Point2(px, py));
        }

    }

    /**
     * The turns collected in the current stage.
     */
    private int getCollectedCount() {
        return this.turnCounter.getValue();
    }

    private float getFloatCount() {
        return (float) this.turnCounter.getValue();
    }

    /**
     * The turns a stage takes: column 4 for stage 0, 5 for stage 1, 6 for stage 2.
     */
    private int getThreshold(int stage) {
        return this.computeMask(stage + 4);
    }

    /**
     * A new controller shows its order icon over the unit at once.
     */
    private void onControllerChanged() {
        if (this.controller != null) {
            this.sendPrimaryCommand();
        }
    }

    public final void setController(RewardSlot controller) {
        this.controller = controller;
        this.onControllerChanged();
    }

    @Override
    protected final void onStart(GameWorld arena, final BoardTile tile) {
        // computeIncome(false, -1, true) gives how many collectables to drop. When it is 0 or less
        // none are spawned, but the scene classifies the unit either way.
        int dropCount = this.computeIncome(false, -1, true);
        if (dropCount > 0) {
            Collectable.spawnOnTile(2, dropCount, tile);
        }
        scene.classifyBuilding(this);
    }

    @Override
    public void readTagData(RecordStore tagData, boolean flag) {
        // Mirrors saveToTags. Key 0 says a controller was saved and key 2 holds its records, whose
        // own key 1 picks RewardPanel over RewardSlot. The right type therefore exists before
        // restoreState reads the rest.
        super.readTagData(tagData, flag);
        if (tagData.get(0).getBoolean(false)) {
            RecordStore savedController = tagData.get(2).getRecords();
            if (savedController.get(1).getBoolean(false)) {
                this.setController(new RewardPanel(this));
            } else {
                this.setController(new RewardSlot(this));
            }
            this.controller.restoreState(savedController);
        }

        // Keys 3 and 4 are read with the defaults 0 and false.
        turnCounter.setValue(tagData.get(3).getInt(0));
        active = tagData.get(4).getBoolean(false);
    }

    @Override
    public final boolean isPressed() {
        // A pressed host makes the unit count as pressed; otherwise the superclass decides.
        // isReleased below works the same way.
        return this.getHost() != null && this.getHost().isPressed() ? true : super.isPressed();
    }

    @Override
    public final boolean isReleased() {
        return this.getHost() != null && this.getHost().isReleased() ? true : super.isReleased();
    }

    @Override
    public boolean isHeld() {
        // The unit stays held unless two things both hold: the controller exists but is not
        // playable, or the superclass says not held; and no host will accept the unit. In that
        // case a controller that is not awaiting a reply is claimed and the unit still counts as
        // held; otherwise the result is false. Example: no controller, superclass not held and no
        // host give false.
        boolean held = true;
        if ((this.hasController() && !this.controller.isPlayable() || !super.isHeld())
                && (this.getHost() == null || !this.getHost().canAcceptElement(this))) {
            if (this.hasController() && !this.controller.awaitingReply) {
                this.controller.claim();
            } else {
                held = false;
            }
        }
        return held;
    }

    @Override
    public RecordStore saveToTags() {
        RecordStore saveData = super.saveToTags();
        // A ResultPanel is never written, so after a load the unit has no controller in its place.
        boolean block = this.controller != null && !(this.controller instanceof ResultPanel);
        saveData.put(0, new Variant(block));
        if (block) {
            boolean richPanel = this.controller instanceof RewardPanel;
            RecordStore controllerData = this.controller.saveState();
            // Key 1 goes into the controller's own record so that readTagData can rebuild the same
            // class.
            controllerData.put(1, new Variant(richPanel));
            saveData.put(2, new Variant(controllerData));
        }

        saveData.put(3, new Variant(this.turnCounter.getValue()));
        saveData.put(4, new Variant(this.active));
        return saveData;
    }

    @Override
    public void setupView() {
        // The state is chosen in this order: body data (entityId 41, not finished) gives
        // OverlayBehavior, entityId 3 gives DelayedStartState, and anything else gives IdleScene.
        // The same object is both queued and made current.
        BaseActionState baseState;
        if (this.hasBodyData()) {
            baseState = new OverlayBehavior(this);
        } else if (this.entityId == 3) {
            baseState = new DelayedStartState(this);
        } else {
            baseState = new IdleScene(this);
        }

        this.enqueueState(baseState);
        this.changeState(baseState);
    }

    @Override
    public void updateGame() {
        // The superclass update runs only when there is no controller or the controller is
        // playable; tickLogic uses the same gate.
        if (!this.hasController() || this.controller.isPlayable()) {
            super.updateGame();
        }

    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        // The controller is refreshed only while it is not awaiting a reply.
        if (this.controller != null && !this.controller.awaitingReply) {
            this.controller.refreshState();
        }

    }

    public void layoutHud() {
        ContainerWidget hud = ContainerWidget.getInstance();
        // The shared panel is reset and focused on this unit before anything is laid out.
        hud.onBack();
        hud.setFocus(this);
        CameraController cam = CityManager.getInstance().cityView;
        // rawX and rawY are the unit centre in screen pixels. Everything below compares them with
        // the screen centre midX, midY.
        GeomUtil.tmpFloats = cam.project(this.getCenterX(), this.getY(), this.getZ());
        float rawX = GeomUtil.tmpFloats[0];
        float rawY = GeomUtil.tmpFloats[1];
        int midX = GLLib.getScreenWidth() / 2;
        int midY = GLLib.getScreenHeight() / 2;
        float correctionX = 0.0F;
        float correctionY = 0.0F;
        int[] bounds = CityManager.getInstance().currentCity.viewBounds;
        // Unit lies outside the view bounds: pan the camera until it is back inside
        if (!GeomUtil.isInRect((int) rawX, (int) rawY, bounds[0], bounds[1], bounds[2], bounds[3])) {
            // The code treats bounds[0] and bounds[2] as the left and right x edges, and bounds[1]
            // and bounds[3] as the top and bottom y edges. The correction is the part of the ray
            // from the screen centre to the unit that lies beyond the edge it crosses.
            float offsetX = rawX - (float) midX;
            float offsetY = rawY - (float) midY;
            if (offsetX > 0.0F) {
                // The slope |offsetY| / offsetX is compared with the ratio for the bottom-right
                // corner to choose the right edge. Example: take midX 400, midY 240, bounds[2]
                // 700, bounds[3] 440 and the unit at (1000, 300). The slope 0.1 is below 200 /
                // 300, so correctionX = 600 - 700 + 400 = 300 and correctionY = 30, which leaves
                // the point (700, 270) on the edge.
                if (Math.abs(offsetY) / offsetX < (float) (bounds[3] - midY)
                        / (float) (bounds[2] - midX)) {
                    correctionX = offsetX - (float) bounds[2] + (float) midX;
                    correctionY = correctionX * offsetY / offsetX;
                } else if (offsetY > 0.0F) {
                    correctionY = offsetY - (float) bounds[3] + (float) midY;
                    correctionX = correctionY * offsetX / offsetY;
                } else {
                    correctionY = offsetY - (float) bounds[1] + (float) midY;
                    correctionX = correctionY * offsetX / offsetY;
                }
            } else if (Math
                    .abs(offsetY) / -offsetX < (float) (bounds[1] - midY) / (float) (bounds[0] - midX)) {
                // On the left half the slope is compared with the ratio for the top-left corner.
                // Both differences are negative, so that ratio is positive; a smaller slope means
                // the ray leaves through the left edge.
                correctionX = offsetX - (float) bounds[0] + (float) midX;
                correctionY = correctionX * offsetY / offsetX;
            } else if (offsetY > 0.0F) {
                correctionY = offsetY - (float) bounds[3] + (float) midY;
                correctionX = correctionY * offsetX / offsetY;
            } else {
                correctionY = offsetY - (float) bounds[1] + (float) midY;
                correctionX = correctionY * offsetX / offsetY;
            }

            // The point where the ray meets the edge is turned into a tile. The pan is then
            // shifted by the world distance between the unit and that tile's pixel position.
            GameWorld.findTileAt((int) (offsetX - correctionX) + midX, (int) (offsetY - correctionY)
                    + midY);
            GameWorld.setCursorTileAt(GameWorld.tileX, GameWorld.tileY);
            float tilePixelX = GameWorld.pixelX;
            float tilePixelY = GameWorld.pixelY;
            float targetX = cam.panX - tilePixelX;
            targetX += this.getCenterX();
            float targetY = cam.panY - tilePixelY;
            targetY += this.getY();
            cam.panTo(targetX, targetY, 500, 0, 1);
        }

        // Place the panel on the side of the unit facing the screen centre
        if (rawX > (float) midX) {
            // Right half: hud width is subtracted, so the panel ends at the projected x. The upper
            // half projects at y minus (computeMask(2) - 1) << 6; the lower half projects at y
            // plus that amount and lifts the panel by the hud height. Because + binds tighter than
            // <<, computeMask(2) = 3 gives (3 - 1) << 6 = 128.
            if (rawY < (float) midY) {
                float[] screenPos = cam.project(this.getX(), this.getY() - (this.computeMask(2) - 1 << 6),
                        this.getZ());
                GeomUtil.tmpFloats = screenPos;
                screenPos[0] -= hud.getWidth();
            } else {
                float[] screenPos = cam.project(this.getX(), this.getY() + (this.computeMask(2) - 1 << 6),
                        this.getZ());
                GeomUtil.tmpFloats = screenPos;
                screenPos[0] -= hud.getWidth();
                GeomUtil.tmpFloats[1] -= hud.getHeight();
            }
        } else if (rawY < (float) midY) {
            // Left half: the panel starts at x plus (computeMask(1) - 1) << 7, for example 128
            // when computeMask(1) is 2, with the same y rule as on the right.
            GeomUtil.tmpFloats = cam.project(this.getX() + (this.computeMask(1) - 1 << 7),
                    this.getY() - (this.computeMask(2) - 1 << 6), this.getZ());
        } else {
            float[] screenPos = cam.project(this.getX() + (this.computeMask(1) - 1 << 7),
                    this.getY() + (this.computeMask(2) - 1 << 6), this.getZ());
            GeomUtil.tmpFloats = screenPos;
            screenPos[1] -= hud.getHeight();
        }

        // Both coordinates are clamped so the whole panel stays on screen.
        GeomUtil.tmpFloats[0] = GeomUtil.clampFloat(GeomUtil.tmpFloats[0], 0.0F, GLLib.getScreenWidth() - hud
                .getWidth());
        GeomUtil.tmpFloats[1] = GeomUtil.clampFloat(GeomUtil.tmpFloats[1], 0.0F, GLLib.getScreenHeight() - hud
                .getHeight());
        AnimatedSprite glyph = hud.getSprite(0);
        // Sprite 0's own position is taken off so that this sprite, not the panel's origin, lands
        // on the point. Subtracting the correction places it where the pan will bring the unit.
        hud.setOffsetX((int) (GeomUtil.tmpFloats[0] - (float) glyph.getX() - correctionX));
        // The y offset is never below -glyph.getY(), so the offset plus sprite 0's y is never
        // negative.
        hud.setOffsetY(Math.max(-glyph.getY(), (int) (GeomUtil.tmpFloats[1] - (float) glyph.getY() - correctionY)));
        hud.getLabel(1).setIndexText(this.computeMask(27));
        // A column 3 of 0 hides the stage row (bar 7 and labels 2 and 3). Otherwise labels 2 and 3
        // get the numbers mode + 1 and mode + 2, so mode 0 shows 1 and 2.
        if (this.computeMask(3) == 0) {
            hud.getBar(7).setActive(false);
            hud.getLabel(2).setActive(false);
            hud.getLabel(3).setActive(false);
        } else {
            MessageBuilder msgBuilder = TextManager.getTextHolder(69).appendNumber(
                    GLLib.decodeInt(this.mode) + 1, 1);
            ArrayList<TextArg> args = msgBuilder.parts;
            String text = msgBuilder.build();
            hud.getLabel(2).setItemsAndText(69, args, text);
            msgBuilder = TextManager.getTextHolder(16728).appendNumber(
                    GLLib.decodeInt(this.mode) + 2, 1);
            args = msgBuilder.parts;
            text = msgBuilder.build();
            hud.getLabel(3).setItemsAndText(16728, args, text);
            BlinkingBar progressBar = hud.getBar(7);
            progressBar.setOverlay(4499404, 1);
            // The bar's total comes from the same column getThreshold uses: 4 for mode 0 and 5 for
            // mode 1. In mode 2 the bar and label 3 are hidden, and label 2 moves halfway toward
            // where label 3 was.
            if (GLLib.decodeInt(this.mode) == 0) {
                this.buildTrail(progressBar, (float) this.computeMask(4));
            } else if (GLLib.decodeInt(this.mode) == 1) {
                this.buildTrail(progressBar, (float) this.computeMask(5));
            } else if (GLLib.decodeInt(this.mode) == 2) {
                hud.getLabel(3).setActive(false);
                hud.getBar(7).setActive(false);
                hud.getLabel(2).setOffsetX(hud.getLabel(2).getX()
                        + (hud.getLabel(3).getX() - hud.getLabel(2).getX()) / 2);
            }
        }

        hud.getLabel(4).setIndexText(this.computeMask(GLLib.decodeInt(this.mode) + 30));
        // Column 26 picks the lower text. 0 shows integer turn counts, 1 shows float values from
        // getValue plus a technique line, 8 shows a score pair, and any other value hides labels 5
        // and 6.
        if (this.computeMask(26) == 0) {
            hud.getLabel(5).setActive(false);
            int collected = this.getCollectedCount();
            int threshold = this.getThreshold(GLLib.decodeInt(this.mode));
            int textId;
            MessageBuilder msgBuilder;
            if (GLLib.decodeInt(this.mode) < 2) {
                int nextThreshold = this.getThreshold(GLLib.decodeInt(this.mode) + 1);
                // At the threshold the text leaves out the count. The numbers are the count (if
                // shown), the threshold and the gap to the next stage; collected 3, threshold 5
                // and next 8 give 3, 5, 3.
                if (collected == threshold) {
                    textId = 16533;
                    msgBuilder = TextManager.getTextHolder(16533);
                } else {
                    textId = 16534;
                    msgBuilder = TextManager.getTextHolder(16534).appendNumber(collected, 1);
                }

                msgBuilder.appendNumber(threshold, 1).appendNumber(nextThreshold - threshold, 1);
            } else {
                // Mode 2 and above add only the threshold, with no next-stage gap.
                if (collected == threshold) {
                    textId = 16524;
                    msgBuilder = TextManager.getTextHolder(16524);
                } else {
                    textId = 16535;
                    msgBuilder = TextManager.getTextHolder(16535).appendNumber(collected, 1);
                }

                msgBuilder.appendNumber(threshold, 1);
            }

            ArrayList<TextArg> args = msgBuilder.parts;
            String text = msgBuilder.build();
            hud.getLabel(6).setItemsAndText(textId, args, text);
        } else if (this.computeMask(26) == 1) {
            float count = this.getFloatCount();
            float threshold = getValue(this.entityId, GLLib.decodeInt(this.mode));
            int textId;
            MessageBuilder msgBuilder;
            if (GLLib.decodeInt(this.mode) < 2) {
                float nextThreshold = getValue(this.entityId, GLLib.decodeInt(this.mode) + 1);
                // The text is chosen as in the integer branch, with getValue(entityId, stage) as
                // the threshold. Here the count goes to label 5, and label 6 carries the technique
                // line.
                if (count == threshold) {
                    textId = 16530;
                    msgBuilder = TextManager.getTextHolder(16530);
                } else {
                    textId = 16531;
                    msgBuilder = TextManager.getTextHolder(16531).appendFloat(count);
                }

                msgBuilder.appendFloat(threshold).appendFloat(nextThreshold - threshold);
            } else {
                if (count == threshold) {
                    textId = 16526;
                    msgBuilder = TextManager.getTextHolder(16526);
                } else {
                    textId = 16532;
                    msgBuilder = TextManager.getTextHolder(16532).appendFloat(count);
                }

                msgBuilder.appendFloat(threshold);
            }

            ArrayList<TextArg> args = msgBuilder.parts;
            String text = msgBuilder.build();
            hud.getLabel(5).setItemsAndText(textId, args, text);
            float technique = OdsTables.getFloatValue(0, 135, this.entityId);
            // techLevel is a two-step lookup: table 0 column 134 gives the row that is then read
            // in column 27.
            int techLevel = OdsTables.getIntValue(0, 27, OdsTables.getIntValue(0, 134, this.entityId));
            MessageBuilder techBuilder = TextManager.getTextHolder(16676).appendNumber(techLevel, 0).appendFloat(
                    technique);
            ArrayList<TextArg> techArgs = techBuilder.parts;
            String techText = techBuilder.build();
            hud.getLabel(6).setItemsAndText(16676, techArgs, techText);
            hud.getLabel(6).setActive(true);
        } else if (this.computeMask(26) == 8) {
            hud.getLabel(5).setActive(false);
            hud.getLabel(6).setActive(true);
            // scoreBonus is twice the table value in column mode + 94, plus computeMask(1). A
            // table value of 5 and computeMask(1) of 2 give 12, which is appended twice to text
            // 16538.
            int scoreBonus = (OdsTables.getIntValue(0, GLLib.decodeInt(this.mode) + 94, this.entityId) << 1)
                    + this.computeMask(1);
            MessageBuilder scoreBuilder = TextManager.getTextHolder(16538).appendNumber(scoreBonus,
                    1).appendNumber(scoreBonus, 1);
            ArrayList<TextArg> scoreArgs = scoreBuilder.parts;
            String scoreText = scoreBuilder.build();
            hud.getLabel(6).setItemsAndText(16538, scoreArgs, scoreText);
        } else {
            hud.getLabel(6).setActive(false);
            hud.getLabel(5).setActive(false);
        }

        this.setHeaderSprite(hud.getSprite(0));
        // The three harvest sprites appear only for column 26 values 0 and 1.
        if (this.computeMask(26) != 0 && this.computeMask(26) != 1) {
            hud.getSprite(10).setActive(false);
            hud.getSprite(9).setActive(false);
            hud.getSprite(8).setActive(false);
        } else {
            // fillButtonStates fills index 0 for sprite 10, 1 for 9 and 2 for 8. A sprite shows
            // only if its progression flag is set, and is selected while its service is missing.
            boolean[] harvestCollected = new boolean[3];
            this.fillButtonStates(harvestCollected, 4);
            hud.getSprite(10).setActive(Progression.hasFlagOne());
            hud.getSprite(10).setSelected(!harvestCollected[0]);
            hud.getSprite(9).setActive(Progression.hasFlagTwo());
            hud.getSprite(9).setSelected(!harvestCollected[1]);
            hud.getSprite(8).setActive(Progression.hasFlagFour());
            hud.getSprite(8).setSelected(!harvestCollected[2]);
        }

        TextLabel taskSectionLabel = hud.getLabel(5);
        TextLabel scoreSectionLabel = hud.getLabel(6);
        AnimatedSprite panelBg = hud.getSprite(0);
        int stripY = hud.getElement(11).getY();
        int secondStripY = hud.getElement(12).getY();
        boolean taskSectionVisible = taskSectionLabel.isVisible();
        boolean hasItems = Progression.hasFlagTwo() || Progression.hasFlagOne()
                || Progression.hasFlagFour();
        // Shrink the panel by the space the moved labels no longer use
        int shrink = 0;
        // There are four cases. With items and task text both shown, nothing moves. With items but
        // no task text, the score label rises to the second strip. With no items but task text,
        // the task label moves to the first strip and the score label to the second. With neither,
        // the score label moves to the first strip. Example: a score label at 300 moved to a
        // second strip at 250 shrinks the background by 50.
        if (hasItems) {
            if (!taskSectionVisible) {
                shrink = scoreSectionLabel.getY() - secondStripY;
                scoreSectionLabel.setOffsetY(secondStripY);
            }
        } else if (taskSectionVisible) {
            shrink = scoreSectionLabel.getY() - secondStripY;
            taskSectionLabel.setOffsetY(stripY);
            scoreSectionLabel.setOffsetY(secondStripY);
        } else {
            shrink = scoreSectionLabel.getY() - stripY;
            scoreSectionLabel.setOffsetY(stripY);
        }

        panelBg.setAltHeight(panelBg.getAltHeight() - shrink);
    }

    @Override
    public int getSaveType() {
        return 1;
    }

    public final long getElapsedTime() {
        // The time since startTime, in TimerManager's clock units.
        return TimerManager.getCurrentTime() - this.startTime;
    }

    public final void onTurnEnd() {
        // Needs a controller set. Each call runs the reward sequence and counts one turn. The
        // count resets and finishRound runs only in mode 0 at column 4 or in mode 1 at column 5,
        // and only when column 3 exceeds mode + 1. Example: with mode 0, column 4 = 5 and column 3
        // = 2, the fifth turn resets the count to 0 and finishes the round. In mode 2 the count
        // keeps rising.
        ItemListScreen.getInstance().resume();
        QuestManager.getInstance().triggerEvent(222, this.controller.getTier(), this.computeMask(26));
        this.controller.runRewardSequence();
        this.setTurnCounter(this.turnCounter.getValue() + 1);
        if (GLLib.decodeInt(this.mode) == 1 && this.computeMask(3) > 2) {
            if (this.turnCounter.getValue() == this.computeMask(5)) {
                this.setTurnCounter(0);
                this.finishRound();
            }
        } else if (GLLib.decodeInt(this.mode) == 0 && this.computeMask(3) > 1
                && this.turnCounter.getValue() == this.computeMask(4)) {
            this.setTurnCounter(0);
            this.finishRound();
        }

        this.resetAlpha();
        // The state is refreshed last, after the counter may have been reset.
        this.refreshState();
    }

    public final void resetAlpha() {
        this.setFadeIn(0.5F);
        this.setFadeOut(0.5F);
    }

    public final void setFadeIn(float seconds) {
        this.fadeIn = seconds;
    }

    public final void setFadeOut(float seconds) {
        this.fadeOut = seconds;
    }

    public final void bindPanel(Widget panel) {
        this.panel = panel;
    }

    public final void clearController() {
        // Unlike setController(null), this also empties the overlay icons.
        this.controller = null;
        this.overlayStyle.clear();
    }

    public final boolean hasController() {
        return controller != null;
    }

    public final RewardSlot getController() {
        return controller;
    }

    @Override
    public void showMenu() {
        // The TimedScene is entered by calling onEnter on the state that is current right after
        // changeState.
        changeState(new TimedScene(this, true));
        getCurrentState().onEnter();
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    public final void sendPrimaryCommand() {
        // Needs a controller, and nothing is drawn once the unit is finished or busy. The overlay
        // is emptied first so only one icon shows. The sprite depends on whether the order is
        // complete and whether getKind is 0, and it is placed at the unit's screen position
        // truncated to whole pixels.
        if (!this.finished && !this.isBusy()) {
            ItemGroup style = this.overlayStyle;
            style.clear();
            Sprite actor;
            if (controller.isComplete()) {
                actor = new Sprite(7, controller.getKind() == 0 ? 503 : 506);
            } else {
                actor = new Sprite(7, controller.getKind() == 0 ? 502 : 501);
            }

            int mode = this.getRenderMode();
            float[] coords = this.toScreenCoords(mode);
            int x = (int) coords[0];
            int y = (int) coords[1];
            int z = (int) coords[2];
            actor.translate(x, y, z);
            style.addItem(actor, false, false);
            this.tickStyle(0);
        }

    }

    public final void sendSecondaryCommand() {
        // Uses the same placement as sendPrimaryCommand, but with one fixed sprite and no
        // tickStyle call.
        if (!this.finished && !this.isBusy()) {
            ItemGroup style = this.overlayStyle;
            style.clear();
            int mode = this.getRenderMode();
            float[] coords = this.toScreenCoords(mode);
            int x = (int) coords[0];
            int y = (int) coords[1];
            int z = (int) coords[2];
            Sprite actor = new Sprite(7, 530);
            actor.translate(x, y, z);
            style.addItem(actor, false, false);
        }
    }

    @Override
    public final void tickLogic() {
        if (!this.hasController() || this.controller.isPlayable()) {
            super.tickLogic();
        }

    }

    @Override
    public final boolean hasBodyData() {
        // setupView checks this first, so entityId 41 starts in OverlayBehavior until it is
        // finished.
        return this.entityId == 41 && !this.finished;
    }
}
