/*
 * A contract card inside ProductionScreen's layout 2 that opens the ready or craft side panel when
 * touched. A touch inside the card opens ReadyPanel if the card sits left of the screen centre,
 * and CraftPanel otherwise. A pinned card does this directly and swallows the touch. An unpinned
 * card first becomes ProductionScreen's dragged contract, but only if no contract is being
 * dragged. Moving outside the card while a contract of the same slot kind is dragged closes both
 * panels. update plays a short vertical offset animation on sprite 1, starting at flashStart.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public final class PanelScreen extends GroupNode
{
    public Contract data;
    /**
     * When true, the card ignores touches: onTouchDown returns false and onTouchMove returns true,
     * and neither calls the base class.
     */
    public boolean contractLocked;
    public boolean pinned;
    /**
     * The animation start on the GLLib.currentTimeMs clock, or -1 when no animation runs.
     */
    int flashStart;
    
    public PanelScreen(final int n, final short[][] array) {
        super(n, array);
        this.pinned = false;
        this.flashStart = -1;
    }
    
    private PanelScreen(final PanelScreen panelScreen, final boolean b) {
        super(panelScreen, b);
        this.pinned = false;
        this.flashStart = -1;
    }
    
    public static PanelScreen getInstance() {
        return (PanelScreen)ScreenManager.getScreen(69);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new PanelScreen(this, b);
    }
    
    @Override
    public final boolean onTouchDown(final float n, final float n2) {
        if (!this.contractLocked) {
            // The card rectangle is the position plus the touch offset, extended by the card's
            // width and height. Pointer 0 is tested against it.
            final int n3 = (int)(this.position.x + n);
            final int n4 = (int)(this.position.y + n2);
            if (GeomUtil.isInRect(PointerInput.getPointerX(0), PointerInput.getPointerY(0), n3, n4, n3 + this.getWidth(), n4 + this.getHeight())) {
                if (this.pinned) {
                    // The side is chosen from the card's x within layout 2. For example, on a
                    // 1280-wide screen, a layout x of 400 plus a card x of 300 gives 700, which is
                    // not below 640, so CraftPanel opens.
                    final int n5 = ProductionScreen.getInstance().getLayout(2).getX() + this.getX();
                    if (n5 < GLLib.getScreenWidth() / 2) {
                        ReadyPanel.getInstance().showFor(this, this.data.slots.isEmpty(), n5);
                        return false;
                    }
                    CraftPanel.getInstance().showFor(this, this.data.slots.isEmpty(), n5);
                    return false;
                }
                else {
                    final ProductionScreen instance = ProductionScreen.getInstance();
                    // Only one contract is dragged at a time. While draggedUnit is already set,
                    // the touch falls through to the base class with no panel opened, sprite 1
                    // left visible and the hint button unchanged.
                    if (instance.draggedUnit == null) {
                        instance.hintButton.setActive(true);
                        instance.parentScreen = this;
                        instance.draggedUnit = instance.parentScreen.data;
                        instance.parentScreen.getAnimatedSprite(1).setActive(false);
                        final int n6 = ProductionScreen.getInstance().getLayout(2).getX() + instance.parentScreen.getX();
                        if (n6 < GLLib.getScreenWidth() / 2) {
                            ReadyPanel.getInstance().showFor(instance.parentScreen, instance.draggedUnit.slots.isEmpty(), n6);
                        }
                        else {
                            CraftPanel.getInstance().showFor(instance.parentScreen, instance.draggedUnit.slots.isEmpty(), n6);
                        }
                    }
                }
            }
        }
        else {
            return false;
        }
        return super.onTouchDown(n, n2);
    }
    
    @Override
    public final boolean onTouchMove(final float n, final float n2) {
        boolean b;
        if (this.contractLocked) {
            b = true;
        }
        else {
            final int n3 = (int)n + this.getX();
            final int n4 = (int)n2 + this.getY();
            final Contract draggedUnit = ProductionScreen.getInstance().draggedUnit;
            // The panels close only when the pointer has left this card and the dragged contract's
            // slot kind equals this card's, compared by getValue.
            if (!GeomUtil.isInRect(PointerInput.getPointerX(0), PointerInput.getPointerY(0), n3, n4, n3 + this.getWidth(), n4 + this.getHeight()) && draggedUnit != null && draggedUnit.slot.kind.getValue() == this.data.slot.kind.getValue()) {
                CraftPanel.getInstance().resume();
                ReadyPanel.getInstance().resume();
            }
            b = super.onTouchMove(n, n2);
        }
        return b;
    }
    
    @Override
    public final void update(final int n, final int n2, final int n3) {
        super.update(n, n2, n3);
        // The animation runs only on an unlocked, unpinned card once flashStart is set.
        // interpolateWrapped(flashStart, 200, 15, 0) gives the amount subtracted from the sprite's
        // y. Once 400 has passed since flashStart, the state is cleared and flashStart goes back
        // to -1.
        if (!this.contractLocked && !this.pinned && this.flashStart != -1) {
            final AnimatedSprite sprite = this.getAnimatedSprite(1);
            sprite.clearState();
            sprite.setOffsetY(sprite.getY() - (int)GeomUtil.interpolateWrapped(this.flashStart, 200, 15.0f, 0.0f));
            if (GLLib.currentTimeMs >= this.flashStart + 400) {
                sprite.clearState();
                this.flashStart = -1;
            }
        }
    }
}
