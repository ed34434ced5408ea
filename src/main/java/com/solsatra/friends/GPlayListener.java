/*
 * Empty marker interface, implemented by GPlayManager and typed by GameHelper's listener field.
 */
package com.solsatra.friends;

public interface GPlayListener {
}
