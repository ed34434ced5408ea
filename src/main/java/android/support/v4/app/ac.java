package android.support.v4.app;

/**
 * Support-library type under the obfuscated name the code uses only as an element and field type
 * (token listeners, pending views, ad fragment slots); no member of it is called.
 */
public interface ac {
}
