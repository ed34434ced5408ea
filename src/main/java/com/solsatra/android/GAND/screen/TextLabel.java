/*
 * Shows one GUI text label whose settings live in the element's short data slots. The text comes
 * from a text id, from a message rebuilt from stored arguments, or from a raw string, and
 * applyText transforms it, measures it and restarts any typewriter reveal. update advances that
 * reveal from the frame delta. draw turns the anchor into a point plus alignment flags and renders
 * through either a wrapped system Font or the bitmap font, where some modes scroll using
 * scrollOffset and scrollX kept across frames. onShow rebuilds the text from itemIndex and
 * menuItems, and onFocusLost puts defaults back and clears scrolling and typing.
 */
package com.solsatra.android.GAND.screen;

import android.os.Build;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.render.RenderConfig;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Data slots read here: 6 and 7 box width and height, 8 font id, 9 color slot, 10 anchor, 11 mode,
 * 12 default text id, 13 active, 14 and 15 scroll direction and speed, 22 zoom percent, 25
 * underline color index, 26 alpha.
 */
public final class TextLabel extends GuiElement {
    /**
     * Vertical scroll position for mode 1 with direction 0 or 1. draw advances it each frame and
     * sets it back to 0 once it reaches glyphSpacing.
     */
    private int scrollOffset;
    /**
     * Container last given to layoutText. onShow runs layoutText on it again, so the container is
     * resized to the rebuilt text.
     */
    private AnimatedSprite parentContainer;
    /**
     * Number of characters revealed by the typewriter, or -1 to show the whole text. draw passes
     * it as the character limit.
     */
    int typedCount = -1;
    /**
     * Width of the transformed text at the data[22] zoom. Horizontal scrolling uses it to find
     * when the text has fully left the box.
     */
    int textExtent;
    /**
     * Text id set by the setters, or -1 when the label shows its data[12] default or a raw string.
     * onShow rebuilds the text from it.
     */
    private int itemIndex = -1;
    /**
     * Layout from buildLayout. As layoutText reads it, element 0 is the line count and each line
     * takes four shorts, with the line width at index 3 + 4*i.
     */
    private short[] charWidths;
    /**
     * Full text width measured in modes 1 and 2. glyphHalfWidth is halved for the centered anchors
     * 3, 4 and 5, and mode 2 scrolling runs that much past each edge.
     */
    private int glyphWidth;
    private int glyphHalfWidth;
    /**
     * Typewriter state. startTyping sets speed in characters per second, applyText converts the
     * length to totalDuration in milliseconds, and update counts remainingTime down to 0.
     */
    private boolean typing;
    private int speed;
    private float totalDuration;
    float remainingTime;
    /**
     * Thickness argument passed to every drawAngledLine call that draws an underline.
     */
    private static final int underlineWidth = GameConfig.shadowSamples;
    /**
     * ARGB colors chosen by data[25]. A negative data[25] draws no underline.
     */
    private static final int[] underlineColors = new int[]{0xffff0000, 0xff000000};
    /**
     * Arguments that onShow appends to the text holder of itemIndex. When the list is empty, the
     * plain text of itemIndex is used instead.
     */
    private ArrayList<TextArg> menuItems = new ArrayList<TextArg>();
    /**
     * Left x of horizontally scrolling text in modes 1 and 2. onFocusLost resets it to the label
     * x.
     */
    int scrollX;

    /**
     * Loads the default text when data[12] is not negative, the active state from data[13] and
     * alpha from data[26]. Zoom is stored as a percent, so 150 becomes 1.5.
     */
    public TextLabel(int copyFrom, short[] params) {
        super(copyFrom, params);
        if (this.data[12] >= 0) {
            this.text = TextManager.getText(this.data[12]);
        }
        this.setActive(this.data[13] > 0);
        this.setAlpha(this.data[26]);
        this.zoom = this.data[22] / 100.0f;
    }

