package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Graphics drawing text into an image through an Android Canvas. Anchors: 1 HCENTER, 4 LEFT,
 * 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE.
 */
public class Graphics {
    private final Canvas canvas;
    private Font font = Font.getFont(0, 0, 0);
    private int color = 0xFF000000;

    Graphics(Bitmap target) {
        canvas = new Canvas(target);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** 0xRRGGBB; an alpha byte, when given, is kept. */
    public void setColor(int rgb) {
        color = (rgb & 0xFF000000) == 0 ? 0xFF000000 | rgb : rgb;
    }

    public void drawString(String text, int x, int y, int anchor) {
        Paint p = new Paint(font.paint);
        p.setColor(color);
        int w = font.stringWidth(text);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 32) != 0) {
            y -= font.getHeight() - font.getBaselinePosition();
        } else if ((anchor & 64) == 0) {
            y += font.getBaselinePosition();
        }
        canvas.drawText(text, x, y, p);
    }
}
