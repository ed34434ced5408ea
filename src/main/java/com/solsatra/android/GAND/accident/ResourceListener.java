/*
 * Callback interface that Resources2 invokes with the resource type that changed.
 */
package com.solsatra.android.GAND.accident;

public interface ResourceListener {
    void onResourceChanged(int i);
}
