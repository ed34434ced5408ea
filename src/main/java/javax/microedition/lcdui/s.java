package javax.microedition.lcdui;

/**
 * The Font type under the short name some callers use.
 */
public class s extends Font {
    private s(int face, int style, int size) {
        super(face, style, size);
    }

    /** getFont */
    public static s R(int face, int style, int size) {
        return new s(face, style, size);
    }
}