    // Splits text into lines no wider than maxWidth; languages 7 and 15 break at the
    // marker character when present, otherwise after any character.
    static Vector<String> wrapText(String source, Font font, int maxWidth) {
        Vector<String> lines = new Vector<String>();
        if (source != null) {
            // Space is the break character, except that a CJK-language string containing the
            // marker breaks at the marker and then has it removed.
            char delimiter = ' ';
            boolean isCJK = TextManager.language == 7 || TextManager.language == 15;
            boolean usesMarker = false;
            boolean perCharWrap = false;
            if (!isCJK) {
                usesMarker = false;
            } else if (source.indexOf(BitmapFont.getMarkerChar()) != -1) {
                usesMarker = true;
                delimiter = BitmapFont.getMarkerChar();
            } else {
                perCharWrap = true;
            }
            int segmentStart = 0;
            boolean running = true;
            int breakPos = -1;
            // Each outer pass grows the current segment one break point at a time while it still
            // fits, then emits it. segmentStart is the segment's first index and breakPos its
            // last.
            while (running) {
                int wordPos;
                while (true) {
                    // Once the last character is reached, the segment is emitted and the outer
                    // loop ends.
                    if (breakPos == source.length() - 1) {
                        wordPos = breakPos;
                        running = false;
                        break;
                    }
                    wordPos = perCharWrap ? breakPos + 1 : source.indexOf(delimiter, breakPos + 1);
                    // When no delimiter remains, the rest of the string is tried as a single
                    // segment.
                    if (wordPos == -1) {
                        wordPos = source.length() - 1;
                    }
                    // Measures from segmentStart up to, but not including, wordPos, so the
                    // delimiter at wordPos is not counted.
                    int segmentWidth = font.charsWidth(source.toCharArray(), segmentStart, wordPos - segmentStart);
                    if (segmentWidth <= maxWidth) {
                        breakPos = wordPos;
                        continue;
                    }
                    if (perCharWrap) {
                        breakPos = breakPos - 1;
                        wordPos = wordPos - 1;
                    }
                    break;
                }
                // The segment runs through breakPos inclusive, so a space it ends on stays on the
                // line.
                String segment = source.substring(segmentStart, breakPos + 1);
                if (isCJK && usesMarker) {
                    segment = segment.replace(String.valueOf(delimiter), "");
                }
                lines.addElement(segment);
                // The next segment starts just after the emitted one, and the scan resumes from
                // wordPos, the break point that did not fit.
                breakPos++;
                segmentStart = breakPos;
                breakPos = wordPos;
            }
        }
        return lines;
    }

    /**
     * Lays the text out at the box size divided by scale, then sizes the container around it.
     * Example: lineGap 4 and ascent 16 give 20 per line, two lines padded to three give 60, and at
     * scale 1 with a y gap of 10 the height is 70. The widest line also becomes the label width in
     * data[6].
     */
    private void layoutText(String displayText, AnimatedSprite container) {
        this.parentContainer = container;
        ScreenManager.setMusicEnabled(this.data[8]);
        BitmapFont font = FontManager.getCurrentFont();
        short labelWidth = this.data[6];
        short labelHeight = this.data[7];
        short[] widths = font.buildLayout(displayText, (int)(labelWidth / this.scale), (int)(labelHeight / this.scale), false, 1.0f);
        int lineStep = font.lineGap;
        int spacingX = Math.abs(container.getX() - this.getX());
        int spacingY = Math.abs(container.getY() - this.getY());
        int lineHeight = lineStep + font.ascent;
        int actualLines = widths[0];
        // Fewer than three lines still reserve the height of three.
        if (actualLines < 3) {
            actualLines = 3;
        }
        int totalHeight = actualLines * lineHeight;
        container.setAltHeight(spacingY + (int)(totalHeight * this.scale));
        int maxTextWidth = 0;
        // Line widths sit every four shorts, starting at index 3.
        for (int i = 0; i < widths[0]; ++i) {
            int segWidth = widths[3 + (i << 2)];
            if (segWidth <= maxTextWidth) continue;
            maxTextWidth = segWidth;
        }
        int containerWidth = (int)(maxTextWidth * this.scale);
        // The x gap between container and label is counted on both sides of the text.
        container.setAltWidth(spacingX * 2 + containerWidth);
        this.setValue(6, containerWidth);
    }

    /**
     * Clears itemIndex, so each caller that keeps an id sets it after this call. It restores the
     * default width in data[6], undoing layoutText or setWidth, and for mode 4 or 5 refits the
     * text to the box, passing true for mode 5.
     */
    private void applyText(String raw, boolean dynamic) {
        this.itemIndex = -1;
        this.text = TextManager.transformText(raw);
        this.textExtent = (int)FontManager.measureText(this.text, this.data[22] / 100.0f);
        if (this.typing) {
            // Computed in integer milliseconds: 40 characters at 20 per second give 2000.
            this.totalDuration = this.text.length() * 1000 / this.speed;
            this.remainingTime = this.totalDuration;
            this.typedCount = 0;
        }
        this.setValue(6, this.defaults[6]);
        if (this.data[11] == 4 || this.data[11] == 5) {
            short width = this.data[6];
            short height = this.data[7];
            ScreenManager.setMusicEnabled(this.data[8]);
            this.fitText(this.data[11] == 5, width, height);
        }
    }

