/*
 * A node in WebViewClientFinder's breadth-first search: an object reached in the WebView's graph
 * and the fields followed to reach it. Equality and hash use only the target, so the search's
 * visited set skips an object however it was reached.
 */
package com.ixdenor.bridge;

import java.lang.reflect.Field;

final class FieldPath {
    final Field[] fieldPath;
    final Object target;

    FieldPath(WebViewClientFinder webViewClientFinder, Field[] path, Object target) {
        this.fieldPath = path;
        this.target = target;
    }

    /**
     * Builds a new array so the parent's path is never changed; example: a parent path of 2 fields
     * yields a 3-field path ending in field.
     */
    FieldPath(WebViewClientFinder webViewClientFinder, Field[] parentPath, Field field, Object target) {
        Field[] extendedPath = new Field[(parentPath.length + 1)];
        System.arraycopy(parentPath, 0, extendedPath, 0, parentPath.length);
        extendedPath[parentPath.length] = field;
        this.fieldPath = extendedPath;
        this.target = target;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                // Uses the target's own equals, so targets that compare equal count as one visited
                // node; targets are never null, since the search only enqueues non-null values.
                if (!this.target.equals(((FieldPath) obj).target)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.target.hashCode();
    }
}
