/*
 * Constructs the VAST fullscreen player from the stored content and placement arguments and
 * publishes it as VASTFullScreen.instance. If construction throws, VASTFullScreen.setup runs again
 * and fullscreen state 1 is reported to AdManager.
 */
package com.solsatra.glads;

final class VastCreateRunnable implements Runnable {
    private String content;
    private int position;
    private int width;
    private int height;
    private boolean autoClose;
    private String label;

    VastCreateRunnable(String p_content, int p_position, int p_width, int p_height, boolean p_autoClose, String label0) {
        content = p_content;
        position = p_position;
        width = p_width;
        height = p_height;
        autoClose = p_autoClose;
        label = label0;
    }

    public final void run() {
        try {
            VASTFullScreen.instance = new VASTFullScreen(content, position, width, height, autoClose, label);
        } catch (Exception ex) {
            new StringBuilder("Could not create vast player!").append(ex.getMessage());

            VASTFullScreen.setup();
            AdManager.setFullScreenState(1, false);
        }
    }
}