    /**
     * Builds the textId message with optionIndex appended as a number and stores its parts, so
     * onShow can rebuild the same message later.
     */
    public final void selectOption(int textId, int optionIndex) {
        MessageBuilder mb = TextManager.getTextHolder(textId).appendNumber(optionIndex, 1);
        this.setItemsAndText(textId, mb.parts, mb.build());
    }

    /**
     * Shows a plain text id and resizes the container around it. A negative id only clears the
     * arguments and stores the id.
     */
    public final void setTextIndex(int textId, AnimatedSprite container) {
        this.menuItems.clear();
        if (textId >= 0) {
            String raw = TextManager.getText(textId);
            this.applyText(raw, false);
            this.layoutText(raw, container);
        }
        this.itemIndex = textId;
    }

    public final void setText(String newText) {
        this.applyText(newText, false);
    }

    /**
     * With no items, shows the plain text of entryId. Otherwise it copies the items for onShow and
     * shows baseText, which is the message already built.
     */
    public final void setItemsAndText(int entryId, ArrayList<TextArg> items, String baseText) {
        this.menuItems.clear();
        if (entryId >= 0) {
            if (items.isEmpty()) {
                this.applyText(TextManager.getText(entryId), false);
            } else {
                this.menuItems.addAll(items);
                this.applyText(baseText, false);
            }
        }
        this.itemIndex = entryId;
    }

    /**
     * Sets the anchor in data[10] to 1, which draw places at the left edge and half the box
     * height.
     */
    public final void setLayoutMode(int unused) {
        this.setValue(10, 1);
    }

    /**
     * Same as setTextIndex but without resizing a container.
     */
    public final void setIndexText(int index) {
        this.menuItems.clear();
        if (index >= 0) {
            this.applyText(TextManager.getText(index), false);
        }
        this.itemIndex = index;
    }

    /**
     * Detaches the text from any id, so the next onShow replaces it with the data[12] default
     * whenever that default is not negative.
     */
    public final void setLocalizedText(int langIndex) {
        this.applyText(GLLib.getString(langIndex, TextManager.getLanguage()), false);
        this.menuItems.clear();
        this.itemIndex = -1;
    }

    /**
     * Writes data[9], which draw reads as the palette color slot.
     */
    public final void setSpacing(int spacing) {
        this.setValue(9, spacing);
    }

    /**
     * Sets the font id to -1. draw then takes the system Font path and getRenderer returns the
     * current font.
     */
    public final void resetFont(int unused) {
        this.setValue(8, -1);
    }

    /**
     * Takes effect at the next applyText, which divides by speed, so speed must be nonzero by
     * then.
     */
    public final void startTyping(int charsPerSecond) {
        this.speed = charsPerSecond;
        this.typing = true;
    }

    @Override
    public final void setAlpha(int alpha) {
        this.setValue(26, alpha);
    }

    public final void setWidth(int width) {
        this.setValue(6, width);
    }

