package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Platform image: an Android Bitmap.
 */
public class PlatformImage {
    protected Bitmap bitmap;

    protected PlatformImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Decodes the stream and scales the picture to width x height; null when it cannot decode. */
    public static PlatformImage decodeScaled(InputStream in, int width, int height) {
        Bitmap decoded = BitmapFactory.decodeStream(in);
        if (decoded == null) {
            return null;
        }
        return new PlatformImage(Bitmap.createScaledBitmap(decoded, width, height, true));
    }
}
