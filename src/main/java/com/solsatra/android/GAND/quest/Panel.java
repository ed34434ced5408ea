package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.core.ByteReader;

import java.util.ArrayList;

/**
 * One objective of a quest, shown as a row of the quest screen: a stage whose elements count the
 * player's progress, with the row's title, icon and model, and an optional go action that leads
 * the player to the place where the objective is done. A field of -1 means the row has none.
 */
public final class Panel extends QuestStage {
    /**
     * Set once the objective may be shown; the first one always, a later one once the one before
     * it has finished (see Quest.updateObjectives).
     */
    public boolean enabled = false;
    /** Text id of the title. */
    public int width = -1;
    /** Building whose model is shown. */
    public int height = -1;
    /** Building whose model is shown in place of the one from height. */
    public int alignment = -1;
    /** Item whose icon is shown. */
    public int flags = -1;
    /** Image id and animation id of the icon shown in place of the item's. */
    public int posX = -1;
    public int posY = -1;
    /** The go action, or null when the row has no go button. */
    public SequenceAction cityLoader;

    /**
     * The record holds the title text id (int), then the building, alternative building and item
     * (shorts), the image and animation ids (shorts), then element records until a tag that is not
     * an element template. A following tag 204 starts the go action's element records. Any other
     * tag is pushed back for the quest to read.
     */
    static Panel parse(ByteReader b, Quest quest) {
        Panel p = new Panel();
        p.quest = quest;
        p.width = b.readInt();
        p.height = b.readShort();
        p.alignment = b.readShort();
        p.flags = b.readShort();
        p.posX = b.readShort();
        p.posY = b.readShort();
        p.elements = new ArrayList<>();
        while (b.pos < b.size) {
            int templateId = b.readInt();
            if (isElementTemplate(templateId)) {
                p.elements.add(createElement(templateId, b, p));
            } else if (templateId == 204) {
                p.cityLoader = SequenceAction.parse(b, p);
            } else {
                // unread the tag and stop
                b.skip(-4);
                break;
            }
        }
        return p;
    }

    /**
     * Runs the counting elements, then the go action while it is under way.
     */
    @Override
    void run(QuestManager qm) {
        super.run(qm);
        if (this.cityLoader != null && this.cityLoader.active) {
            this.cityLoader.run(qm);
            if (this.cityLoader.isFinished()) {
                this.cityLoader.active = false;
            }
        }
    }

    /**
     * Starts the objective over and, when it has one, starts its go action from the beginning.
     */
    @Override
    public void reset() {
        super.reset();
        if (this.cityLoader != null) {
            this.cityLoader.reset();
            this.cityLoader.active = true;
        }
    }
}
