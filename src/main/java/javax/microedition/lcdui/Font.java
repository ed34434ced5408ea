/*
 * Builds one Android Paint from the face, style and size codes when the Font is made, and answers
 * every measurement from that Paint. Graphics copies the Paint for each string it draws.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font over an Android Paint. Faces 0 system, 32 monospace, 64 proportional; style bits 1 bold,
 * 2 italic, 4 underlined; sizes 0 medium, 8 small, 16 large.
 */
public class Font {
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    private final int face;
    private final int style;
    private final int size;
    final Paint paint;

    protected Font(int face, int style, int size) {
        this.face = face;
        this.style = style;
        this.size = size;
        // Faces other than 32 and 64, including 0, get the default typeface.
        Typeface family = face == 32 ? Typeface.MONOSPACE : face == 64 ? Typeface.SANS_SERIF : Typeface.DEFAULT;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only bits 1 and 2 go to the typeface, as bold and italic; bit 4 becomes underlining.
        paint.setTypeface(Typeface.create(family, style & 3));
        paint.setUnderlineText((style & 4) != 0);
        // Small gives 18, large 30, and any other size code 24.
        paint.setTextSize(size == SIZE_SMALL ? 18 : size == SIZE_LARGE ? 30 : 24);
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(face, style, size);
    }

    public int getFace() {
        return face;
    }

    public int getStyle() {
        return style;
    }

    public int getSize() {
        return size;
    }

    /**
     * Ascent is negative, so ascent -22 with descent 6 gives a height of 28.
     */
    public int getHeight() {
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        return m.descent - m.ascent;
    }

    public int getBaselinePosition() {
        return -paint.getFontMetricsInt().ascent;
    }

    public int stringWidth(String text) {
        // Rounds up, so a width of 10.2 counts as 11 pixels.
        return (int) Math.ceil(paint.measureText(text));
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return (int) Math.ceil(paint.measureText(chars, offset, length));
    }
}
