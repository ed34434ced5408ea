/*
 * Forwards VAST player events. Ready sets fullscreen state 1, marks fullscreen ready and starts
 * playback. An error sets state 2, reports no ad and closes the player. Close resets using
 * trackOnClose.
 */
package com.solsatra.glads;

import com.solsatra.glads.vast.VASTPlayer.VASTPlayerListener;

final class VastListener implements VASTPlayerListener {
    VastListener(VASTFullScreen vastFullScreen) {
    }

    public final void vastClosed() {
        VASTFullScreen.reset(VASTFullScreen.trackOnClose);
    }

    public final void vastError(int errorCode) {
        AdManager.setFullScreenState(2, false);
        AdManager.noopState(MessageIds.MSG_NO_AD);

        new StringBuilder("Unable to play VAST Document: Error: ").append(errorCode);
        VASTFullScreen.close();
    }

    public final void vastReady() {
        AdManager.setFullScreenState(1, false);
        AdManager.setFullscreenReady();
        VASTFullScreen.vastPlayer.play();
    }
}
