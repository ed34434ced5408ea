/*
 * Tracks one counted quest objective. create reads per-template parameters from a byte stream,
 * targetIndex picks which parameter holds the required count, and handleEvent filters incoming
 * events by template before adding progress. addProgress clamps to the target, tells the owning
 * stage when the target is reached, and calls SaveManager.markDirty(4). Template 118 also checks
 * live resource amounts in getProgress and isComplete, so it does not rely only on counted events.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.secure.SecureInt;

public final class QuestProgressObjective extends QuestElement {

    /**
     * Owning stage, set by create. It is used for completion callbacks, the repeat counter in
     * execute, and the quest id in event matching and logs.
     */
    private QuestStage quest;
    SecureInt progress = new SecureInt();

    public QuestProgressObjective() {
        progress = new SecureInt();
    }

    /**
     * Each listed template reads its parameters through its own loadParams format string. Any
     * other id reads nothing from ds, leaving the stream where it was, and keeps whatever params
     * the parent holds.
     */
    public static QuestProgressObjective create(int id, ByteReader ds, QuestStage stage) {
        QuestProgressObjective pi = new QuestProgressObjective();
        pi.templateId = id;
        pi.quest = stage;
        switch (pi.templateId) {
            case 102:
                pi.loadParams("BB", ds);
                break;
            case 103:
                pi.loadParams("s",ds);
                break;
            case 104:
                pi.loadParams("B",ds);
                break;
            case 106:
                pi.loadParams("BB",ds);
                break;
            case 108:
                pi.loadParams("B",ds);
                break;
            case 109:
                pi.loadParams("s",ds);
                break;
            case 110:
                pi.loadParams("s",ds);
                break;
            case 113:
                pi.loadParams("B",ds);
                break;
            case 114:
                pi.loadParams("BB",ds);
                break;
            case 115:
                pi.loadParams("Bi",ds);
                break;
            case 116:
                pi.loadParams("Bi",ds);
                break;
            case 118:
                pi.loadParams("Bi",ds);
                break;
            case 119:
                pi.loadParams("Bi",ds);
                break;
            case 120:
                pi.loadParams("Bi",ds);
                break;
            case 121:
                pi.loadParams("Bi",ds);
                break;
            case 122:
                pi.loadParams("B",ds);
                break;
            case 123:
                pi.loadParams("ii",ds);
                break;
            case 124:
                pi.loadParams("Bi",ds);
                break;
            case 125:
                pi.loadParams("ii", ds);
                break;
            case 127:
                pi.loadParams("B", ds);
                break;
            case 128:
                pi.loadParams("Bi", ds);
                break;
            case 131:
                pi.loadParams("B",ds);
                break;
            case 133:
                pi.loadParams("Bi",ds);
                break;
            case 134:
                pi.loadParams("Bi",ds);
                break;
            case 136:
                pi.loadParams("B",ds);
                break;
            case 137:
                pi.loadParams("B",ds);
                break;
            case 138:
                pi.loadParams("B",ds);
                break;
            case 139:
                pi.loadParams("B",ds);
                break;
            case 140:
                pi.loadParams("s",ds);
                break;
            case 141:
                pi.loadParams("B",ds);
                break;
            case 142:
                pi.loadParams("s",ds);
                break;
            case 143:
                pi.loadParams("s",ds);
                break;
            case 150:
                pi.loadParams("Bi",ds);
                break;
            case 151:
                pi.loadParams("B",ds);
                break;
            case 152:
                pi.loadParams("Bi",ds);
                break;
            case 153:
                pi.loadParams("B",ds);
                break;
            case 158:
                pi.loadParams("B",ds);
                break;
            case 159:
                pi.loadParams("Bi",ds);
                break;
            case 160:
                pi.loadParams("Bi",ds);
                break;
            case 161:
                pi.loadParams("s",ds);
                break;
        }
        return pi;
    }

    /**
     * Gives the position in params of the required count: 1 where the count follows a first
     * parameter (for example "Bi" or a second value), and 0 where it is the first one. -1 means
     * the objective has no count parameter.
     */
    private int targetIndex() {
        switch (templateId) {
            case 115:
            case 116:
            case 118:
            case 119:
            case 120:
            case 121:
            case 128:
            case 133:
            case 134:
            case 150:
            case 152:
            case 159:
                return 1;
            case 123:
            case 125:
            case 136:
            case 137:
            case 138:
            case 139:
            case 142:
            case 143:
            case 151:
            case 153:
            case 158:
            case 161:
                return 0;
        }
        return -1;
    }

    public final int getTarget() {
        int i = targetIndex();
        // Without a count parameter the target is fixed at 1. For example, template 115 with
        // params {3, 10} returns 10.
        return i < 0 ? 1 : this.params[i];
    }

    /**
     * Sets the count needed; templates that always need 1 keep it.
     */
    final void setTarget(int target) {
        int i = targetIndex();
        if (i >= 0) {
            this.params[i] = target;
        }
    }

    public final int getProgress() {
        // For template 118, holding enough of resource params[0] (at least params[1]) moves
        // progress straight to the target before it is read.
        if (this.templateId == 118 && Resources2.getResourceAmount(this.params[0]) >= this.params[1]) {
            setProgress(getTarget());
        }
        return this.progress.getValue();
    }

    /**
     * Template 118 is judged only by the live resource amount, so it reads as incomplete again if
     * the amount drops, even after progress was set to the target. Other templates compare stored
     * progress with the target.
     */
    final boolean isComplete() {
        boolean complete = true;
        if (this.templateId == 118) {
            int rec = Resources2.getResourceAmount(this.params[0]);
            if (rec >= params[1]) {
                setProgress(getTarget());
            }
            if (rec < params[1]) {
                complete = false;
            }
        } else if (progress.getValue() < getTarget()) {
            complete = false;
        }
        return complete;
    }

    protected final void setParam(int index, int param) {
        this.params[index] = param;
    }

    @Override
    public final int getKind() {
        return 0;
    }

    @Override
    public final boolean execute(QuestManager questManager) {
        // Only repeatable stages act here. They bump the stage's index, call markDirty(4) and
        // return true; otherwise nothing changes and false is returned.
        if (this.quest.isRepeatable()) {
            this.quest.index++;
            SaveManager.markDirty(4);
            return true;
        }

        return false;
    }

    /**
     * Clamps before comparing, so overshooting still completes. Example: target 5, progress 4,
     * amount 3 gives 7, which is clamped to 5, and completeObjective runs. A later call while
     * already at the target clamps back and calls completeObjective again. A negative amount is
     * not clamped at zero.
     */
    public final void addProgress(int amount) {
        setProgress(progress.getValue() + amount);
        int target = getTarget();
        if (progress.getValue() > target) {
            setProgress(target);
        }
        if (progress.getValue() == target) {
            quest.completeObjective();
        }
        // Called on every addProgress, whether or not the value changed.
        SaveManager.markDirty(4);
    }

    protected final void setProgress(int value) {
        progress.setValue(value);
    }

    public final void reset() {
        setProgress(0);
    }

    /**
     * Events for a different template id are only logged. What event, a and b mean depends on the
     * template, as the cases below show.
     */
    final void handleEvent(int templateId, int event, int a, int b) {
        // The message is always built, but it is logged only when DeviceProfile.vignetteEnabled is
        // set.
        String str = ("Getting event " + templateId + " with params " + event + " " + a + " " + b
                + " expected "
                + this.templateId + " in quest " + this.quest.quest.questId);
        if(DeviceProfile.vignetteEnabled){
            GeomUtil.logMessage(str);
        }
        if (templateId == this.templateId) {
            switch (templateId) {
                case 103:
                case 109:
                case 110:

                    // A params[0] of -1 matches the stage's own quest id, while a non-negative
                    // value must equal event. For example, with params[0] = -1 in quest 42, only
                    // event 42 counts. Any other negative value never matches.
                    if ((params[0] == -1 && event == quest.getQuest().questId) || (this.params[0] >= 0 && event == this.params[0])) {
                        addProgress(1);
                    }
                    break;

                case 118:
                    if (event == this.params[0]) {
                        // Only an amount of at least params[1] counts, and the whole amount is
                        // added; addProgress then clamps it to the target.
                        if (a >= this.params[1]) {
                            addProgress(a);
                        }
                    }
                    break;

                case 134:
                    if (event == this.params[0]) {
                        // Only positive amounts for the matching event are added.
                        if (a > 0) {
                            addProgress(a);
                        }
                    }
                    break;

                case 138:
                case 139:
                case 143:
                    // These templates add the event value itself as the amount.
                    addProgress(event);
                    break;


                case 104:
                case 108:
                case 113:
                case 115:
                case 116:
                case 119:
                case 120:
                case 124:
                case 128:
                case 131:
                case 133:
                case 140:
                case 141:
                    // Each event equal to params[0] counts once.
                    if (this.params[0] == event) {
                        addProgress(1);
                    }
                    break;
                case 123:
                case 125:
                    // These templates match on a against their second parameter and ignore event.
                    if (params[1] == a) {
                        addProgress(1);
                    }
                    break;
                case 127:
                    // A params[0] of 4 accepts any event.
                    if (this.params[0] == event || this.params[0] == 4) {
                        addProgress(1);
                    }
                    break;
                case 150:
                    // Template 150 matches on b rather than event.
                    if (b == this.params[0]) {
                        addProgress(1);
                    }
                    break;
                case 152:
                case 159:
                    if (event == this.params[0]) {
                        // Adds a when the event matches; the sign of a is not checked.
                        addProgress(a);
                    }
                    break;

                case 101:
                case 102:
                case 105:
                case 106:
                case 107:
                case 111:
                case 112:
                case 114:
                case 121:
                case 130:
                case 132:
                case 135:
                case 136:
                case 137:
                case 142:
                case 144:
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                case 151:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 161:
                case 129:
                    // Every event for these templates counts once. Those with no case in create
                    // (such as 101 or 105) load no params and have a target of 1, so a single
                    // event completes them.
                    addProgress(1);
                    break;
            }
        }
    }
}
