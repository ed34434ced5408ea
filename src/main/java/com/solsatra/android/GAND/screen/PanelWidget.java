/*
 * Provides a small panel that shows one animation and one number. setLayout sets image 7 and an
 * animation id on sprite 2 and writes a number to label 0, formatted for the current language.
 * setHighlighted returns a new copy through the private copy constructor instead of changing this
 * panel.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.gllib.GLLib;

public final class PanelWidget extends GroupNode
{

    public PanelWidget()
    {
    }

    public PanelWidget(int i, short aS[][])
    {
        super(i, aS);
    }

    private PanelWidget(GroupNode dialogScreen, boolean flag)
    {
        super(dialogScreen, flag);
    }

    public static PanelWidget getInstance()
    {
        return (PanelWidget)ScreenManager.getScreen(145);
    }

    public final PanelWidget copyWith(boolean flag)
    {
        return new PanelWidget(this, flag);
    }

    @Override
    public final Widget setHighlighted(boolean flag)
    {
        return copyWith(flag);
    }

    /**
     * j is the animation id and k is the number shown; i is not read.
     */
    public final void setLayout(int i, int j, int k)
    {
        // The image id is set before the animation id on the same sprite.
        getAnimatedSprite(2).setImageId(7);
        getAnimatedSprite(2).setAnimId(j);
        getLabel(0).setText(GLLib.formatNumber(k, TextManager.getLanguage()));
    }
}
