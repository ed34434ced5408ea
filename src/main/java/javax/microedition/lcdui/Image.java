/*
 * Wraps a Bitmap in PlatformImage, either a new blank one or one decoded from a stream.
 * getGraphics draws into that Bitmap, and getRGB reads its pixels back.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image: a mutable ARGB bitmap, or one decoded from a stream.
 */
public class Image extends PlatformImage {
    private Image(Bitmap bitmap) {
        super(bitmap);
    }

    /** A transparent mutable image. */
    public static Image createImage(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static Image createImage(InputStream in) throws IOException {
        Bitmap decoded = BitmapFactory.decodeStream(in);
        // BitmapFactory returns null instead of throwing on bad data, so this throws the
        // IOException itself.
        if (decoded == null) {
            throw new IOException("undecodable image");
        }
        return new Image(decoded);
    }

    public Graphics getGraphics() {
        // Each Graphics draws into this same bitmap.
        return new Graphics(bitmap);
    }

    public void getRGB(int[] argb, int offset, int scanLength, int x, int y, int width, int height) {
        bitmap.getPixels(argb, offset, scanLength, x, y, width, height);
    }
}
