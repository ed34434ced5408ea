/*
 * Hosts the game as an Android activity. onCreate hands the activity, application context and root
 * layout to GLLib and AppContext, reads app.properties and starts a GameMidlet. The later
 * lifecycle callbacks forward to that midlet, each under its own condition.
 */
package com.solsatra.android.GAND.GloftLB2P;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.android.wrapper.SystemUiHelper;
import com.solsatra.gllib.GLLib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher: sets up the engine's context before any sound class loads, reads the application
 * properties (app.properties), and starts the game's MIDlet, which puts the game canvas on screen.
 */
public class GameActivity extends Activity {
    private GameMidlet midlet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        // These globals are set before loadProperties and the midlet run, so whatever those reach
        // through GLLib or AppContext finds the activity and context.
        GLLib.activity = this;
        GLLib.context = getApplicationContext();
        AppContext.init(this, root);
        // An existing microedition.device value is kept; only an unset one takes the device model.
        if (System.getProperty("microedition.device") == null) {
            System.setProperty("microedition.device", Build.MODEL);
        }
        midlet = new GameMidlet(this, loadProperties());
        midlet.startApp();
    }

    private static Properties loadProperties() {
        Properties p = new Properties();
        InputStream in = GLLib.getResourceAsStream("/app.properties");
        // A missing app.properties or a failed read stops startup with IllegalStateException; the
        // stream is closed in both cases.
        if (in == null) {
            throw new IllegalStateException("app.properties is missing");
        }
        try {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GLLib.instance != null && GLLib.paused) {
            midlet.startApp();
        }
    }

    @Override
    protected void onPause() {
        midlet.pauseApp();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only a finishing activity destroys the midlet; a destroy while not finishing leaves it
        // alone.
        if (isFinishing()) {
            midlet.destroyApp(true);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            SystemUiHelper.onFocusGained(this);
            // Focus back after a browser or ad window: the game re-checks its screen.
            if (javax.microedition.midlet.MIDlet.otherActivityState == 2) {
                // Resetting to 0 before queueing means one return from another window queues only
                // one focus event.
                javax.microedition.midlet.MIDlet.otherActivityState = 0;
                GameEventBridge.queueFocusGained();
            }
        }
    }
}
