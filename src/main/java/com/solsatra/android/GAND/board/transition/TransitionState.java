/*
 * Base for the overlay states; TransitionScreen.setState calls onExit and onEnter around each
 * switch.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;

public abstract class TransitionState implements Drawable, Selector
{
    abstract void onEnter();
    
    abstract void onExit();
}
