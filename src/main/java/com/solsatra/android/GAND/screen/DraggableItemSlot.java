/*
 * A tray slot that holds one item type and variant with a count, and lets the user drag it upward
 * to place a matching card on the board. A press inside the slot starts a drag in onTouchDown.
 * Each update then moves the slot with the pointer. Once the icon crosses the top of the screen,
 * the slot snaps back, the first matching card from BoardPlacementScreen.placedCards becomes the
 * current GameWorld's pending building, and one unit is consumed from the matching tray slot.
 * Releasing earlier returns the slot to where the drag began, and update keeps the count badge
 * (child 2) in step with count.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.scene.BoardState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;

/**
 * A draggable item slot in the placement tray.
 *
 * <p>Child 1 shows the item icon and child 2 the count badge. Dragging the slot
 * out of the top of the screen drops the matching placed card onto the board.
 */
public final class DraggableItemSlot extends GroupNode
{
    // -- Item data --
    int typeId = -1;
    int variantId = -1;
    /**
     * Units left in this slot; tryConsume lowers it, and the drop path removes the slot from the
     * tray once it reaches zero or below.
     */
    public int count = 1;

    // -- State --
    private boolean enabled = true;
    /**
     * True from a press that hits the slot until either a release or a drop; while true, touch
     * moves and ups are consumed here instead of reaching the parent.
     */
    private boolean dragging;
    /**
     * Slot position when the drag began, used to snap back and as the bound the dragged slot may
     * not move below.
     */
    private Vec3 dragStart;
    /**
     * Pointer Y of the press that started the drag; while dragging, the slot's Y is the current
     * pointer Y minus this value.
     */
    private float dragOffsetY;
    private boolean showBadge;
    /**
     * Key values for the icon effect; setItem overwrites indices 3 and 4 with the icon width and
     * height and recomputes index 5 from the screen scale.
     */
    private float[] layout = {0, 0, 0, 90, 90, 220};

    // -- Construction --

    public DraggableItemSlot(int typeId, short[][] data)
    {
        super(typeId, data);
    }

    /**
     * When includeData is false, the item data, count and drag fields are copied here on top of
     * the base copy, and the copy always starts enabled.
     */
    private DraggableItemSlot(DraggableItemSlot source, boolean includeData)
    {
        super(source, includeData);
        if (!includeData)
        {
            this.typeId    = source.typeId;
            this.variantId = source.variantId;
            this.count     = source.count;
            this.dragging  = source.dragging;
            this.dragStart = source.dragStart;
        }
        this.enabled = true;
    }

    /**
     * Returns a new copy instead of changing this slot; deep is passed on as the copy's
     * includeData flag.
     */
    @Override
    public Widget setHighlighted(boolean deep)
    {
        return new DraggableItemSlot(this, deep);
    }

    // -- Static access --

    public static DraggableItemSlot obtainInstance()
    {
        // Screen 52 must be a DraggableItemSlot, or this cast throws ClassCastException.
        return (DraggableItemSlot) ScreenManager.getScreen(52);
    }

    // -- Lifecycle --

    @Override
    public void setActive(boolean enable)
    {
        // enabled gates all input and update: a disabled slot returns false from every touch
        // method and skips update entirely.
        enabled = enable;
    }

    @Override
    public boolean isVisible()
    {
        return enabled;
    }

    @Override
    public void resume()
    {
        ScreenManager.removeScene(this);
    }

    @Override
    public void onBack()
    {
        ScreenManager.pushScene(this);
    }

    /** Child 1: icon. Child 2: count badge. */
    public void setItem(Skeleton gfxModule, int itemTypeId, int itemVariantId)
    {
        typeId    = itemTypeId;
        variantId = itemVariantId;

        // Compute UI scale factor
        float designFullW = (float) GameConfig.designWidth;
        float designFullH = (float) GameConfig.designHeight;
        float scaleX = designFullW / (float) GLLib.getScreenWidth();
        float scaleY = designFullH / (float) GLLib.getScreenHeight();
        // The smaller of the two design-to-screen ratios is taken so the icon fits both ways; a
        // 1280 by 720 design on a 2560 by 1440 screen gives 0.5, so cardW becomes
        // GameConfig.uiScale times 45.
        float uiScale = scaleX < scaleY ? scaleX : scaleY;

        // Compute drawing dimensions
        float cardW = GameConfig.uiScale * 90.0f * uiScale;
        float cardH = GameConfig.uiScale * 90.0f * uiScale;

        // Set child 1 (icon) dimensions
        layout[3] = cardW;
        layout[4] = cardH;
        layout[5] = uiScale * (220 * GameConfig.uiScale);

        getChildEffect(1).setKeys(layout);

        // The tag comes from ODS column 25, and the sprite flag is true only when column 16 holds
        // 1 for this type.
        int typeTag = OdsTables.getIntValue(0, 25, typeId);
        boolean spriteFlag = OdsTables.getIntValue(0, 16, typeId) == 1;
        getChildEffect(1).renderTo(gfxModule, spriteFlag, typeTag);

        // Child 2 (count badge): hidden by default
        getLabel(2).setActive(false);

        // flagB marks the icon of an unlocked type; the badge hidden just above is switched back
        // on by update on the next frame if count is above 1.
        if (Unit.isUnlocked(typeId))
        {
            getChildEffect(1).flagB = true;
        }
    }

