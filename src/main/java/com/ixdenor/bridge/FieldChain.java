package com.ixdenor.bridge;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed list of fields to read, in order, from a WebView to its client.
 */
final class FieldChain<T> {
    private final List<Field> fieldChain;
    private WebViewClientFinder finder;

    private FieldChain(WebViewClientFinder webViewClientFinder, Class<T> cls, Field[] fieldArr) {
        this.finder = webViewClientFinder;
        // Requires at least one field, and the last field's type must be assignable to cls.
        // Otherwise IllegalArgumentException.
        if (fieldArr.length == 0) {
            throw new IllegalArgumentException("Must have at least one field in the chain.");
        } else if (cls.isAssignableFrom(fieldArr[fieldArr.length - 1].getType())) {
            this.fieldChain = Arrays.asList(fieldArr);
        } else {
            throw new IllegalArgumentException("Last field must be of type " + cls.getSimpleName() + ".");
        }
    }

    FieldChain(WebViewClientFinder webViewClientFinder, Class cls, Field[] fieldArr, byte b) {
        this(webViewClientFinder, cls, fieldArr);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                if (!this.fieldChain.equals(((FieldChain) obj).fieldChain)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.fieldChain.hashCode();
    }

    /**
     * Each object on the path must be an instance of the field's declaring class, or Field.get
     * throws. Stops early and returns null or the marker.
     */
    public final Object resolve(Object obj) {
        for (Field field : this.fieldChain) {
            obj = this.finder.readField(obj, field);
            if (obj == null || obj instanceof InaccessibleField) {
                break;
            }
        }
        return obj;
    }
}
