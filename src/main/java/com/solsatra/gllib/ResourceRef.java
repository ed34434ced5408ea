/*
 * Pairs a resource name with the int passed as type, stored as resourceIndex; the constructor
 * leaves handler null.
 */
package com.solsatra.gllib;

import com.solsatra.gllib.math.Matrix4;

public final class ResourceRef {
    String resourceName;
    int resourceIndex;
    Matrix4 handler;

    public ResourceRef(GLLib lib, String name, int type) {
        resourceName = name;
        resourceIndex = type;
    }
}