    /** Toggles the pulsing tint on the icon. */
    public void setBadgeVisible(boolean visible)
    {
        // While showBadge is true, update rewrites the icon's tint colour every frame.
        showBadge = visible;
        getChildEffect(1).tintEnabled = showBadge;
    }

    /**
     * Consume one unit if typeId and variantId match.
     * Hides the count badge once the count is 1 or less, otherwise updates its text.
     */
    public boolean tryConsume(int typeId, int variantId)
    {
        // Only an exact type and variant match consumes, and count may drop to zero or below,
        // which the drop path checks to remove the slot; count 3 becomes 2 and shows "x2", while 2
        // becomes 1 and hides the badge.
        if (this.typeId == typeId && this.variantId == variantId)
        {
            this.count--;
            if (this.count <= 1)
            {
                getLabel(2).setActive(false);
            }
            else
            {
                getLabel(2).setText("x" + this.count);
            }
            return true;
        }
        return false;
    }

    // -- Input --

    @Override
    public boolean onTouchDown(float wx, float wy)
    {
        if (!enabled)
        {
            return false;
        }
        // Record press offset
        if (!dragging && CityManager.getInstance().currentCity.pendingBuilding == null)
        {
            // A drag starts only when none is active and no building is waiting to be placed, so a
            // dropped card must be settled before another can be dragged.
            SizedView firstChild = getSizedView(0);
            float bgClickX = position.x + firstChild.getX() + wx;
            float bgClickY = position.y + firstChild.getY() + wy;
            int pX = InputManager.getPrevPressX();
            int pY = InputManager.getPrevPressY();
            // Hit test against the previous press point: the box starts at the slot position plus
            // child 0's offset plus the given offset, and spans getWidth by getHeight.
            if (bgClickX <= pX && bgClickY <= pY
                    && bgClickX + getWidth() >= pX && bgClickY + getHeight() >= pY)
            {
                dragging = true;
                dragOffsetY = pY;
                dragStart = new Vec3(position.x, position.y);
                return true;
            }
            return false;
        }
        // While a drag is active or a building is pending, the press is still consumed so nothing
        // beneath reacts.
        return true;
    }

    /** Cancel drag and return to original position. */
    private void returnToDragStart()
    {
        // dragStart is set only in onTouchDown, so this runs only after a drag has begun.
        this.setX(dragStart.x);
        this.setY(dragStart.y);
    }

    @Override
    public boolean onTouchMove(float wx, float wy)
    {
        if (!enabled)
        {
            return false;
        }
        // Moves during a drag are swallowed here; update moves the slot by reading the pointer
        // from InputManager directly.
        if (dragging)
        {
            return true;
        }
        return super.onTouchMove(wx, wy);
    }

    @Override
    public boolean onTouchUp(float wx, float wy)
    {
        if (!enabled)
        {
            return false;
        }
        // Lifting before the drop point cancels the drag and snaps the slot back.
        if (dragging)
        {
            dragging = false;
            returnToDragStart();
            return true;
        }
        return super.onTouchUp(wx, wy);
    }

    // -- Update --

