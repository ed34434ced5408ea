/*
 * Base for the elements a quest stage steps through: each has a template id and int params from
 * QuestManager.parseTypes, and getKind 0 marks a QuestProgressObjective, which stages check before
 * casting.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.core.ByteReader;

public abstract class QuestElement {
    protected int templateId;
    protected int[] params;

    public final int getTemplateId() {
        return this.templateId;
    }

    public final int getParam(int id) {
        return this.params[id];
    }

    public final boolean hasParams() {
        return this.params != null;
    }

    protected final void loadParams(String name, ByteReader stream) {
        this.params = QuestManager.parseTypes(name, stream);
    }

    abstract boolean execute(QuestManager questManager);

    abstract int getKind();
}
