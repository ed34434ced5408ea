// Stand-in for the viewability bridge SDK's lazy supplier of an optional value.
package com.ixdenor.bridge;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

interface Supplier<T> {
    OptionalValue<T> supply();
}
