/*
 * Sets the three buttons of the screen registered at slot 125 from progression flags. Button 2 is
 * paired with flag one and argument a, button 1 with flag two and b, and button 0 with flag four
 * and c.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.Progression;

public final class ButtonPanelScreen extends GroupNode {
    public ButtonPanelScreen(int index, short[][] def) {
        super(index, def);
    }

    public static ButtonPanelScreen getButtonPanelScreen() {
        return (ButtonPanelScreen) ScreenManager.getScreen(125);
    }

    public final void setButtonStates(boolean a, boolean b, boolean c) {
        getButton(2).setActive(Progression.hasFlagOne());
        getButton(1).setActive(Progression.hasFlagTwo());
        getButton(0).setActive(Progression.hasFlagFour());
        // Selection is inverted: passing true leaves the matching button unselected.
        getButton(2).setSelected(!a);
        getButton(1).setSelected(!b);
        getButton(0).setSelected(!c);
    }
}
