package com.solsatra.android.GAND.GloftLB2P;

import android.app.Activity;

import com.solsatra.gllib.GLLib;

import java.util.Properties;

import javax.microedition.lcdui.Canvas;

/**
 * The game's MIDlet: creates the game canvas on the display and drives its life cycle.
 */
public final class GameMidlet extends javax.microedition.midlet.MIDlet {
    private final Canvas display = new Canvas();
    private GameEventBridge canvas;

    public GameMidlet(Activity activity, Properties appProperties) {
        super(activity, appProperties);
    }

    /** Creates the canvas on the first start; later starts resume it. */
    @Override
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameEventBridge(this, display);
        } else {
            canvas.resume();
        }
    }

    @Override
    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    /** Ends the canvas once; releaseResources keeps the tracker when the player exits. */
    @Override
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            if (!GLLib.exiting) {
                canvas.exit();
            }
            GameEventBridge.releaseResources();
            canvas = null;
        }
    }

    /** An application property; a system property of the same name overrides it (service addresses). */
    @Override
    public String getAppProperty(String key) {
        String override = System.getProperty(key);
        return override != null ? override : super.getAppProperty(key);
    }
}
