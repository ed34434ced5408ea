/*
 * Empty deprecated class with nothing but its implicit constructor.
 */
package com.google.android.gms.games.d;

@Deprecated
public class a_2 {
}
