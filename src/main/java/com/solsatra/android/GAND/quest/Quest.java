/*
 * Holds one quest read from a binary record: header flags, a start stage, a list of objective
 * panels, a reward stage, triggers and entry requirements. read builds the quest from tagged
 * records; update advances it, and dispatchInput forwards game events to whichever stages and
 * objectives are active. Control moves from the start stage to the objectives to the reward stage:
 * objectives switch on only after the start stage reaches its end, and the reward stage only after
 * every objective is finished. Completion also needs markFinishRequested to have been called. save
 * writes progress into a keyed RecordStore, and most state changes call SaveManager.markDirty(4).
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.SlideMenuScreen;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.sns.GameConfig;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class Quest implements IndexListener {
    int templateId;
    public int param1;
    public int param2;
    public int param3;
    /**
     * Reported to StatsReporter by markFinishRequested when it is above 10.
     */
    int reputation;
    private ArrayList<DropTable> rewards = new ArrayList<>();
    QuestStage rewardStage;
    public QuestStage startStage;
    /**
     * Set only by markFinishRequested; update will not mark the quest completed until it is true.
     */
    private boolean finishRequested = false;
    /**
     * When true, updateObjectives runs all unfinished objectives at once; when false, an objective
     * is held back while the one before it is active.
     */
    private boolean sequential = false;
    boolean notify = false;
    boolean hideHud = false;
    int level = 0;
    /**
     * When false, start skips the start stage straight to its end, so the objectives begin on the
     * next update.
     */
    boolean autoStart = false;
    public ArrayList<Panel> objectives = new ArrayList<>();
    ArrayList<QuestCondition> triggers = new ArrayList<>();
    /**
     * Filled from tags 301 to 308 by read and checked by requirementsMet.
     */
    private ArrayList<QuestObjectiveData> requirements = new ArrayList<>();
    public int questId;
    public boolean completed = false;
    public boolean started = false;
    public boolean flagSent = false;
    public boolean repeatable = false;

    /**
     * Reads the fixed header in stream order, then consumes tagged records until the stream ends
     * or tag 200 is met. The three discarded readInt calls keep the later fields aligned, so any
     * header change must keep this exact order.
     */
    public static Quest read(ByteReader is) {
        Quest p = new Quest();
        p.questId = is.readShort();
        p.hideHud = is.readBoolean();
        p.param1 = is.readInt();
        p.param2 = is.readInt();
        p.param3 = is.readUnsignedByte();
        p.reputation = is.readInt();
        is.readInt();
        p.autoStart = is.readBoolean();
        p.sequential = is.readBoolean();
        p.repeatable = is.readBoolean();
        p.templateId = is.readInt();
        is.readInt();
        is.readInt();
        p.level = is.readInt();
        p.notify = is.readBoolean();
        // Each record begins with a four-byte tag; a tag that matches none of the branches below
        // is passed over with no payload read, and the next four bytes are taken as the next tag.
        while (is.pos < is.size) {
            int template = is.readInt();
            if (DeviceProfile.vignetteEnabled) {
                GeomUtil.logMessage("templateID " + template + " questID " + p.questId);
            }
            if (template == 201) {
                p.objectives.add(Panel.parse(is, p));
                continue;
            }
            if (template == 202) {
                QuestStage q = QuestStage.parse(is, p);
                if (DeviceProfile.vignetteEnabled) {
                    GeomUtil.logMessage("QUESTACTION type " + q.type + " questID " + p.questId);
                }
                // Only types 1 and 2 are kept; a stage of any other type is still parsed, which
                // advances the stream, and is then dropped. A later stage of the same type
                // replaces an earlier one.
                switch (q.type) {
                    case 1:
                        p.startStage = q;
                        break;
                    case 2:
                        p.rewardStage = q;
                        break;
                }
                if (DeviceProfile.vignetteEnabled) {
                    GeomUtil.logMessage("QUEST LOAD- QuestAction questID " + p.questId);
                }
                continue;
            }
            boolean isTrigger;
            // Trigger tags; each becomes a QuestCondition whose payload size depends on the tag.
            switch (template) {
                case 213:
                case 214:
                case 216:
                case 217:
                case 218:
                case 219:
                case 220:
                case 221:
                case 222:
                case 223:
                case 224:
                case 226:
                case 227:
                case 228:
                case 229:
                case 232:
                case 233:
                case 234:
                case 235:
                    isTrigger = true;
                    break;
                default:
                    isTrigger = false;
                    break;
            }
            if (isTrigger) {
                if (DeviceProfile.vignetteEnabled) {
                    GeomUtil.logMessage("QUEST LOAD- Trigger\t\ttemplate: " + template);
                }
                ArrayList<QuestCondition> triggerList = p.triggers;
                QuestCondition c = new QuestCondition();
                c.type = template;
                c.completed = false;
                // Most triggers carry one short, 214 carries one byte, and 219 and 221 carry a
                // short and an int; the listed tags with no case here (217, 220, 223, 224, 227,
                // 233, 235) read no payload and leave args unassigned.
                switch (template) {
                    case 213:
                    case 216:
                    case 218:
                    case 222:
                    case 226:
                    case 228:
                    case 229:
                    case 232:
                    case 234:
                        c.args = new int[1];
                        c.args[0] = is.readShort();
                        break;
                    case 214:
                        c.args = new int[1];
                        c.args[0] = is.readByte();
                        break;
                    case 219:
                    case 221:
                        c.args = new int[2];
                        c.args[0] = is.readShort();
                        c.args[1] = is.readInt();
                        break;
                }
                triggerList.add(c);
                continue;
            }
            boolean isCondition;
            switch (template) {
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                    isCondition = true;
                    break;
                default:
                    isCondition = false;
                    break;
            }
            if (isCondition) {
                if (DeviceProfile.vignetteEnabled) {
                    GeomUtil.logMessage("QUEST LOAD- Requirement\t\ttemplate: " + template);
                }
                ArrayList<QuestObjectiveData> requirementList = p.requirements;
                QuestObjectiveData r = new QuestObjectiveData();
                r.type = template;
                // 301, 304 and 305 carry one short and 302 and 303 two shorts; 306, 307 and 308
                // read nothing here.
                switch (template) {
                    case 301:
                    case 304:
                    case 305:
                        r.params = new int[1];
                        r.params[0] = is.readShort();
                        break;
                    case 302:
                    case 303:
                        r.params = new int[2];
                        r.params[0] = is.readShort();
                        r.params[1] = is.readShort();
                        break;
                }
                requirementList.add(r);
                continue;
            }
            // Tag 200 closes this quest's records and is left in the stream for the next reader.
            if (template == 200) {
                // unread the tag and stop
                is.skip(-4);
                break;
            }
        }
        return p;
    }

    /**
     * Dereferences startStage and rewardStage without checks, so both must have been parsed. The
     * first block handles the step on which the start stage finishes: the objectives are switched
     * on and advanced once, so any already satisfied are closed at once. With no objectives,
     * allObjectivesDone is true and the reward stage is activated right away.
     */
    final void update(QuestManager qm) {
        if (this.startStage.active) {
            this.startStage.run(qm);
            if (this.startStage.isFinished()) {
                this.startStage.active = false;
                for (int i = 0; i < this.objectives.size(); i++) {
                    this.objectives.get(i).active = true;
                }
                for (int i = 0; i < this.objectives.size(); i++) {
                    Panel o = this.objectives.get(i);
                    o.advance();
                    if (o.isFinished()) {
                        o.active = false;
                    }
                }
                if (allObjectivesDone()) {
                    this.rewardStage.active = true;
                }
            }
        }
        // Also runs on the call in which the start stage finished, so objectives get their first
        // run without waiting for another update.
        if (this.startStage.isFinished()) {
            updateObjectives(qm);
            boolean done = allObjectivesDone();
            // The reward stage runs once every objective is done, however the last one finished.
            if (done) {
                this.rewardStage.active = true;
                this.rewardStage.run(qm);
            }
            // The quest is marked complete only after the reward stage has reached its end and
            // finishRequested is set; until then each update runs the reward stage again.
            if (this.rewardStage.isFinished() && done) {
                if (this.finishRequested) {
                    if (DeviceProfile.vignetteEnabled) {
                        GeomUtil.logMessage("Quest completed " + this.questId);
                    }
                    this.completed = true;
                    this.started = false;
                }
            }
        }
    }

    /**
     * Marks the save dirty as well, so the change is persisted.
     */
    public final void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
        SaveManager.markDirty(4);
    }

    /**
     * First decides which objectives may run, then runs the active ones once the start stage is
     * over.
     */
    final void updateObjectives(QuestManager qm) {
        // Non-sequential mode unlocks objectives as a chain. Example with three objectives where
        // only the first is finished: the first pass leaves 0 inactive but enabled and activates 1
        // because 0 is finished; the second pass sees 1 active and switches 2 off and disables it.
        if (!this.sequential) {
            for (int i = 0; i < this.objectives.size(); i++) {
                Panel o = this.objectives.get(i);
                o.advance();
                if (o.isFinished()) {
                    o.active = false;
                    o.enabled = true;
                } else if (i == 0) {
                    o.active = true;
                    o.enabled = true;
                } else if (getObjective(i - 1).isFinished()) {
                    o.active = true;
                    o.enabled = true;
                }
            }
            // Runs after the first pass and in index order, so each objective is checked against
            // its predecessor's active flag as already updated in this pass.
            for (int i = 0; i < this.objectives.size(); i++) {
                Panel current = this.objectives.get(i);
                if (i > 0) {
                    if (this.objectives.get(i - 1).active) {
                        current.active = false;
                        current.enabled = false;
                    }
                }
            }
        } else {
            // Sequential mode switches every objective on and the finished ones back off, so all
            // unfinished objectives run side by side.
            for (int i = 0; i < this.objectives.size(); i++) {
                this.objectives.get(i).active = true;
            }
            for (int i = 0; i < this.objectives.size(); i++) {
                Panel objective = this.objectives.get(i);
                objective.advance();
                if (objective.isFinished()) {
                    objective.active = false;
                }
            }
        }
        if (this.startStage.isFinished()) {
            for (int i = 0; i < this.objectives.size(); i++) {
                Panel running = this.objectives.get(i);
                if (running.active) {
                    running.run(qm);
                    if (running.isFinished()) {
                        // When this run closed the last open objective, the reward stage is
                        // switched on and, for hideHud quests outside tutorial mode, the main menu
                        // and quest icons are rebuilt.
                        if (allObjectivesDone()) {
                            this.rewardStage.active = true;
                            if (this.hideHud && !QuestManager.getTutorialMode()) {
                                MainMenu.getInstance().refreshPending = true;
                                MainMenu.getInstance().refreshAll();
                                SlideMenuScreen.getInstance().buildQuestIcons();
                            }
                        }
                        // Marks the save dirty for every objective that ends during its run, not
                        // only for the last one.
                        SaveManager.markDirty(4);
                    }
                }
            }
        }
    }

    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * The listener callback is accepted and ignored.
     */
    @Override
    public final void setIndex(int index) {
    }

    /**
     * Parts whose active flag is off never see the event, so an objective that updateObjectives
     * has not unlocked cannot progress from it.
     */
    final void dispatchInput(int index, int type, int entId, int coords, int cop) {
        if (this.startStage.active) {
            this.startStage.dispatchInput(index, type, entId, coords, cop);
        }
        for (int i = 0; i < this.objectives.size(); i++) {
            if (this.objectives.get(i).active) {
                this.objectives.get(i).dispatchInput(index, type, entId, coords, cop);
            }
        }
        if (this.rewardStage.active) {
            this.rewardStage.dispatchInput(index, type, entId, coords, cop);
        }
    }

    public final Panel getObjective(int index) {
        return this.objectives.get(index);
    }

    /**
     * Clears objective progress and the completed and started flags, and through setRepeatable
     * clears repeatable and marks the save dirty; the start and reward stages keep their state
     * until start resets them.
     */
    public final void reset() {
        Iterator<Panel> it = this.objectives.iterator();
        while (it.hasNext()) {
            it.next().reset();
        }
        this.completed = false;
        this.started = false;
        setRepeatable(false);
    }

    /**
     * Key 5 holds the quest id, and a completed quest stores only key 6 besides it. Otherwise 7
     * holds repeatable, 8 the trigger count, 9 plus the index each completed trigger (unfinished
     * ones are absent), and 1009 the started flag. A started quest also stores its stages under
     * 1010 and 1011, objectives from 1012 up (the third objective uses 1014), and flagSent under
     * 2012. Trigger keys stay below 1009 for up to 1000 triggers, and objective keys below 2012
     * for up to 1000 objectives.
     */
    public final RecordStore save() {
        RecordStore rs = new RecordStore();
        rs.put(5, new Variant(this.questId));
        if (this.completed) {
            rs.put(6, new Variant(this.completed));
        } else {
            rs.put(7, new Variant(this.repeatable));
            int triggerCount = this.triggers.size();
            rs.put(8, new Variant((short) triggerCount));
            for (int i = 0; i < triggerCount; i++) {
                if (this.triggers.get(i).completed) {
                    rs.put(i + 9, new Variant(true));
                }
            }
            if (!this.started) {
                rs.put(1009, new Variant(this.started));
            } else {
                rs.put(1010, new Variant(this.startStage.save()));
                rs.put(1011, new Variant(this.rewardStage.save()));
                int objectiveCount = this.objectives.size();
                for (int i = 0; i < objectiveCount; i++) {
                    rs.put(i + 1012, new Variant(this.objectives.get(i).save()));
                }
                rs.put(2012, new Variant(this.flagSent));
                // 1009 is written in both branches, so its value alone tells a reader whether the
                // stage and objective keys are present.
                rs.put(1009, new Variant(this.started));
            }
        }
        return rs;
    }

    public final int getQuestId() {
        return this.questId;
    }

    /**
     * Lets update mark the quest completed once the objectives and reward stage are done, and
     * skips the start stage to its end so objectives can begin on the next update. A reputation
     * above 10 is reported as a paired stats event first.
     */
    public final void markFinishRequested() {
        if (this.reputation > 10) {
            StatsReporter.trackPairEvent(109575, this.reputation);
        }
        this.finishRequested = true;
        this.startStage.skipToEnd();
        SaveManager.markDirty(4);
    }

    public final boolean isNotify() {
        return this.notify;
    }

    public final QuestStage getStartStage() {
        return this.startStage;
    }

    /**
     * Quest ids below 23 run in tutorial mode with the main and extras menus hidden; 23 and above
     * leave tutorial mode, and quest 23 itself unlocks every tile in the TileManager list, passing
     * over null entries.
     */
    final void start() {
        if (DeviceProfile.vignetteEnabled) {
            GeomUtil.logMessage("Start quest " + this.questId);
        }
        if (this.questId >= 23) {
            QuestManager.setTutorialMode(false);
            if (this.questId == 23) {
                ArrayList<Category> rec = TileManager.getTiles();
                int i_count = rec.size();
                for (int i = 0; i < i_count; i++) {
                    if (rec.get(i) != null) {
                        rec.get(i).unlocked = true;
                    }
                }
            }
            MainMenu.getInstance().refreshPending = false;
        } else {
            MainMenu.getInstance().setShowMain(false);
            MainMenu.getInstance().setShowExtras(false);
            QuestManager.setTutorialMode(true);
        }
        // Both stages rewind to their first element before the start stage is activated.
        this.startStage.reset();
        this.rewardStage.reset();
        this.startStage.active = true;
        if (!this.autoStart) {
            this.startStage.skipToEnd();
        }
        this.completed = false;
        this.started = true;
        SaveManager.markDirty(4);
    }

    /**
     * Unlike reset, this keeps the repeatable flag and goes through start, which also rewinds both
     * stages.
     */
    public final void restart() {
        Iterator<Panel> it = this.objectives.iterator();
        while (it.hasNext()) {
            it.next().reset();
        }
        start();
    }

    /**
     * Only moves each objective to its end; the reward stage and completion follow on later update
     * calls.
     */
    public final void completeAll() {
        Iterator<Panel> it = this.objectives.iterator();
        while (it.hasNext()) {
            it.next().skipToEnd();
        }
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * True for an empty objective list, so a quest without objectives goes straight to its reward
     * stage.
     */
    public boolean allObjectivesDone() {
        for (int i = this.objectives.size() - 1; i >= 0; i--) {
            if (!this.objectives.get(i).isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears and refills the same list on every call, so a result from an earlier call is
     * replaced. Type 0 rewards are scaled by quest_params.xp_multiplier and types 3 and 4 by
     * quest_params.currency_multiplier, each 1.0 when missing. The product is truncated: 101 with
     * a multiplier of 1.5 gives 151.
     */
    public final ArrayList<DropTable> getRewards() {
        this.rewards.clear();
        int rewardCount = this.rewardStage.getRewardCount();
        for (int i = 0; i < rewardCount; i++) {
            QuestPairObjective re = this.rewardStage.getReward(i);
            int type = re.getFirstParam();
            int param = re.getSecondParam();
            switch (type) {
                case 0:
                    JSONObject questParams = GameConfig.getInstance().config.optJSONObject("quest_params");
                    param = (int) (((double) param) * (questParams == null ? 1.0d : questParams.optDouble("xp_multiplier", 1.0d)));
                    break;
                case 3:
                case 4:
                    JSONObject currencyParams = GameConfig.getInstance().config.optJSONObject("quest_params");
                    param = (int) (((double) param) * (currencyParams == null ? 1.0d : currencyParams.optDouble("currency_multiplier", 1.0d)));
                    break;
            }
            this.rewards.add(new DropTable(type, param));
        }
        return this.rewards;
    }

    /**
     * Checks requirements in list order and stops at the first failing one; an empty list passes.
     * Types without a case here (301, 305, 306, 308) always fail.
     */
    public final boolean requirementsMet() {
        boolean met = true;
        int count = this.requirements.size();
        if (count > 0) {
            for (int i = 0; i < count && met; i++) {
                QuestObjectiveData req = this.requirements.get(i);
                switch (req.type) {
                    case 302:
                        if (Resources2.getResourceAmount(req.params[0]) < req.params[1]) {
                            met = false;
                            break;
                        }
                        break;
                    case 303:
                        if (CityManager.getInstance().homeCity.findBuildingsById(req.params[0]).size() < req.params[1]) {
                            met = false;
                            break;
                        }
                        break;
                    case 304:
                        // Passes when params[0] is at least the stored total as a percentage of
                        // resource 5: 40 stored against 200 gives 20, so 25 passes and 15 fails.
                        // The integer division throws when resource 5 is zero.
                        if (req.params[0] < (Resources2.getTotalStored() * 100) / Resources2.getResourceAmount(5)) {
                            met = false;
                            break;
                        }
                        break;
                    case 307:
                        // The three buildings found are kept on the requirement; it passes only
                        // when all three exist and at least one is active and not busy.
                        req.frameB = CityManager.getInstance().homeCity.findBuildingById(42);
                        req.frameC = CityManager.getInstance().homeCity.findBuildingById(43);
                        req.frameA = CityManager.getInstance().homeCity.findBuildingById(44);
                        if (req.frameB == null || req.frameC == null || req.frameA == null) {
                            met = false;
                            break;
                        } else if ((req.frameB.isActive() && !req.frameB.isBusy()) || ((req.frameC.isActive() && !req.frameC.isBusy()) || (req.frameA.isActive() && !req.frameA.isBusy()))) {
                            met = true;
                            break;
                        } else {
                            met = false;
                        }
                        break;
                    default:
                        met = false;
                        break;
                }
            }
        }
        return met;
    }

    /**
     * Gives the quest id and completed flag, for example "12 true".
     */
    @Override
    public final String toString() {
        return String.valueOf(this.questId) + " " + this.completed;
    }
}
