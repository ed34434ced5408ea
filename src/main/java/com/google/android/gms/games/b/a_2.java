/*
 * Deprecated class with no fields, methods or declared constructors.
 */
package com.google.android.gms.games.b;

@Deprecated
public class a_2 {
}
