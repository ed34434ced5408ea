/*
 * An ordered list of reflected fields that reads a value out of an object by following one field
 * after another. The constructor fixes the list and checks that the last field's type fits the
 * expected type. resolve performs the walk, reading each field through
 * WebViewClientFinder.readField. Two chains are equal when their field lists are equal.
 */
package com.ixdenor.bridge;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

final class FieldChain<T> {
    private final List<Field> fieldChain;
    /**
     * Supplies readField, so every step uses its temporary-accessibility read.
     */
    private WebViewClientFinder finder;

    private FieldChain(WebViewClientFinder webViewClientFinder, Class<T> type, Field[] fields) {
        this.finder = webViewClientFinder;
        // Requires at least one field, and the last field's type must be assignable to type.
        // Otherwise IllegalArgumentException.
        if (fields.length == 0) {
            throw new IllegalArgumentException("Must have at least one field in the chain.");
        } else if (type.isAssignableFrom(fields[fields.length - 1].getType())) {
            this.fieldChain = Arrays.asList(fields);
        } else {
            throw new IllegalArgumentException("Last field must be of type " + type.getSimpleName() + ".");
        }
    }

    /**
     * The byte parameter is ignored; it only selects this package-visible constructor.
     */
    FieldChain(WebViewClientFinder webViewClientFinder, Class type, Field[] fields, byte b) {
        this(webViewClientFinder, type, fields);
    }

    /**
     * Equality and hash follow the field list, so two chains with the same fields in the same
     * order are interchangeable.
     */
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
     * Example: for fields [a, b], reads field a of the object, then field b of that value. If a
     * holds null, or cannot be read, that null or InaccessibleField is returned without reading b.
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
