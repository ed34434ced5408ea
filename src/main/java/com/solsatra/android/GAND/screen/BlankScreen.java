/*
 * A screen node with no behaviour of its own beyond GroupNode; setHighlighted returns a new copy
 * built from this node with the given flag.
 */
package com.solsatra.android.GAND.screen;

public final class BlankScreen extends GroupNode
{
    public BlankScreen(final int n, final short[][] array) {
        super(n, array);
    }
    
    private BlankScreen(final BlankScreen blankScreen, final boolean b) {
        super(blankScreen, b);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new BlankScreen(this, b);
    }
}
