/*
 * Holds one message argument and turns it into text only when toText is called. The argument is a
 * text id looked up through TextManager, a number formatted for the current language, or a plain
 * string. Because the lookup happens in toText, the result follows whatever language is active at
 * that time.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.gllib.GLLib;

/** Single text argument for message building — holds int ID, number, or string with language-aware formatting. */
public final class TextArg {

    /**
     * Any kind other than 0 or 1 passed to the int constructor is stored as given. That leaves
     * both values at 0, and toText returns "".
     */
    private int kind = -1;   // 0=text, 1=number, 2=string
    private int intArg;
    private int numArg;
    private String strArg;

    public TextArg(int kind, int value) {
        switch (kind) {
            case 0:
                intArg = value;
                break;   // text ID
            case 1:
                numArg = value;
                break;   // number
        }
        this.kind = kind;
    }

    public TextArg(String str) {
        strArg = str;
        kind = 2;
    }

    public final String toText() {
        StringBuilder sb = new StringBuilder();
        switch (kind) {
            case 0:
                // Negative text ids render as an empty string.
                sb.append(intArg >= 0 ? TextManager.getText(intArg) : "");
                break;
            case 1:
                sb.append(GLLib.formatNumber(numArg, TextManager.getLanguage()));
                break;
            case 2:
                sb.append(strArg);
                break;
        }
        return sb.toString();
    }
}
