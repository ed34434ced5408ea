/*
 * A stage built from a run of element records inside an objective panel; its run moves the cursor
 * itself after each element that returns true. Parsing stops at the first tag that is not an
 * element template and steps back over it; no reward records are read.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.core.ByteReader;

import java.util.ArrayList;

public final class SequenceAction extends QuestStage {
    /**
     * Elements are created against a separate QuestStage that carries the panel's quest and are
     * then copied in; this action's own quest field stays unset.
     */
    public static SequenceAction parse(ByteReader reader, Panel panel) {
        SequenceAction action = new SequenceAction();
        action.elements = new ArrayList<>();
        QuestStage stage = new QuestStage();
        stage.quest = panel.quest;
        stage.elements = new ArrayList<>();
        while (reader.pos < reader.size) {
            int templateId = reader.readInt();
            if (!QuestStage.isElementTemplate(templateId)) {
                // unread the tag and stop
                reader.skip(-4);
                break;
            }
            stage.elements.add(createElement(templateId, reader, stage));
        }
        action.elements.addAll(stage.elements);
        return action;
    }

    /**
     * Because index moves here, three elements that each return true all run in one call; an
     * element returning false stays current for the next call.
     */
    @Override
    final void run(QuestManager qm) {
        boolean finish = true;
        while (finish && !isFinished()) {
            finish = this.elements.get(this.index).execute(qm);
            if (finish) {
                this.index++;
            }
        }
    }
}
