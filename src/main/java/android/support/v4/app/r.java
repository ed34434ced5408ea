package android.support.v4.app;

/**
 * Support-library fragment type under the obfuscated name the code uses only as a field type (the
 * sign-in fragment slot); no member of it is called.
 */
public class r {
}
