/*
 * A screen node with no behaviour of its own beyond GroupNode; setHighlighted returns a new copy
 * built from this node with the given flag.
 */
package com.solsatra.android.GAND.screen;

public final class SimpleScreen extends GroupNode
{
    public SimpleScreen(final int n, final short[][] array) {
        super(n, array);
    }
    
    private SimpleScreen(final SimpleScreen simpleScreen, final boolean b) {
        super(simpleScreen, b);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new SimpleScreen(this, b);
    }
}