    @Override
    public void update(int dt, int x, int y)
    {
        if (!enabled)
        {
            return;
        }

        super.update(dt, x, y);

        // Green and blue follow GeomUtil.oscillateInt while red stays at 255, so the icon's tint
        // pulses toward red.
        if (showBadge)
        {
            int alpha = GeomUtil.oscillateInt(1000, 100, 255);
            EffectWidget child1 = getChildEffect(1);
            child1.tintRed = 255;
            child1.tintGreen = alpha;
            child1.tintBlue = alpha;
        }

        // Drag handling
        if (dragging)
        {
            // A release seen through InputManager cancels the drag here, in the same way onTouchUp
            // does.
            if (InputManager.isReleased())
            {
                // Release: cancel drag and return to original position
                returnToDragStart();
                dragging = false;
            }
            else
            {
                // Follow the pointer while it is above the tray and above the start position
                BoardPlacementScreen screen = BoardPlacementScreen.getInstance();
                float pointerY = InputManager.getPointerY();
                ScrollContainer sc = screen.getScrollChild(18);
                int scY = sc.getY();
                // visibleTop is the tray view's Y plus its data[8].
                float visibleTop = scY + sc.data[8];

                // The slot follows only while the pointer is above visibleTop and the new Y would
                // be above dragStart.y, so it never slides down past its tray spot.
                if (!(visibleTop <= pointerY) && InputManager.getPointerY() - dragOffsetY < dragStart.y)
                {
                    setY(InputManager.getPointerY() - dragOffsetY);

                    // visualY is the icon's top edge on screen; reaching zero or less means it has
                    // left the top of the screen, which triggers the drop.
                    float visualY = position.y + getChildEffect(1).getY();
                    if (visualY <= 0.0f)
                    {
                        // Icon has left the top of the screen: drop it onto the board
                        returnToDragStart();
                        dragging = false;

                        // Find the placed card matching this item
                        BoardPlacementScreen s = BoardPlacementScreen.getInstance();
                        // Only the first card matching both type and decoded variant is placed;
                        // the loop breaks after it, so removing it from the list inside the loop
                        // skips nothing.
                        for (int i = 0; i < s.placedCards.size(); i++)
                        {
                            Unit pc = s.placedCards.get(i);
                            // The card variant is decoded because tryConsume is called with the
                            // decoded value. Only the first matching card is dropped.
                            if (pc.entityId == this.typeId && GLLib.decodeInt(pc.mode) == this.variantId)
                            {
                                // Calculate drop world coordinates from current pointer screen position
                                float[] wpos = CityManager.getInstance().cityView.screenToWorld(InputManager.getPointerX(), InputManager.getPointerY());
                                // The card is reset and placed at the pointer's world position at
                                // height 30. It is then added to the world and made the pending
                                // building before its state switches to BoardState.
                                pc.resetState();
                                pc.setPosition(wpos[0], wpos[1], 30.0f);
                                GameWorld world = CityManager.getInstance().currentCity;
                                world.addEntity(pc);
                                world.pendingBuilding = pc;
                                world.resumePlacement();
                                pc.changeState(new BoardState(pc));
                                // The tray and widgets change only if the card was still in
                                // placedCards; removeActiveWidget below runs either way.
                                if (s.placedCards.remove(pc))
                                {
                                    int cardTypeId = pc.entityId;
                                    // Type and variant are read from the card that matched this
                                    // slot, so the tray search finds the first slot holding that
                                    // same pair.
                                    int cardVariant = GLLib.decodeInt(pc.mode);
                                    // Move widget to GameWorld scene
                                    CityManager.getInstance().currentCity.addWidgetToLayer(pc.getMainComponent(), 0, false);
                                    CityManager.getInstance().currentCity.addWidgetToLayer(pc.bodySprite, 0, false);
                                    // Consume one from the matching tray slot
                                    for (int j = 0; j < s.tray.items.size(); j++)
                                    {
                                        DraggableItemSlot slot = (DraggableItemSlot) s.tray.getChild(j);
                                        if (slot.tryConsume(cardTypeId, cardVariant))
                                        {
                                            // A slot whose count reaches zero leaves the tray, and
                                            // the scroll view is resized to the tray's new size
                                            // with its bounds recomputed.
                                            if (slot.count <= 0)
                                            {
                                                s.tray.removeChild(slot);
                                                ScrollContainer trayView = s.getScrollChild(18);
                                                trayView.setSpacing(s.tray.getWidth(), s.tray.getHeight());
                                                trayView.computeBounds();
                                            }
                                            break;
                                        }
                                    }
                                    // Tray layout and the confirm button are refreshed after every
                                    // removal from placedCards, even when no slot left the tray.
                                    s.refreshTrayLayout();
                                    s.updateConfirmButton();
                                }
                                world.removeActiveWidget(pc.getMainComponent());
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Count badge: enabled when count > 1
        if (count > 1 && !getLabel(2).isVisible())
        {
            // The badge is shown when count is above 1 and hidden otherwise, touched only on a
            // mismatch; this also undoes the hiding done in setItem.
            getLabel(2).setActive(true);
        }
        else if (count <= 1 && getLabel(2).isVisible())
        {
            getLabel(2).setActive(false);
        }
    }
}