    @Override
    public final void getRectOnScreen(int[] outRect, int offsetX, int offsetY) {
        short[] d = this.data;
        int absX = this.getX() + offsetX;
        int absY = this.getY() + offsetY;
        outRect[0] = absX;
        outRect[1] = absY;
        outRect[2] = absX + d[6];
        outRect[3] = d[7] + absY;
    }

    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.setActive(this.isFlagSet(13));
        this.setValue(26, this.defaults[26]);
        this.scrollOffset = 0;
        this.scrollX = this.getX();
        if (this.data[12] != -1) {
            this.text = TextManager.getText(this.data[12]);
        }
        this.itemIndex = -1;
        // With flag 16 set, the label moves to its position shifted by data[17] and data[18]. When
        // data[21] is not negative, a tween starts from there to data[2], data[3], using data[19],
        // data[20] and data[21].
        if (this.isFlagSet(16)) {
            this.setOffsetX(this.getX() + this.data[17]);
            this.setOffsetY(this.getY() + this.data[18]);
            Vec2 target = new Vec2(this.data[2], this.data[3]);
            short endTween = this.data[20];
            short startTween = this.data[19];
            short tweenTime = this.data[21];
            if (tweenTime >= 0) {
                GeomUtil.startTweenPoints(new Vec2(this.getX(), this.getY()), target, tweenTime, startTween, endTween, null);
            }
        }
        this.typing = false;
        this.speed = 1;
        this.typedCount = -1;
        // Modes 4 and 5 refit the text to the box, as applyText does.
        if (this.data[11] == 4 || this.data[11] == 5) {
            short w1 = this.data[6];
            short h1 = this.data[7];
            this.fitText(this.data[11] == 5, w1, h1);
        }
    }

    @Override
    public final void update(int screenW, int screenH, int elapsedMs) {
        if (GameConfig.tutorialEnabled && DeviceProfile.colorGradingEnabled) {
            this.typedCount = -1;
        } else if (this.typing && this.remainingTime != 0.0f) {
            // The revealed count is the elapsed fraction of the length: 40 characters with 500 of
            // 2000 ms left give 40 * 0.75 = 30.
            this.typedCount = (int)(this.text.length() * (1.0f - this.remainingTime / this.totalDuration));
            // do not stop the reveal between a backslash and the character it escapes
            if (RenderConfig.useDepthWrite && this.typedCount > 0 && this.text.charAt(this.typedCount - 1) == '\\' && this.typedCount < this.text.length() - 1 && this.text.charAt(this.typedCount) != '\\') {
                ++this.typedCount;
            }
            // The time is reduced after the count is computed, so the count shown trails by one
            // frame.
            this.remainingTime -= (float)GLLib.getFrameDelta();
            // At expiry the count returns to -1, so the full text draws and typing stops.
            if (this.remainingTime <= 0.0f) {
                this.remainingTime = 0.0f;
                this.typedCount = -1;
                this.typing = false;
            }
        }
    }

    @Override
    public final int getHeight() {
        return this.data[6];
    }

    @Override
    public final BitmapFont getRenderer() {
        if (this.data[8] == 1) {
            return FontManager.getPrimaryFontSprite();
        }
        if (this.data[8] == 0) {
            return FontManager.getSecondaryFontSprite();
        }
        return FontManager.getCurrentFont();
    }

    @Override
    public final void onShow() {
        String raw = null;
        int savedState = this.itemIndex;
        if (this.itemIndex == -1) {
            short tid = this.data[12];
            if (tid >= 0) {
                raw = TextManager.getText(tid);
                this.applyText(raw, false);
            }
        } else if (this.menuItems.isEmpty()) {
            raw = TextManager.getText(this.itemIndex);
            this.applyText(raw, false);
        } else {
            MessageBuilder mb = TextManager.getTextHolder(this.itemIndex);
            for (int i = 0; i < this.menuItems.size(); ++i) {
                mb.appendString(this.menuItems.get(i).toText());
            }
            raw = mb.build();
            this.applyText(raw, false);
        }
        // Only setTextIndex reaches layoutText, so only labels set that way resize a container
        // here.
        if (this.parentContainer != null && raw != null) {
            this.layoutText(raw, this.parentContainer);
        }
        this.itemIndex = savedState;
    }

    @Override
    public final int getAlpha() {
        return this.data[26];
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Returns false without drawing when there is no text or the label is hidden, and returns
     * false after drawing as well. It picks an anchor point and alignment flags, then draws
     * through the system Font or the bitmap font, and restores clip, palette, font, blend and
     * tint.
     */
    @Override
    public final boolean draw(float offsetX, float offsetY) {
        if (this.text == null || !this.isVisible()) {
            return false;
        }
        short[] props = this.data;
        short labelWidth = props[6];
        short labelHeight = props[7];
        short anchor = props[10];
        // language 17 mirrors the horizontal alignment unless flag 27 is set
        if (TextManager.getCurrentLang() == 17 && !this.isFlagSet(27)) {
            switch (anchor) {
                case 0: {
                    anchor = 6;
                    break;
                }
                case 1: {
                    anchor = 7;
                    break;
                }
                case 2: {
                    anchor = 8;
                    break;
                }
                case 6: {
                    anchor = 0;
                    break;
                }
                case 7: {
                    anchor = 1;
                    break;
                }
                case 8: {
                    anchor = 2;
                    break;
                }
            }
        }
        short labelMode = props[11];
        short flowDir = props[14];
        // Language 17 also swaps scroll directions 2 and 3, so horizontal scrolling runs the other
        // way.
        if (TextManager.getCurrentLang() == 17) {
            if (flowDir == 3) {
                flowDir = 2;
            } else if (flowDir == 2) {
                flowDir = 3;
            }
        }
        short flowVel = props[15];
        short colorSlot = props[9];
        short outline = props[25];
        // A selected label always uses color slot 1.
        if (this.isSelected()) {
            colorSlot = 1;
        }
        String label = this.text;
        int absX = (int)(this.getX() + offsetX);
        int absY = (int)(this.getY() + offsetY);
        short fontId = props[8];
        int flags = 0;
        int textX = 0;
        int textY = 0;
        // Element scale times the zoom percent, for example 1.0 * 150 / 100 = 1.5.
        float scaleFactor = this.scale * this.data[22] / 100.0f;
        // Anchors 0 to 8 form a 3x3 grid: 0-2 left, 3-5 center and 6-8 right, each with top,
        // middle and bottom rows. The flags combine the lcdui Graphics bits HCENTER 1, VCENTER 2,
        // LEFT 4, RIGHT 8, TOP 16 and BOTTOM 32, so anchor 4 gives 1|2 = 3 at the box center.
        switch (anchor) {
            case 0: {
                flags = 20;
                textY = absY;
                textX = absX;
                break;
            }
            case 1: {
                flags = 6;
                textY = absY + (labelHeight >> 1);
                textX = absX;
                break;
            }
            case 2: {
                flags = 36;
                textY = absY + labelHeight;
                textX = absX;
                break;
            }
            case 3: {
                flags = 17;
                textX = (labelWidth >> 1) + absX;
                textY = absY;
                break;
            }
            case 4: {
                flags = 3;
                textY = absY + (labelHeight >> 1);
                textX = (labelWidth >> 1) + absX;
                break;
            }
            case 5: {
                flags = 33;
                textX = (labelWidth >> 1) + absX;
                textY = absY + labelHeight;
                break;
            }
            case 6: {
                flags = 24;
                textX = absX + labelWidth;
                textY = absY;
                break;
            }
            case 7: {
                flags = 10;
                textX = absX + labelWidth;
                textY = absY + (labelHeight >> 1);
                break;
            }
            case 8: {
                flags = 40;
                textX = absX + labelWidth;
                textY = absY + labelHeight;
            }
        }
        BatchRenderer.setBlendMode(0);
        // The alpha tint is applied except when tutorialEnabled and detailTexturesEnabled are both
        // set and alpha is nonzero.
        if (GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.getAlpha() == 0) || !GameConfig.tutorialEnabled) {
            BatchRenderer.setTint(255, 255, 255, this.getAlpha());
        }
        ScreenManager.setMusicEnabled(fontId);
        // On SDK 11 and lower, a language 17 label using the system font switches to bitmap font 0
        // with color slot 1.
        if (Build.VERSION.SDK_INT <= 11 && TextManager.getLanguage() == 17 && fontId == -1) {
            fontId = 0;
            colorSlot = 1;
        }
        if (fontId == -1) {
            // system font rendering
            int textColor = 0;
            // A negative color slot leaves the color at 0, so the text is black.
            if (colorSlot >= 0) {
                textColor = FontManager.getCurrentFont().getPaletteEntry(0, colorSlot);
            }
            // GLLib.systemFont is replaced for this draw and put back at the end, where the
            // renderer's system font is set to the secondary font sprite.
            Font oldFont = GLLib.systemFont;
            GLLib.systemFont = ScreenManager.createFont();
            BatchRenderer.setSystemFont(null);
            Font renderFont = ScreenManager.createFont();
            // The wrap width is divided by voiceVolume, which is also the drawText scale, so a 200
            // px box at 0.5 wraps at 400.
            Vector<String> lines = TextLabel.wrapText(label, renderFont, (int)(labelWidth / GameConfig.voiceVolume));
            int lineHeight = (int)(renderFont.getHeight() * GameConfig.voiceVolume);
            int prevColor = BatchRenderer.getPackedColor();
            for (int li = 0; li < lines.size(); ++li) {
                String line = lines.elementAt(li);
                BatchRenderer.setColor(textColor >> 16 & 255, textColor >> 8 & 255, textColor & 255, 255);
                int clipX = BatchRenderer.getClipX();
                int clipY = BatchRenderer.getClipY();
                int clipHeight = BatchRenderer.getClipHeight();
                // A line is drawn only when its y falls inside the clip rectangle extended upward
                // by one line height.
                if (GeomUtil.isInRect(textX, li * lineHeight + textY, clipX, clipY - lineHeight, BatchRenderer.getClipWidth() + clipX, clipY + clipHeight)) {
                    if (GameConfig.voiceVolume != 1.0f) {
                        // At a non-unit scale, each line moves down by a third of the scaled line
                        // height.
                        BatchRenderer.drawText(line, textX, li * lineHeight + textY + (int)(lineHeight * GameConfig.voiceVolume / 3.0f), flags, GameConfig.voiceVolume, GameConfig.voiceVolume);
                    } else {
                        BatchRenderer.drawText(line, textX, textY + li * lineHeight, flags, 1.0f, 1.0f);
                    }
                }
                if (outline < 0) continue;
                int textBounds = (int)(renderFont.stringWidth(line) * GameConfig.voiceVolume);
                int underlineX = textX;
                int underlineY = textY;
                // Underline x starts at the text's left edge: half the width back for HCENTER and
                // the full width back for RIGHT.
                if ((flags & 1) != 0) {
                    underlineX = textX - (textBounds >> 1);
                } else if ((flags & 8) != 0) {
                    underlineX = textX - textBounds;
                }
                if ((flags & 2) != 0) {
                    underlineY = GameConfig.specularEnabled ? textY + ((int)(renderFont.getHeight() * GameConfig.voiceVolume / 2.0f) >> 1) : textY + (renderFont.getHeight() >> 1);
                } else if ((flags & 0x10) != 0) {
                    underlineY = GameConfig.specularEnabled ? textY + (int)(renderFont.getHeight() * GameConfig.voiceVolume / 2.0f) : textY + renderFont.getHeight();
                }
                BatchRenderer.setColorArgb(TextLabel.underlineColors[outline]);
                // With specularEnabled the underline is a level stroke at the scaled height.
                // Otherwise it rises by one font height across the text width.
                if (GameConfig.specularEnabled) {
                    GeomUtil.drawAngledLine(underlineX, underlineY, textBounds + underlineX, underlineY, TextLabel.underlineWidth);
                    continue;
                }
                GeomUtil.drawAngledLine(underlineX, underlineY, textBounds + underlineX, underlineY - renderFont.getHeight(), TextLabel.underlineWidth);
            }
            BatchRenderer.setColorRgb(prevColor);
            BatchRenderer.setSystemFont(FontManager.getSecondaryFontSprite());
            GLLib.systemFont = oldFont;
        } else {
            // setAllPalettes changes the palette for everything drawn with the current font, so
            // the previous entry is saved and put back after drawing.
            int savedPalette = FontManager.getCurrentFont().activePalette[0];
            if (colorSlot >= 0) {
                FontManager.getCurrentFont().setAllPalettes(colorSlot);
            }
            short[] compiledLayout = null;
            // Modes 1, 2, 3 and 5 build a wrapped layout. Languages 7 and 15 ask for per-character
            // breaks when the text has no marker.
            if (labelMode == 3 || labelMode == 1 || labelMode == 2 || labelMode == 5) {
                boolean perCharBreak = (TextManager.language == 15 || TextManager.language == 7) && label.indexOf(BitmapFont.getMarkerChar()) == -1;
                this.charWidths = FontManager.getCurrentFont().buildLayout(label, labelWidth, labelHeight, perCharBreak, scaleFactor);
                compiledLayout = this.charWidths;
            }
            int glyphSpacing = 0;
            int halfOffset = 0;
            int charW = 0;
            // Modes 1 and 2 measure the unwrapped width by calling drawChars with a null target
            // and then reading BitmapFont.textWidth.
            if (labelMode == 1 || labelMode == 2) {
                ScreenManager.setMusicEnabled(this.data[8]);
                String fontText = this.text;
                FontManager.getCurrentFont().drawChars(fontText, null);
                int charTextWidth = BitmapFont.textWidth;
                FontManager.restorePreviousFont();
                this.glyphWidth = charTextWidth;
                this.glyphHalfWidth = this.glyphWidth;
                if (anchor == 5 || anchor == 3 || anchor == 4) {
                    this.glyphHalfWidth /= 2;
                }
                charW = this.glyphWidth;
                halfOffset = this.glyphHalfWidth;
                int charH = FontManager.getCurrentFont().ascent;
                int charLineHeight = FontManager.getCurrentFont().lineGap + charH;
                // The vertical scroll period is the text height plus the box height plus half of
                // any spare height. Three 20 px lines in a 100 px box give 60 + 100 + 20 = 180.
                glyphSpacing = compiledLayout[0] * charLineHeight + labelHeight;
                if (labelHeight > compiledLayout[0] * charLineHeight) {
                    glyphSpacing += (labelHeight - charLineHeight * compiledLayout[0]) / 2;
                }
            }
            // The clip is saved so scrolling modes can narrow it to the box and restore it
            // afterwards.
            int oldX = BatchRenderer.getClipX();
            int oldY = BatchRenderer.getClipY();
            int oldW = BatchRenderer.getClipWidth();
            int oldH = BatchRenderer.getClipHeight();
            boolean clipped = false;
            // Modes 3 and 5 draw the layout in place. Only the unscaled call receives typedCount,
            // while the scaled call passes -1.
            if (labelMode == 3 || labelMode == 5) {
                if (scaleFactor == 1.0f) {
                    FontManager.getCurrentFont().drawLayout(label, compiledLayout, textX, textY, 0, -1, flags, this.typedCount);
                } else {
                    FontManager.getCurrentFont().drawLayoutScaled(label, compiledLayout, textX, textY, 0, -1, flags, scaleFactor, -1);
                }
            } else if (labelMode == 1) {
                // Directions 0 and 1 move the layout up by scrollOffset. In the last box height
                // before glyphSpacing, the text is drawn glyphSpacing lower instead, so it comes
                // back in from below.
                switch (flowDir) {
                    case 0: 
                    case 1: {
                        BatchRenderer.setClip(absX, absY, labelWidth, labelHeight);
                        clipped = true;
                        if (this.scrollOffset < glyphSpacing && this.scrollOffset + labelHeight >= glyphSpacing) {
                            if (scaleFactor == 1.0f) {
                                FontManager.getCurrentFont().drawLayout(label, compiledLayout, textX, textY + glyphSpacing - this.scrollOffset, 0, -1, flags, this.typedCount);
                            } else {
                                FontManager.getCurrentFont().drawLayoutScaled(label, compiledLayout, textX, textY + glyphSpacing - this.scrollOffset, 0, -1, flags, scaleFactor, -1);
                            }
                        } else if (scaleFactor == 1.0f) {
                            FontManager.getCurrentFont().drawLayout(label, compiledLayout, textX, textY - this.scrollOffset, 0, -1, flags, this.typedCount);
                        } else {
                            FontManager.getCurrentFont().drawLayoutScaled(label, compiledLayout, textX, textY - this.scrollOffset, 0, -1, flags, scaleFactor, -1);
                        }
                        // Speed is in units per second: a 50 ms frame at a speed of 40 moves 2.
                        this.scrollOffset += GLLib.getFrameDelta() * flowVel / 1000;
                        if (this.scrollOffset < glyphSpacing) break;
                        this.scrollOffset = 0;
                        break;
                    }
                    // Direction 2 moves right and draws while the text's left end, scrollX -
                    // textExtent, is left of the box's right edge. Once it passes, scrollX
                    // restarts at the box's left edge.
                    case 2: {
                        BatchRenderer.setClip(absX, absY, labelWidth, labelHeight);
                        clipped = true;
                        if (this.scrollX - this.textExtent < absX + labelWidth) {
                            if (scaleFactor == 1.0f) {
                                BitmapFont font = FontManager.getCurrentFont();
                                int startX = this.scrollX;
                                // charLimit is static and shared by every draw, so it is
                                // reset to -1 straight after this label uses it.
                                BitmapFont.charLimit = this.typedCount;
                                font.drawTextDefault(label, startX, textY, flags, true);
                                BitmapFont.charLimit = -1;
                            } else {
                                FontManager.getCurrentFont().drawTextScaled(label, this.scrollX, textY, flags, scaleFactor, -1);
                            }
                        } else {
                            this.scrollX = absX;
                        }
                        this.scrollX += GLLib.getFrameDelta() * flowVel / 1000;
                        break;
                    }
                    // Direction 3 moves left until scrollX + textExtent reaches absX, then
                    // restarts at the right edge.
                    case 3: {
                        BatchRenderer.setClip(absX, absY, labelWidth, labelHeight);
                        clipped = true;
                        if (this.scrollX + this.textExtent > absX) {
                            if (scaleFactor == 1.0f) {
                                BitmapFont font = FontManager.getCurrentFont();
                                int startX = this.scrollX;
                                BitmapFont.charLimit = this.typedCount;
                                font.drawTextDefault(label, startX, textY, flags, true);
                                BitmapFont.charLimit = -1;
                            } else {
                                FontManager.getCurrentFont().drawTextScaled(label, this.scrollX, textY, flags, scaleFactor, -1);
                            }
                        } else {
                            this.scrollX = absX + labelWidth;
                        }
                        this.scrollX -= GLLib.getFrameDelta() * flowVel / 1000;
                        break;
                    }
                }
            } else if (labelMode == 2) {
                // Mode 2 scrolls only text wider than the box, and only for direction 3; other
                // directions draw nothing. Narrower text is drawn still at the anchor.
                if (charW > labelWidth) {
                    switch (flowDir) {
                        case 3: {
                            BatchRenderer.setClip(absX, absY, labelWidth, labelHeight);
                            clipped = true;
                            if (this.scrollX + halfOffset > absX) {
                                if (scaleFactor == 1.0f) {
                                    FontManager.getCurrentFont().drawText(label, this.scrollX, textY, flags);
                                } else {
                                    FontManager.getCurrentFont().drawTextScaled(label, this.scrollX, textY, flags, scaleFactor, -1);
                                }
                            } else {
                                this.scrollX = absX + labelWidth + halfOffset;
                            }
                            this.scrollX -= GLLib.getFrameDelta() * flowVel / 1000;
                            break;
                        }
                    }
                } else if (scaleFactor == 1.0f) {
                    FontManager.getCurrentFont().drawText(label, textX, textY, flags);
                } else {
                    FontManager.getCurrentFont().drawTextScaled(label, textX, textY, flags, scaleFactor, -1);
                }
            } else {
                // Any mode other than 1, 2, 3 and 5, including 4, draws a single line at the
                // anchor point.
                if (scaleFactor == 1.0f) {
                    FontManager.getCurrentFont().drawText(label, textX, textY, flags);
                } else {
                    FontManager.getCurrentFont().drawTextScaled(label, textX, textY, flags, scaleFactor, -1);
                }
                // The underline uses BitmapFont.textWidth and textHeight from the drawText call
                // just made, with the width scaled by scaleFactor.
                if (outline >= 0) {
                    if ((flags & 1) != 0) {
                        textX = (int)(textX - (BitmapFont.textWidth >> 1) * scaleFactor);
                    } else if ((flags & 8) != 0) {
                        textX = (int)(textX - BitmapFont.textWidth * scaleFactor);
                    }
                    if ((flags & 2) != 0) {
                        // With specularEnabled the y offsets are halved: a VCENTER label with text
                        // height 20 moves 5 instead of 10.
                        textY = GameConfig.specularEnabled ? textY + (BitmapFont.textHeight / 2 >> 1) : textY + (BitmapFont.textHeight >> 1);
                    } else if ((flags & 0x10) != 0) {
                        textY = GameConfig.specularEnabled ? textY + BitmapFont.textHeight / 2 : textY + BitmapFont.textHeight;
                    }
                    BatchRenderer.setColorArgb(TextLabel.underlineColors[outline]);
                    if (GameConfig.specularEnabled) {
                        GeomUtil.drawAngledLine(textX, textY, (int)(textX + BitmapFont.textWidth * scaleFactor), textY, TextLabel.underlineWidth);
                    } else {
                        GeomUtil.drawAngledLine(textX, textY, (int)(textX + BitmapFont.textWidth * scaleFactor), textY - BitmapFont.textHeight, TextLabel.underlineWidth);
                    }
                }
            }
            if (clipped) {
                BatchRenderer.setClip(oldX, oldY, oldW, oldH);
            }
            FontManager.getCurrentFont().setAllPalettes(savedPalette);
        }
        // Every path ends by restoring the previous font and resetting blend and tint, so later
        // draws are not affected.
        FontManager.restorePreviousFont();
        BatchRenderer.setBlendMode(0);
        BatchRenderer.setTint(255, 255, 255, 255);
        return false;
    }

    @Override
    public final void setZoom(float scaleFactor) {
        this.setValue(22, (int)(scaleFactor * 100.0f));
        this.setValue(23, (int)(scaleFactor * 100.0f));
    }
}
