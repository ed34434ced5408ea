// Stand-in for the viewability bridge SDK's on/off measurement state.
package com.ixdenor.bridge;

enum MoatState {
    ON,
    OFF
}
