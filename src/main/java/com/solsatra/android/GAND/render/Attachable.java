/*
 * An empty marker interface; WallFollower keeps an owner of this type.
 */
package com.solsatra.android.GAND.render;

public interface Attachable
{
}
