// Stand-in for the viewability bridge SDK's state-change callback.
package com.ixdenor.bridge;

interface StateCallback {
    void onStateChanged(MoatState moatState);
}
