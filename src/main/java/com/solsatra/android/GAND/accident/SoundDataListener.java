/*
 * Listener object handed to SoundEngine.setListener by SoundManager.init; it adds no behaviour of
 * its own.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.gllib.sound.SoundCallback;

final class SoundDataListener implements SoundCallback {
    public SoundDataListener() {
    }
}
