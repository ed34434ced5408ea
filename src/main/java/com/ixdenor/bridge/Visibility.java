/*
 * Reports whether a tracked activity is visible; register installs the lifecycle listener that
 * keeps the answer current.
 */
package com.ixdenor.bridge;

interface Visibility {
    boolean isVisible();

    void register();
}
