/*
 * An ordered list of quest elements with a cursor, index, that points at the current element; the
 * stage is finished once index reaches the list size. parse reads the stage's element and reward
 * records from the quest stream, run executes elements from the cursor, and dispatchInput passes
 * events to the current element when it is a counted objective. save and load persist only the
 * cursor, under key 23148. Quest keeps one start stage and one reward stage of this type.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.shader.DeviceProfile;

import java.util.ArrayList;

public class QuestStage {
    protected boolean active = false;
    protected ArrayList<QuestElement> elements;
    /**
     * Current element; any value at or above elements.size() means the stage is finished.
     */
    public int index = 0;
    protected Quest quest;
    private ArrayList<QuestPairObjective> rewards;
    protected boolean repeatable;
    /**
     * Read as a byte; Quest.read keeps type 1 as its start stage and 2 as its reward stage.
     */
    protected int type;

    /**
     * Reads repeatable, the type byte and one dropped int, then takes element records and tag-203
     * reward records until the stream ends or a tag is neither; that tag is stepped back over so
     * Quest.read can handle it.
     */
    static QuestStage parse(ByteReader b, Quest quest) {
        QuestStage s = new QuestStage();
        s.quest = quest;
        s.repeatable = b.readBoolean();
        s.type = b.readByte();
        b.readInt();
        s.elements = new ArrayList<>();
        s.rewards = new ArrayList<>();
        while (b.pos < b.size) {
            int templateID = b.readInt();
            if (DeviceProfile.vignetteEnabled) {
                GeomUtil.logMessage("templateID " + templateID);
            }
            boolean isReward = false;
            if (isElementTemplate(templateID)) {
                s.elements.add(createElement(templateID, b, s));
            } else {
                switch (templateID) {
                    case 203:
                        isReward = true;
                        break;
                }
                if (!isReward) {
                    // unread the tag and stop
                    b.skip(-4);
                    break;
                } else {
                    if (DeviceProfile.vignetteEnabled) {
                        GeomUtil.logMessage("QUEST LOAD- Reward \t\ttemplate: " + templateID);
                    }
                    s.rewards.add(QuestPairObjective.create(templateID, b));
                }
            }
        }
        return s;
    }

    /**
     * Templates 101 to 161 are counted objectives; the other element templates are operations.
     */
    static QuestElement createElement(int templateId, ByteReader b, QuestStage stage) {
        if (templateId >= 101 && templateId <= 161) {
            return QuestProgressObjective.create(templateId, b, stage);
        }
        return QuestOperation.create(templateId, b, stage);
    }

    /**
     * Accepted tags are 101 to 161 except 126, a scattered set from 2 to 91, and 253 to 255; for
     * any other tag parse either reads a reward (203) or stops.
     */
    protected static boolean isElementTemplate(int templateId) {
        boolean ret = false;
        switch (templateId) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 31:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 49:
            case 50:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 253:
            case 254:
            case 255:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Keeps executing the current element while it returns true. The loop never moves index, so an
     * element that returns true must advance the stage itself, for example through
     * completeObjective, or it is executed again in this same loop. Returning false leaves it
     * current for the next run.
     */
    void run(QuestManager qm) {
        boolean finish = true;
        while (finish && !isFinished()) {
            finish = this.elements.get(this.index).execute(qm);
        }
    }

    /**
     * Reads back the cursor that save stored under 23148.
     */
    public void load(RecordStore r) {
        this.index = r.get(Integer.valueOf(23148)).getInt(0);
    }

    /**
     * Only a current element of kind 0 receives events, and it gets index, type, entity and
     * coordinates but not the last argument.
     */
    final void dispatchInput(int eventIndex, int eventType, int entId, int coords, int cop) {
        if (!isFinished() && this.elements.get(this.index).getKind() == 0) {
            ((QuestProgressObjective) this.elements.get(this.index)).handleEvent(eventIndex, eventType, entId, coords);
        }
    }

    public final QuestPairObjective getReward(int id) {
        if (id < 0 || id >= this.rewards.size()) {
            return null;
        }
        return this.rewards.get(id);
    }

    /**
     * Rewinds to the first element, deactivates the stage and resets every kind-0 element's
     * progress.
     */
    public void reset() {
        this.index = 0;
        this.active = false;
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getKind() == 0) {
                ((QuestProgressObjective) this.elements.get(i)).reset();
            }
        }
        SaveManager.markDirty(4);
    }

    public RecordStore save() {
        RecordStore rs = new RecordStore();
        rs.put(23148, new Variant(this.index));
        return rs;
    }

    /**
     * Finishes the stage by moving the cursor past the last element, without executing any
     * element.
     */
    public final void skipToEnd() {
        this.index = this.elements.size();
    }

    /**
     * An empty stage counts as finished from the start.
     */
    public final boolean isFinished() {
        return this.index >= this.elements.size();
    }

    /**
     * The operations of a stage whose quest is not under way are passed over without running.
     */
    final boolean isSkipped() {
        return this.quest != null && !this.quest.started;
    }

    public final Quest getQuest() {
        return this.quest;
    }

    public final boolean isRepeatable() {
        return this.repeatable;
    }

    /**
     * Moves the cursor to the next element and marks the save dirty; run relies on such a step to
     * move past an element that returned true.
     */
    void completeObjective() {
        if (DeviceProfile.vignetteEnabled) {
            GeomUtil.logMessage("objective completed");
        }
        this.index++;
        SaveManager.markDirty(4);
    }

    /**
     * Returns the first counted objective whose target exceeds 1; failing that, the last counted
     * objective, or null if there is none. With targets 1, 5, 3 it returns the second; with 1, 1
     * it returns the last.
     */
    public final QuestProgressObjective findActiveElement() {
        QuestProgressObjective o = null;
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getKind() == 0) {
                o = (QuestProgressObjective) this.elements.get(i);
                if (o.getTarget() > 1) {
                    return o;
                }
            }
        }
        return o;
    }

    /**
     * If the current element is a completed counted objective, the whole stage jumps to its end
     * and true is returned; a current operation, an incomplete objective or a finished stage gives
     * false. Later elements are passed over without being run.
     */
    public final boolean advance() {
        if (isFinished()) {
            return false;
        }
        if (this.elements.get(this.index).getKind() == 0) {
            boolean ret = ((QuestProgressObjective) this.elements.get(this.index)).isComplete();
            if (!ret) {
                return ret;
            }
            skipToEnd();
            return ret;
        }
        return false;
    }

    public final int getRewardCount() {
        return this.rewards.size();
    }
}
