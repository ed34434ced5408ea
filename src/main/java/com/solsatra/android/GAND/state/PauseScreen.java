/*
 * Runs the pause state, which hands the screen and pointer input to IgpManager and returns to
 * GameScreen when IgpManager reports it has finished. onEnter silences sound, pauses accidents and
 * sets the font, packs and language for IgpManager. update forwards pointer events or a pending
 * key each tick, and onExit undoes the pause. pauseActive mirrors whether this state is active.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.sound.SoundEngine;
import com.solsatra.igp.IgpManager;

public final class PauseScreen extends GameState
{
    private static PauseScreen instance = null;
    public static boolean pauseActive = false;
    /**
     * A key code set from outside; while it is nonzero, pointer input is not forwarded that tick.
     */
    public int pendingKey = 0;
    
    
    public PauseScreen() {
    }
    
    public static PauseScreen getInstance() {
        ensureInstance();
        return PauseScreen.instance;
    }
    
    
    private static synchronized void ensureInstance() {
        if (PauseScreen.instance == null) {
            PauseScreen.instance = new PauseScreen();
        }
    }
    
    @Override
    public final void onEnter() {
        PauseScreen.pauseActive = true;
        SoundEngine.fadeOutAll();
        // Pauses accidents with the value 7, which onExit passes to resumeBy.
        AccidentManager.getInstance().pauseBy(7);
        BatchRenderer.setSystemFont(FontManager.getSecondaryFontSprite());
        IgpManager.initialize(GLLib.midlet, GLLib.display, GLLib.getScreenWidth(), GLLib.getScreenHeight());
        final int currentLang = TextManager.getCurrentLang();
        PackFacade.setPackNames(new String[] { "/dataIGPSprites" });
        // Maps the game's language index to the index passed to IgpManager.enter. For example, 1
        // gives 2, 5 gives 1 and 20 gives 14; unlisted languages give 0.
        IgpManager.enter(TextManager.getText(16692), (currentLang == 1) ? 2 : ((currentLang == 2) ? 3 : ((currentLang == 3) ? 4 : ((currentLang == 5) ? 1 : ((currentLang == 15) ? 10 : ((currentLang == 16) ? 11 : ((currentLang == 4) ? 8 : ((currentLang == 9) ? 6 : ((currentLang == 7) ? 5 : ((currentLang == 10) ? 7 : ((currentLang == 12) ? 12 : ((currentLang == 11) ? 9 : ((currentLang == 17) ? 13 : ((currentLang == 20) ? 14 : 0))))))))))))));
    }
    
    
    @Override
    public final void onTick() {
        IgpManager.paint(BatchRenderer.renderTarget);
    }
    
    @Override
    public final void onExit() {
        PauseScreen.pauseActive = false;
        AccidentManager.getInstance().resumeBy(7);
        SoundEngine.resumeAll(0);
    }
    
    @Override
    final void prepareLoad() {
    }
    
    @Override
    final void update(final int n) {
        final int pendingKey = this.pendingKey;
        if (pendingKey == 0) {
            final int pointerX = PointerInput.getPointerX(PointerInput.activePointer);
            final int pointerY = PointerInput.getPointerY(PointerInput.activePointer);
            final int pointerState = PointerInput.getPointerState(PointerInput.activePointer);
            // Pointer states 1, 2 and 3 go to pressed, released and down; other states are not
            // forwarded.
            if (pointerState == 1) {
                IgpManager.pointerPressed(pointerX, pointerY);
            }
            else if (pointerState == 2) {
                IgpManager.pointerReleased(pointerX, pointerY);
            }
            else if (pointerState == 3) {
                IgpManager.pointerDown(pointerX, pointerY);
            }
        }
        final boolean finished = IgpManager.update(pendingKey);
        // The key is passed to a single IgpManager.update and then cleared.
        this.pendingKey = 0;
        if (finished) {
            // When IgpManager finishes, the system font is cleared and the pack names go back to
            // the game packs replaced in onEnter. Sounds are then unloaded and input reset before
            // GameScreen is requested.
            BatchRenderer.setSystemFont((BitmapFont)null);
            PackFacade.setPackNames(ResourcePaths.gamePackNames);
            SoundManager.unloadAll();
            InputManager.reset();
            StateManager.getInstance().requestSwitch(GameScreen.getInstance());
        }
    }
}
