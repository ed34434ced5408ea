package com.ixdenor.bridge;

import java.lang.reflect.Field;

/**
 * One search node: the fields taken from the WebView and the object they reach.
 */
final class FieldPath {
    final Field[] fieldPath;
    final Object target;

    FieldPath(WebViewClientFinder webViewClientFinder, Field[] fieldArr, Object obj) {
        this.fieldPath = fieldArr;
        this.target = obj;
    }

    FieldPath(WebViewClientFinder webViewClientFinder, Field[] fieldArr, Field field, Object obj) {
        // Copies into a new array, so the parent's path is never changed.
        Field[] extendedPath = new Field[(fieldArr.length + 1)];
        System.arraycopy(fieldArr, 0, extendedPath, 0, fieldArr.length);
        extendedPath[fieldArr.length] = field;
        this.fieldPath = extendedPath;
        this.target = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                // Equality and hash use only target, so an object reached by two paths is expanded
                // once.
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
