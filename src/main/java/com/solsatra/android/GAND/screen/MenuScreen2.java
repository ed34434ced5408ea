/*
 * A screen node kept at ScreenManager slot 122 and marked locked on construction. setHighlighted
 * returns a new copy built from this node with the given flag.
 */
package com.solsatra.android.GAND.screen;

public final class MenuScreen2 extends GroupNode
{
    public MenuScreen2(final int n, final short[][] array) {
        super(n, array);
        this.markLocked();
    }
    
    private MenuScreen2(final GroupNode groupNode, final boolean b) {
        super(groupNode, b);
    }
    
    public static MenuScreen2 getInstance() {
        return (MenuScreen2)ScreenManager.getScreen(122);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new MenuScreen2(this, b);
    }
}
