// Stand-in for the viewability bridge SDK's fallback source: a bridge that measures nothing.
package com.ixdenor.bridge;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

final class DefaultSource implements Supplier<Bridge> {
    @Override
    public OptionalValue<Bridge> supply() {
        return OptionalValue.<Bridge>of(new NoOpBridge());
    }
}
