// Stand-in for the viewability bridge SDK's optional value (a value or nothing).
package com.adanalytics.tracking.bridge.util.optional;

public final class OptionalValue<T> {
    private static final OptionalValue<?> EMPTY = new OptionalValue<Object>(null);
    private final T value;

    private OptionalValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        return (OptionalValue<T>) EMPTY;
    }

    /**
     * A null value gives the empty optional, as ofNullable does.
     */
    public static <T> OptionalValue<T> of(T value) {
        return ofNullable(value);
    }

    public static <T> OptionalValue<T> ofNullable(T value) {
        return value == null ? OptionalValue.<T>empty() : new OptionalValue<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("No value present");
        }
        return value;
    }
}
