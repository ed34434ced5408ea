/*
 * Deprecated, empty class; only the implicit default constructor exists.
 */
package com.google.android.gms.games.c;

@Deprecated
public class e {
}
