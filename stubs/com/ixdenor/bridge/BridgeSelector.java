// Stand-in for the viewability bridge SDK's choice between a measuring bridge and the fallback.
package com.ixdenor.bridge;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

final class BridgeSelector {
    /**
     * The measuring bridge is built only while measurement is ON and its WebView still exists.
     */
    static Bridge select(BridgeController controller, Supplier<Bridge> supplier, Supplier<Bridge> fallback) {
        if (controller != null && controller.getState() == MoatState.ON) {
            OptionalValue<Bridge> bridge = supplier.supply();
            if (bridge.isPresent()) {
                return bridge.get();
            }
        }
        return fallback.supply().get();
    }
}
