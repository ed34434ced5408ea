/*
 * A popup sized to its text. showText sets the width of view 0 and label 1, puts the text in the
 * label and resets its font. It then sets the popup's own width and height, with the height taken
 * from the wrapped line count. setHighlighted returns a copy made through duplicate.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.TextManager;

public final class TextPopupScreen extends GroupNode
{
    public TextPopupScreen(final int n, final short[][] array) {
        super(n, array);
    }
    
    private TextPopupScreen(final GroupNode groupNode, final boolean b) {
        super(groupNode, b);
    }
    
    public static TextPopupScreen getInstance() {
        return (TextPopupScreen)ScreenManager.getScreen(143);
    }
    
    public final TextPopupScreen duplicate(final boolean b) {
        return new TextPopupScreen(this, b);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return this.duplicate(b);
    }
    
    public final void showText(final String text, final int width) {
        this.getSizedView(0).setWidth(width);
        final TextLabel label = this.getTextLabel(1);
        label.setText(text);
        label.setWidth(width);
        TextManager.getLanguage();
        label.resetFont(-1);
        // For example, text that wraps to 3 lines with a font height of 20 gives a height of 20 *
        // (3 + 2) = 100.
        final javax.microedition.lcdui.Font font = ScreenManager.createFont();
        // two extra lines of padding around the wrapped text
        this.height = font.getHeight() * (TextLabel.wrapText(text, font, width).size() + 2);
        this.width = width;
    }
}
