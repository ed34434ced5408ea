/*
 * Marker that readField returns in place of a value when a field cannot be read.
 * FieldChain.resolve stops at it and the search does not follow it. Equality and hash follow the
 * wrapped field.
 */
package com.ixdenor.bridge;

import java.lang.reflect.Field;

final class InaccessibleField {
    private final Field field;

    private InaccessibleField(WebViewClientFinder webViewClientFinder, Field field) {
        this.field = field;
    }

    /**
     * The byte parameter is ignored; it only selects this package-visible constructor.
     */
    InaccessibleField(WebViewClientFinder webViewClientFinder, Field field, byte b) {
        this(webViewClientFinder, field);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                if (!this.field.equals(((InaccessibleField) obj).field)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.field.hashCode();
    }
}
