/*
 * Collects up to nine argument strings and substitutes them into a template, where "#" followed by
 * a digit 1 to 9 selects an argument by its position in append order. Each append call stores its
 * text in args and also adds a TextArg to parts, so parts keeps every value even after args is
 * full. Arguments must be appended before build is called, because build reads args at that
 * moment.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;
import java.util.Locale;

/** Composes formatted messages by substituting #1-#9 placeholders with typed values. */
public final class MessageBuilder {

    /**
     * Slots are filled in append order; slot 0 answers "#1". A slot never filled stays null.
     */
    private String[] args = new String[9];
    public ArrayList<TextArg> parts;
    /**
     * Number of filled slots in args, which is also the index the next append writes to.
     */
    public int argCount;
    public String template;

    /**
     * template starts as tmpl, and build returns null while it is null.
     */
    public MessageBuilder(String tmpl) {
        parts = new ArrayList<>();
        argCount = 0;
        template = tmpl;
    }

    public final MessageBuilder appendString(String str) {
        // Once nine values are stored, further strings are dropped from args but still added to
        // parts below.
        if (argCount < 9) {
            args[argCount++] = str;
        }
        parts.add(new TextArg(str));
        return this;
    }

    /** Resolve #1..#9 placeholders with accumulated args. */
    public final String build() {
        if (template == null) return null;

        // Example: with template "#2 of #1" and args "a", "b", the result is "b of a". A "#"
        // followed by any other character is copied through with that character.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch == '#') {
                int idx = template.charAt(++i);
                // If nothing was ever stored in args, every placeholder is left as written in the
                // template.
                if (idx >= '1' && idx <= '9' && argCount > 0) {
                    sb.append(args[idx - '1']);
                } else {
                    sb.append('#').append((char) idx);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public final MessageBuilder appendFormatted(float value, String fmt) {
        // Locale.US keeps the decimal separator a point whatever the device locale is.
        return appendString(String.format(Locale.US, fmt, value));
    }

    public final MessageBuilder appendFloat(float value) {
        // One decimal place: 3.14159f becomes "3.1".
        return appendString(String.format(Locale.US, "%.1f", value));
    }

    public final MessageBuilder appendChar(char ch) {
        if (argCount < 9) {
            args[argCount++] = String.valueOf(ch);
        }
        parts.add(new TextArg(ch + ""));
        return this;
    }

    public final MessageBuilder appendNumber(int value, int fmt) {
        if (argCount < 9) {
            // Case 0 looks the value up as a text id. Case 1 formats it for the current language.
            // Any other fmt value stores nothing in args.
            switch (fmt) {
                case 0:
                    // A negative text id fills no slot and leaves argCount unchanged, so later
                    // arguments answer to lower placeholder numbers than their append position.
                    if (value >= 0) {
                        args[argCount++] = TextManager.getText(value);
                    }
                    break;
                case 1:
                    args[argCount++] = GLLib.formatNumber(value, TextManager.getLanguage());
                    break;
            }
        }
        // Always recorded, even when args was full or nothing was stored above.
        parts.add(new TextArg(fmt, value));
        return this;
    }
}
