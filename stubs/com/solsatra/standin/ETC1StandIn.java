package com.solsatra.standin;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the ETC1 texture codec's native header calls (android.opengl.ETC1) under Robolectric,
 * which has none: it reads the 16-byte PKM header (magic "PKM 10", then big-endian padded width and
 * height and the real width and height), so that ETC1Util reads the game's ETC1 textures. Registered
 * through robolectric.properties beside GLES20StandIn.
 */
@Implements(ETC1.class)
public class ETC1StandIn {

    private static int u16(ByteBuffer header, int at) {
        return ((header.get(at) & 0xFF) << 8) | (header.get(at + 1) & 0xFF);
    }

    @Implementation
    protected static boolean isValid(Buffer header) {
        ByteBuffer b = (ByteBuffer) header;
        return b.get(0) == 'P' && b.get(1) == 'K' && b.get(2) == 'M' && b.get(3) == ' '
                && b.get(4) == '1' && b.get(5) == '0' && u16(b, 6) == 0
                && u16(b, 8) >= u16(b, 12) && u16(b, 10) >= u16(b, 14);
    }

    @Implementation
    protected static int getWidth(Buffer header) {
        return u16((ByteBuffer) header, 12);
    }

    @Implementation
    protected static int getHeight(Buffer header) {
        return u16((ByteBuffer) header, 14);
    }

    @Implementation
    protected static int getEncodedDataSize(int width, int height) {
        return ((width + 3) >> 2) * ((height + 3) >> 2) * 8;
    }
}
