/*
 * Marks a quest with an entity in the home city. startQuest looks up the quest and, unless an
 * entry in the city's moving list already holds that quest id, places itself, joins the city and
 * builds a marker sprite chosen by the quest's param3. Saved state is the position and quest id,
 * and loading replays startQuest with them. As an InputState, isHeld opens the quest screen for
 * this quest when the main menu runs without the gift dialog, and isReleased sets a flag on all
 * overlay items.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.HermesGiftDialog;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.QuestScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.listener.ModelHitTester;

public final class QuestStep extends GameEntity implements InputState {

    public Quest quest;

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isHeld() {
        // The quest screen is queued only while the main menu runs and the gift dialog does not;
        // the method returns true either way.
        if (MainMenu.getInstance().running && !HermesGiftDialog.getInstance().running) {
            QuestScreen.getInstance().onExpired(quest);
            ScreenManager.getInstance().queueLaunch(QuestScreen.getInstance());
        }
        return true;
    }

    @Override
    public final boolean isReleased() {
        overlayStyle.setAllItemsFlag(true);
        return false;
    }

    @Override
    public final void select(int time) {
        updateVisibility();
    }

    @Override
    public final float getBoundsHeight() {
        return getZ();
    }

    // record keys: 23149 holds the position, 5 the quest id
    @Override
    public final RecordStore saveToTags() {
        RecordStore store = new RecordStore();
        store.put(23149, new Variant(position.save()));
        store.put(5, new Variant(quest.questId));

        return store;
    }

    @Override
    public final void loadFromTags(RecordStore store) {
        Vec3 loaded = new Vec3();
        // The position is loaded first because startQuest places the entity there.
        loaded.load(store.get(23149).getRecords());
        startQuest(store.get(5).getInt(0), loaded);
    }

    public final void startQuest(int id, Vec3 position) {
        // quest is assigned even when a duplicate is found and the entity is not placed.
        quest = QuestManager.getInstance().getQuestById(id);

        boolean ok = false;

        GameWorld world = CityManager.getInstance().homeCity;
        int len = world.movingEntities.size();
        for (int i = 0; i < len; i++) {
            // Every entry in movingEntities is cast to QuestStep, so the list must hold only
            // these; any other type throws ClassCastException.
            QuestStep cstep = (QuestStep) world.movingEntities.get(i);

            // A match means this quest already has a marker in the city, so this entity stays out
            // of the world.
            if (cstep.quest.questId == id) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            scene = CityManager.getInstance().homeCity;
            setPositionVec(position);
            CityManager.getInstance().homeCity.addEntity(this);
            // A new ItemGroup bound to this entity replaces any earlier overlay, so the marker
            // list starts empty.
            overlayStyle = new ItemGroup(this);
            ItemGroup group = overlayStyle;
            group.clear();
            // Fallback marker for a param3 outside 0 to 3; cases 0 to 3 replace it with their own
            // sprite.
            Sprite marker = new Sprite(7, 185);
            marker.translate(getX(), getY(), getZ());

            switch (quest.param3) {
                case 0:
                    marker = new Sprite(7, 326);
                    break;

                case 1:
                    marker = new Sprite(7, 329);
                    break;

                case 2:
                    marker = new Sprite(7, 330);
                    break;

                case 3:
                    marker = new Sprite(7, 328);
                    break;
                default:

                    break;
            }
            // Coordinates are truncated to int before translating.
            marker.translate((int) getX(), (int) getY(), (int) getZ());
            group.addItem(marker, false, false);
            // The marker is drawn at twice textureScaleY, and the radius is set to 75.
            setSpeedScale(2.0f);
            radius = 75;
        }
    }

    @Override
    public final void updateEntity() {
        if (visible) {
            // Overlay items render only while visible, which select refreshes through
            // updateVisibility.
            overlayStyle.renderItems();
        }
    }

    @Override
    public final void addDrawable(Sprite drawable, boolean inner) {
        // Each sprite gets a hit tester that points back to this entity. The tester is kept in
        // attachments and added to layer 1 of the home city, so touches reach the InputState
        // methods.
        ModelHitTester tester = new ModelHitTester();
        tester.sprite = drawable;
        tester.handler = this;
        attachments.add(tester);
        CityManager.getInstance().homeCity.addWidgetToLayer(tester, 1, false);
    }


    public final void setSpeedScale(float value) {
        for (Sprite drawable : overlayStyle.items) {
            // Scale is set outright rather than multiplied by the current scale. For example,
            // value 2 with textureScaleY 1.5 gives 3.
            drawable.scale = GameConfig.textureScaleY * value;
        }
    }

}
