/*
 * Builds a kind-2 quest element from a template id and a byte stream. Only template 203 reads
 * parameters, an unsigned byte followed by an int, and the two getters return them in that order.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.core.ByteReader;

public final class QuestPairObjective extends QuestElement {

    static QuestPairObjective create(int templateId, ByteReader reader) {
        QuestPairObjective instance = new QuestPairObjective();
        instance.templateId = templateId;
        switch (instance.templateId) {
            case 203:
                instance.params = new int[2];
                // Read order follows the stream layout: the byte must come before the int, or both
                // values are misread.
                instance.params[0] = reader.readUnsignedByte();
                instance.params[1] = reader.readInt();
                break;
        }
        return instance;
    }

    @Override
    public final int getKind() {
        return 2;
    }

    public final int getFirstParam() {
        return this.params[0];
    }
    public final int getSecondParam() {
        return this.params[1];
    }

    @Override
    public final boolean execute(QuestManager questManager) {
        return false;
    }
}
