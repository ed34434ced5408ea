package com.solsatra.android.GAND.board;

/**
 * Plain holder; type and subType start at 0 and text at null.
 */
public final class PendingCommand {
    public int type;
    public String text;
    public int subType;

    public PendingCommand() {
        super();
        this.type = 0;
        this.text = null;
        this.subType = 0;
    }
}
