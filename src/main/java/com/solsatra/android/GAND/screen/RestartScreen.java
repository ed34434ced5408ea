/*
 * A screen that offers an application restart and can show a custom message. setMessage stores
 * text in a static field. onBack locks the camera, starts music and writes that text into label 2
 * when one is set. Button 1 calls the platform method restartApplication, resume stops music, and
 * the touch handlers consume all input.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class RestartScreen extends GroupNode
{
    /**
     * Static, so it can be set before the screen exists. It is cleared on construction, on resume
     * and just before a restart.
     */
    private static String message;
    
    static {
        RestartScreen.message = "";
    }
    
    public RestartScreen(final int n, final short[][] array) {
        super(n, array);
        RestartScreen.message = "";
        this.setFrozen();
        this.setEffects(76, 75);
    }
    
    public static void setMessage(final String message) {
        RestartScreen.message = message;
    }
    
    public static RestartScreen getInstance() {
        return (RestartScreen)ScreenManager.getScreen(129);
    }
    
    @Override
    public final void resume() {
        super.resume();
        this.stopMusic();
        RestartScreen.message = "";
    }
    
    @Override
    public final void onHit(final int n) {
        switch (n) {
            case 1: {
                RestartScreen.message = "";
                GLLib.callMethod("restartApplication");
            }
            default: {}
        }
    }
    
    @Override
    public final boolean onTouchDown(final float n, final float n2) {
        super.onTouchDown(n, n2);
        return true;
    }
    
    @Override
    public final void onBack() {
        super.onBack();
        CityManager.getInstance();
        CameraController.setLocked(true);
        this.startMusic();
        // Label 2 keeps its default text unless a message has been set.
        if (RestartScreen.message != "") {
            getInstance().getTextLabel(2).setText(RestartScreen.message);
        }
    }
    
    @Override
    public final boolean onTouchMove(final float n, final float n2) {
        return true;
    }
    
    @Override
    public final boolean onTouchUp(final float n, final float n2) {
        super.onTouchUp(n, n2);
        return true;
    }
}
