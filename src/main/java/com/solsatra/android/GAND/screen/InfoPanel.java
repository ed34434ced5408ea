/*
 * Panel that shows one text entry in label 3 and sizes itself by how many lines that text wraps
 * into, with an optional icon in sprite 2. The shared instance is screen 141; setHighlighted
 * returns a copy built from this panel, and the copy constructor rewrites the static layoutSizes.
 * releaseFrames reapplies the last text id, so the layout is rebuilt from textId.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.BitmapFont;

public final class InfoPanel
        extends GroupNode {
    /**
     * Shared by all instances and overwritten by each copy made; the first three entries are zero
     * and the last three all hold the same scaled height.
     */
    public static float[] layoutSizes;
    private int textId;


    public InfoPanel(int i, short[][] data) {
        super(i, data);
    }

    private InfoPanel(GroupNode container, boolean after) {
        super(container, after);

        int i = getElement(0).getHeight();

        float gameRatioW = (float) GameConfig.designWidth / GLLib.getScreenWidth();
        float gameRatioH = (float) GameConfig.designHeight / GLLib.getScreenHeight();
        // The smaller of the two design-to-screen ratios scales element 0's height, truncated to
        // int; a design of 800x480 on a 1600x960 screen gives 0.5 both ways, so a height of 90
        // becomes 45.
        layoutSizes = new float[]{0.0F, 0.0F, 0.0F, (int) ((gameRatioW < gameRatioH ? gameRatioW : gameRatioH) * i),
                (int) ((gameRatioW < gameRatioH ? gameRatioW : gameRatioH) * i),
                (int) ((gameRatioW < gameRatioH ? gameRatioW : gameRatioH) * i)};
    }

    public static InfoPanel getInstance() {
        return (InfoPanel) ScreenManager.getScreen(141);
    }

    public final InfoPanel copy(boolean flag) {
        return new InfoPanel(this, flag);
    }

    @Override
    public final Widget setHighlighted(boolean flag) {
        return copy(flag);
    }

    /**
     * Line height is ascent plus lineGap, and element 0 of the layout is used as the line count.
     * Above four lines the panel is offset by half the text bottom and given a height of that
     * bottom plus 10: 5 lines of height 20 with label y 30 give bottom 130, offset 65, height 140.
     * With four or fewer lines, label 3 gets layout mode 1 and the panel height is left unchanged.
     */
    public final void setLabel(int i) {
        textId = i;
        getLabel(3).selectOption(i, 2);
        TextLabel label = getLabel(3);
        String s = TextManager.getText(textId);
        ScreenManager.setMusicEnabled(label.data[8]);
        BitmapFont font = FontManager.getCurrentFont();
        short[] layout = font.buildLayout(s, label.data[6], label.data[7], false, 1.0F);
        int height = font.ascent + font.lineGap;
        short lines = layout[0];
        int bottom = height * lines + label.getY();
        if (lines > 4) {
            setOffsetY(bottom / 2);
            bottom += 10;
            this.height = bottom;
        } else {
            label.setLayoutMode(1);
        }
        // Sprite 2 is hidden on every call; setLabelWithIcon turns it back on when it has an icon.
        getSprite(2).setActive(false);
    }

    @Override
    public final void releaseFrames() {
        setLabel(textId);
    }

    /**
     * A j of -1 means no icon, so sprite 2 stays hidden. Otherwise the sprite shows image j with
     * animation k and is offset to label 3's y plus half of that frame's height.
     */
    public final void setLabelWithIcon(int i, int j, int k) {
        setLabel(i);
        if (j != -1) {
            AnimatedSprite m1 = getSprite(2);
            m1.setImageId(j);
            m1.setAnimId(k);
            m1.setActive(true);
            m1.setOffsetY(getLabel(3).getY() + SpriteLoader.getSprite(j).getFrameH(k) / 2);
        }
    }

}
