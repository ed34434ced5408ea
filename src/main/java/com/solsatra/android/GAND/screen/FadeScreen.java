/*
 * Drives a fading animation on one of the panel's sprites and handles this panel's resume and back
 * actions. update() moves fadeAlpha up or down by the elapsed time and pushes it to the sprite in
 * slot fadeSlot. It stops by setting fadeSlot to -1, and nothing is faded while fadeSlot is -1.
 * resume() fires a quest event, a sound, the base resume, the main menu's onBack and an accident
 * resume, in that order. onBack reports an analytics event whose second id depends on whether a
 * result is pending.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;

public final class FadeScreen extends SoundControlPanel
{
    /**
     * Slot of the sprite being faded; -1 means no fade is running.
     */
    public int fadeSlot;
    public int fadeAlpha;
    public boolean fadingIn;

    public FadeScreen(int i, short aS[][])
    {
        super(i, aS);
        markLoading();
    }

    public static FadeScreen getInstance()
    {
        return (FadeScreen)ScreenManager.getScreen(44);
    }

    @Override
    public final void resume()
    {
        QuestManager.getInstance().dispatchEvent(132, 0, 0, 0, 0);
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        super.resume();
        MainMenu.getInstance().onBack();
        AccidentManager.getInstance().resumeBy(8);
    }

    @Override
    public final void onHit(int i)
    {
        // A hit id of -1 is ignored, and of the others only 13 has an effect.
        if(i == -1)
            return;
        switch(i)
        {
        case 13: // '\r'
            resume();
            break;
        }
    }

    @Override
    public final void onBack()
    {
        super.onBack();
        // The second event id switches between two values on StatsReporter.getResultPending().
        // Both target lists are empty.
        StatsReporter.trackListEventWithCount(232447, StatsReporter.getResultPending() ? 232461 : 247510, 232449, GeomUtil.getEmptyTargets(), GeomUtil.getEmptyTargets(), 0);
    }

    @Override
    public final void update(int i, int j, int k)
    {
        if(fadeSlot != -1)
        {
            AnimatedSprite anim = getAnimatedSprite(fadeSlot);
            if(fadingIn)
            {
                anim.setAnimId(143);
                // Alpha changes by 255 per 1000 units of i in integer math. With i = 16 the step
                // is 4080 / 1000 = 4, so a full fade takes about 64 calls. With i below 4 the step
                // is 0 and the fade stalls.
                fadeAlpha += (255 * i) / 1000;
                if(fadeAlpha > 255)
                {
                    // Overshoot is clamped to 255, and fadeSlot = -1 ends the fade.
                    fadeAlpha = 255;
                    fadeSlot = -1;
                }
            } else
            {
                fadeAlpha -= (255 * i) / 1000;
                if(fadeAlpha < 0)
                {
                    // The fade-out ends by restoring alpha to 255 and switching the sprite to
                    // animation 144. The setAlpha call below still uses the local anim, so the
                    // sprite receives 255.
                    fadeAlpha = 255;
                    fadeSlot = -1;
                    anim.setAnimId(144);
                }
            }
            anim.setAlpha(fadeAlpha);
        }
    }
}
