package com.solsatra.android.GAND.board2;

/**
 * Plain holder; type and index start at 0 and label at null.
 */
public final class PendingCommand {
    public int type;
    public String label;
    public int index;

    public PendingCommand() {
        super();
        this.type = 0;
        this.label = null;
        this.index = 0;
    }
}
