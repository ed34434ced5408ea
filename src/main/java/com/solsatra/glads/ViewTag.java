/*
 * Empty marker object that ViewTagHelper sets as a view tag.
 */
package com.solsatra.glads;

final class ViewTag {
    private ViewTag() {
    }

    ViewTag(byte b) {
        this();
    }
}
