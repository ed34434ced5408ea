package com.solsatra.android.GAND.accident;

import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.pack.PackFacade;

/**
 * The two bitmap fonts and the font in use. Font id 1 is the primary font and id 0 the secondary
 * one, as in the label layouts. /FONT_MAPPING resource 0 gives the font set of each language
 * (an int[] indexed by language) and resource 1 + s the char map of set s; /FONT resources 2s and
 * 2s + 1 are the secondary and primary fonts of set s.
 */
public final class FontManager {
    /** Text icons: 9264 to 9266 mark touch areas, 10240 to 10262 are fixed icons. */
    private static final char FIRST_AREA_CHAR = 9264;
    private static final int AREA_COUNT = 3;
    private static final char FIRST_ICON_CHAR = 10240;
    /** getCharAt(kind) is this char plus the resource kind. */
    private static final char FIRST_RESOURCE_CHAR = 10263;
    private static final int ICON_COUNT = FIRST_RESOURCE_CHAR - FIRST_ICON_CHAR;
    private static final int RESOURCE_COUNT = 114;

    /** Width and height, in pairs, of the glyph each fixed icon char takes in the text. */
    public static int[] charWidths = new int[ICON_COUNT * 2];

    private static final BitmapFont[] fonts = new BitmapFont[2];
    private static int[] fontSetOfLanguage;
    private static int loadedSet = -1;
    private static int currentIndex = 1;
    private static int previousIndex = 1;

    public static void loadFonts(int language) {
        PackFacade.openPack("/FONT_MAPPING");
        fontSetOfLanguage = (int[]) PackFacade.readArray(0);
        int set = fontSetOfLanguage[language];
        int[] charMap = (int[]) PackFacade.readArray(1 + set);
        PackFacade.manager.close();

        PackFacade.openPack("/FONT");
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                fonts[i].releaseResources();
            }
            fonts[i] = SpriteLoader.createSprite(2 * set + i);
            fonts[i].loadIntCharMap(charMap);
            registerIcons(fonts[i]);
        }
        PackFacade.manager.close();
        loadedSet = set;

        BitmapFont primary = fonts[1];
        for (int i = 0; i < ICON_COUNT; i++) {
            int glyph = primary.lookupGlyph(FIRST_ICON_CHAR + i);
            charWidths[2 * i] = primary.getFrameW(glyph);
            charWidths[2 * i + 1] = primary.getFrameH(glyph);
        }
    }

    /** The icon chars are drawn by HudTouchListener over the glyph the char map gives them. */
    private static void registerIcons(BitmapFont font) {
        int count = AREA_COUNT + ICON_COUNT + RESOURCE_COUNT;
        char[] keys = new char[count];
        int[] values = new int[count * 2];
        for (int i = 0; i < count; i++) {
            keys[i] = (char) (i < AREA_COUNT ? FIRST_AREA_CHAR + i : FIRST_ICON_CHAR + i - AREA_COUNT);
            values[2 * i] = font.lookupGlyph(keys[i]);
        }
        font.setCharMap(keys, values);
        font.setListener(new HudTouchListener());
    }

    /** Loads the fonts of the language's set when the language needs another set. */
    public static void selectFontForState(int language) {
        if (fontSetOfLanguage != null && fontSetOfLanguage[language] != loadedSet) {
            loadFonts(language);
        }
    }

    public static void setFontIndex(int index) {
        previousIndex = currentIndex;
        currentIndex = index;
    }

    public static void restorePreviousFont() {
        currentIndex = previousIndex;
    }

    public static BitmapFont getCurrentFont() {
        return fonts[currentIndex];
    }

    public static BitmapFont getPrimaryFontSprite() {
        return fonts[1];
    }

    public static BitmapFont getSecondaryFontSprite() {
        return fonts[0];
    }

    public static float measureText(String text, float scale) {
        return measure(getCurrentFont(), text, scale);
    }

    /** Font id -1 (the system font) measures with the current font. */
    public static float measureText(int fontId, String text, float scale) {
        return measure(fontId == 0 || fontId == 1 ? fonts[fontId] : getCurrentFont(), text, scale);
    }

    private static float measure(BitmapFont font, String text, float scale) {
        font.drawChars(text, null);
        return BitmapFont.textWidth * scale;
    }

    public static char getCharAt(int kind) {
        return (char) (FIRST_RESOURCE_CHAR + kind);
    }

    public static int getCharIndex(char code, char first) {
        return code - first;
    }
}
