/*
 * Panel fetched as screen 73 that shows one StateData item. showItem fills its numbered labels and
 * sprites from the item, its catalog goal, ODS tables and text templates, and picks at most one
 * detail line for labels 3 and 4. setY shifts the panel according to the item's paused state, so
 * showItem must have set a non-null item first. A press inside the frame of sized view 0 is held
 * by the panel through move and up, and on release the camera pans to the building whose id is the
 * item's layer. onLanguageChanged swaps the x positions of paired labels.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.GameWorld;

public final class ItemSlotPanel extends GroupNode {
    /**
     * Item last passed to showItem. setY and onTouchUp dereference it, so they expect a non-null
     * item.
     */
    com.solsatra.android.GAND.board.StateData item;
    /**
     * Set when a press lands inside the frame. While it is set, move and up events are consumed
     * here; it is cleared on up or onBack.
     */
    private boolean pressed;

    public ItemSlotPanel(final int type, final short[][] data) {
        super(type, data);
        markLocked();
        setEffects(14, 13);
    }

    /**
     * Casts whatever screen 73 is, so a different class registered under that id throws
     * ClassCastException.
     */
    public static ItemSlotPanel getInstance() {
        return (ItemSlotPanel) com.solsatra.android.GAND.screen.ScreenManager.getScreen(73);
    }

    @Override
    public final void setY(final float y) {
        // A paused item moves the panel 50 up, otherwise 50 down. For y = 100, paused, and frame
        // height data[7] = 80: computedY is 50, and 50 - 80 < 0, so the offset is set to 80.
        float computedY;
        if (this.item.paused) {
            computedY = y - 50.0f;
        } else {
            computedY = y + 50.0f;
        }
        super.setY(computedY);
        if (computedY - this.getSizedView(0).data[7] < 0.0f) {
            super.setOffsetY(this.getSizedView(0).data[7]);
        }
    }

    public final void showItem(final com.solsatra.android.GAND.board.StateData stateData) {
        // A null item only clears the field; no label or sprite changes.
        if (stateData == null) {
            this.item = null;
        } else {
            this.item = stateData;
            if (this.item.tickCount == 56) {
                this.getLabel(5).setActive(true);
                this.getLabel(5).setIndexText(58);
                this.getLabel(6).setActive(true);
                int unlockTextId;
                // Compares a table value with resource amount 1 to choose between two text ids.
                // Both get the same unlock number appended, so only the template differs.
                if (com.solsatra.android.GAND.accident.OdsTables.getIntValue(
                            0,
                            131,
                            56) <= com.solsatra.android.GAND.accident.Resources2.getResourceAmount(1)) {
                    unlockTextId = 16785;
                } else {
                    unlockTextId = 16474;
                }
                com.solsatra.android.GAND.core.MessageBuilder unlockMessage =
                    com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                            unlockTextId).appendNumber(com.solsatra.android.GAND.sns.GameConfig.getInstance().getStadiumPopulationToUnlock(
                                this.item.tickCount),
                            1);
                this.getLabel(6).setItemsAndText(unlockTextId, unlockMessage.parts, unlockMessage.build());
                this.getLabel(3).setActive(true);
                this.getLabel(3).setIndexText(16509);
                this.getLabel(16).setActive(true);
                this.getLabel(16).setIndexText(16630);
                this.getLabel(17).setActive(true);
                this.getLabel(17).setIndexText(16738);
                com.solsatra.android.GAND.core.MessageBuilder valueMessage =
                    com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                            16526).appendFloat(com.solsatra.android.GAND.accident.OdsTables.getFloatValue(
                                0,
                                65,
                                56));
                this.getLabel(4).setItemsAndText(16526, valueMessage.parts, valueMessage.build());
                // This branch hides sprites 1 and 12 and label 11, and does not touch the labels
                // used by the general branch.
                this.getSprite(1).setActive(false);
                this.getLabel(11).setActive(false);
                this.getSprite(12).setActive(false);
            } else {
                // The goal is dereferenced below without a check, so the catalog must hold an
                // entry for the item's label.
                final com.solsatra.android.GAND.economy.ResourceGoal goal =
                    com.solsatra.android.GAND.accident.CatalogIndex.getInstance().findItem(
                            this.item.label);
                final com.solsatra.android.GAND.screen.TextLabel countLabel = this.getLabel(5);
                final int tableValue = com.solsatra.android.GAND.accident.OdsTables.getIntValue(
                        this.item.slotIndex,
                        26,
                        this.item.tickCount);
                // remaining has three cases: 0 shows text 58, positive shows the count under the
                // goal tier's header, and negative sets text 58 without changing the label's
                // active state.
                final int remaining = com.solsatra.android.GAND.actor.Unit.computeAmount(
                        tableValue,
                        this.item.tickCount,
                        ((int) goal.progress));
                if (remaining == 0) {
                    countLabel.setIndexText(58);
                    countLabel.setActive(true);
                    // When specularEnabled is false, label 5 is aligned with label 6's x.
                    if (!com.solsatra.android.GAND.core.GameConfig.specularEnabled) {
                        countLabel.setOffsetX(this.getLabel(6).getX());
                    }
                } else if (remaining > 0) {
                    final int headerId =
                        com.solsatra.android.GAND.accident.TextManager.getHeaderId(
                            goal.tier);
                    final com.solsatra.android.GAND.core.MessageBuilder countMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                headerId).appendNumber(
                                remaining,
                                1);
                    countLabel.setItemsAndText(headerId, countMessage.parts, countMessage.build());
                    countLabel.setActive(true);
                } else {
                    countLabel.setIndexText(58);
                }
                final com.solsatra.android.GAND.screen.TextLabel statusLabel =
                    this.getLabel(14);
                // A non-negative queueIndex takes priority. Otherwise the status is set only when
                // tableValue is 0, and a phase outside -1 to 2 leaves label 14 as it was.
                if (this.item.queueIndex >= 0) {
                    statusLabel.setActive(true);
                    final int queueText = com.solsatra.android.GAND.accident.OdsTables.getIntValue(
                            0,
                            27,
                            this.item.queueIndex);
                    final com.solsatra.android.GAND.core.MessageBuilder queueMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                16676).appendNumber(queueText,
                                0).appendFloat(this.item.speed);
                    statusLabel.setItemsAndText(16676, queueMessage.parts, queueMessage.build());
                } else if (tableValue == 0) {
                    switch (this.item.phase) {
                        case 1:
                        case -1: {
                            statusLabel.setActive(true);
                            statusLabel.setIndexText(16688);
                            break;
                        }
                        case 0: {
                            statusLabel.setActive(true);
                            statusLabel.setIndexText(16690);
                            break;
                        }
                        case 2: {
                            statusLabel.setActive(true);
                            statusLabel.setIndexText(16689);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Only the first matching detail is shown in labels 3 and 4
                int detailShown = 0;
                // Details are tried in order: slotCount > 0, rotation > 0, scale of -1 or > 0,
                // posX > 0, then any positive frame delay.
                if (this.item.slotCount > 0) {
                    this.getLabel(3).setIndexText(16473);
                    this.getLabel(3).setActive(true);
                    // slotCount is appended twice, filling both number slots of the template.
                    final com.solsatra.android.GAND.core.MessageBuilder slotMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                16538).appendNumber(this.item.slotCount,
                                1).appendNumber(
                                this.item.slotCount,
                                1);
                    this.getLabel(4).setItemsAndText(16538, slotMessage.parts, slotMessage.build());
                    final com.solsatra.android.GAND.screen.AnimatedSprite slotIcon =
                        this.getSprite(9);
                    int animId;
                    // Only tickCount 0, 1 and 2 have an icon animation; any other value uses anim
                    // 0.
                    switch (this.item.tickCount) {
                        case 0: {
                            animId = 193;
                            break;
                        }
                        case 1: {
                            animId = 192;
                            break;
                        }
                        case 2: {
                            animId = 194;
                            break;
                        }
                        default: {
                            animId = 0;
                            break;
                        }
                    }
                    slotIcon.setAnimId(animId);
                    this.getSprite(9).setActive(true);
                    detailShown = 1;
                }
                if (detailShown == 0 && this.item.rotation > 0f) {
                    this.getLabel(3).setIndexText(16509);
                    this.getLabel(3).setActive(true);
                    final float rotation = this.item.rotation;
                    final com.solsatra.android.GAND.core.MessageBuilder rotationMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                16526).appendFloat(rotation);
                    this.getLabel(4).setItemsAndText(16526, rotationMessage.parts, rotationMessage.build());
                    detailShown = 1;
                }
                if (detailShown == 0) {
                    final float itemScale = this.item.scale;
                    // A scale of exactly -1 puts table text into label 15 instead. Because
                    // detailShown becomes 1, labels 3 and 4 keep their previous active state.
                    if (itemScale == -1f) {
                        final int scaleTextId =
                            com.solsatra.android.GAND.accident.OdsTables.getIntValue(
                                0,
                                30,
                                this.item.tickCount);
                        this.getLabel(15).setIndexText(scaleTextId);
                        this.getLabel(15).setActive(true);
                        detailShown = 1;
                    } else if (itemScale > 0f) {
                        this.getLabel(3).setIndexText(16508);
                        this.getLabel(3).setActive(true);
                        // The format follows the precision of the value: 2.0 uses "%.0f", 2.5 uses
                        // "%.1f" because 25 is whole, and 2.25 keeps "%.2f".
                        String format = "%.2f";
                        if (((int) itemScale) == itemScale) {
                            format = "%.0f";
                        } else if (((itemScale * 10f))
                                == ((int) (itemScale * 10f))) {
                            format = "%.1f";
                        }
                        final float scaleValue = itemScale;
                        final com.solsatra.android.GAND.core.MessageBuilder scaleMessage =
                            com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                    16528).appendFormatted(
                                    scaleValue,
                                    format);
                        this.getLabel(4).setItemsAndText(16528, scaleMessage.parts, scaleMessage.build());
                        detailShown = 1;
                    }
                }
                if (detailShown == 0 && this.item.posX > 0) {
                    this.getLabel(3).setIndexText(16507);
                    this.getLabel(3).setActive(true);
                    final com.solsatra.android.GAND.core.MessageBuilder posMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                16524).appendNumber(this.item.posX,
                                1);
                    this.getLabel(4).setItemsAndText(16524, posMessage.parts, posMessage.build());
                    detailShown = 1;
                }
                if (detailShown == 0) {
                    boolean anyDelay = false;
                    // frameDelays must be non-null. Any single positive entry is enough to show
                    // the timing text.
                    final int delayCount = this.item.frameDelays.length;
                    int index;
                    for (index = 0; index < delayCount; ++index) {
                        if (this.item.frameDelays[index] > 0) {
                            anyDelay = true;
                            break;
                        }
                    }
                    final boolean hasTiming = anyDelay;
                    if (hasTiming) {
                        final com.solsatra.android.GAND.screen.TextLabel titleLabel =
                            this.getLabel(3);
                        titleLabel.setIndexText(16510);
                        titleLabel.setActive(true);
                        this.getLabel(4).setIndexText(16511);
                        // With specularEnabled, label 4 is set to its own x, so it stays in place;
                        // otherwise it is aligned with label 6.
                        if (com.solsatra.android.GAND.core.GameConfig.specularEnabled) {
                            this.getLabel(4).setOffsetX(this.getLabel(4).getX());
                        } else {
                            this.getLabel(4).setOffsetX(this.getLabel(6).getX());
                        }
                        detailShown = 1;
                    }
                }
                // When no detail matched, both detail labels are hidden so text from a previous
                // item does not remain.
                if (detailShown == 0) {
                    this.getLabel(3).setActive(false);
                    this.getLabel(4).setActive(false);
                }
                // A positive repeatCount shows labels 10 and 11, with label 10 holding the
                // formatted elapsed time.
                if (this.item.repeatCount <= 0) {
                    this.getLabel(10).setActive(false);
                    this.getLabel(11).setActive(false);
                } else {
                    this.getLabel(11).setActive(true);
                    this.getLabel(10).setActive(true);
                    final String elapsed =
                        com.solsatra.android.GAND.accident.TextManager.formatElapsed(this.item.repeatCount);
                    final com.solsatra.android.GAND.core.MessageBuilder repeatMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                16525).appendString(elapsed);
                    this.getLabel(10).setItemsAndText(16525, repeatMessage.parts, repeatMessage.build());
                }
                final boolean paused = this.item.paused;
                // For a paused item, label 6 gets text in priority order: a non-negative layer
                // uses posY as the text id, a frameIndex above the current level shows the
                // required level, and a completed item shows the unlock number. If none of these
                // applies, label 6 keeps its old text. showItem never calls setSelected(false).
                if (paused) {
                    final com.solsatra.android.GAND.screen.TextLabel unlockLabel =
                        this.getLabel(6);
                    if (this.item.layer >= 0) {
                        unlockLabel.setIndexText(this.item.posY);
                    } else if (this.item.frameIndex > com.solsatra.android.GAND.accident.Progression.getLevel()) {
                        final com.solsatra.android.GAND.core.MessageBuilder levelMessage =
                            com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                    16730).appendNumber(
                                this.item.frameIndex,
                                1);
                        unlockLabel.setItemsAndText(16730, levelMessage.parts, levelMessage.build());
                    } else if (stateData.completed) {
                        final int completedTextId = 16474;
                        final com.solsatra.android.GAND.core.MessageBuilder completedMessage =
                            com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                    completedTextId).appendNumber(
                                com.solsatra.android.GAND.sns.GameConfig.getInstance().getStadiumPopulationToUnlock(
                                    this.item.tickCount),
                                1);
                        unlockLabel.setItemsAndText(completedTextId, completedMessage.parts, completedMessage.build());
                    }
                    this.setSelected(true);
                }
                // Labels 6 and 8 appear only for a paused item that has not fired. Sprites 2 and 1
                // show the paused and unpaused states.
                this.getLabel(6).setActive(paused && (!this.item.fired));
                this.getLabel(8).setActive(paused && (!this.item.fired));
                this.getSprite(2).setActive(paused);
                this.getSprite(1).setActive(!paused);
                // The goal line appears only when the goal reports it is below target, with the
                // goal value shown under the previous tier's header.
                final boolean belowGoal = goal.isBelowGoal();
                final com.solsatra.android.GAND.screen.TextLabel goalLabel =
                    this.getLabel(13);
                goalLabel.setActive(belowGoal);
                if (belowGoal) {
                    final int goalHeaderId = com.solsatra.android.GAND.accident.TextManager.getHeaderId(goal.previousTier);
                    final com.solsatra.android.GAND.core.MessageBuilder goalMessage =
                        com.solsatra.android.GAND.accident.TextManager.getTextHolder(
                                goalHeaderId).appendNumber(((int) goal.goal),
                                1);
                    goalLabel.setItemsAndText(goalHeaderId, goalMessage.parts, goalMessage.build());
                }
                // Sprite 12 is only ever hidden in showItem, never shown.
                if (tableValue == 3) {
                    this.getSprite(12).setActive(false);
                }
            }
        }
    }

    @Override
    public final boolean onTouchDown(final float x, final float y) {
        // The hit test uses the previous press position from InputManager, not the x and y
        // arguments. The frame rectangle is sized view 0, offset by the panel position: with panel
        // x 10, frame x 5 and width data[6] = 100, the hit area spans x 15 to 115.
        final int pressX = com.solsatra.android.GAND.accident.InputManager.getPrevPressX();
        final int pressY = com.solsatra.android.GAND.accident.InputManager.getPrevPressY();
        final com.solsatra.android.GAND.screen.SizedView frame = this.getSizedView(0);
        final int left = frame.getX() + this.getX();
        final int top = frame.getY() + this.getY();
        if (com.solsatra.android.GAND.core.GeomUtil.isInRect(pressX,
                pressY,
                left,
                top,
                (frame.data[6] + left),
                (frame.data[7] + top))) {
            this.pressed = true;
            return true;
        }

        return super.onTouchDown(x, y);
    }

    @Override
    public final void onBack() {
        // Clearing the flag keeps a later move or up from being swallowed after the press is
        // abandoned.
        this.pressed = false;
        super.onBack();
    }

    @Override
    public final boolean onTouchMove(final float x, final float y) {
        if (this.pressed) {
            return true;
        }

        return super.onTouchMove(x, y);
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        if (this.pressed) {
            // A layer of -1 means there is no building, so the press is consumed without moving
            // the camera. A missing building is also skipped.
            if (this.item.layer != -1) {
                final com.solsatra.android.GAND.actor.Unit unit =
                    com.solsatra.android.GAND.accident.CityManager.getInstance().currentCity.findBuildingById(this.item.layer);
                if (unit != null) {
                    GameWorld.getCamera().panTo(unit.getX(),
                        unit.getY(),
                        500,
                        -1,
                        0);
                }
            }

            this.pressed = false;
            return true;
        }

        return super.onTouchUp(x, y);
    }

    /**
     * Each pair of labels swaps x positions, with GameConfig.retryCount added on one side. For
     * example, with label 3 at 20 and label 4 at 120, label 3 moves to 120 + retryCount and label
     * 4 to 20. A second call does not restore the layout when retryCount is not 0.
     */
    @Override
    public final void onLanguageChanged() {
        int savedX = this.getLabel(3).getX();
        this.getLabel(3).setOffsetX((this.getLabel(4).getX() + com.solsatra.android.GAND.core.GameConfig.retryCount));
        this.getLabel(4).setOffsetX(savedX);
        savedX = this.getLabel(8).getX();
        this.getLabel(8).setOffsetX(this.getLabel(6).getX());
        this.getLabel(6).setOffsetX(savedX);
        savedX = this.getLabel(16).getX();
        this.getLabel(16).setOffsetX((this.getLabel(17).getX() + com.solsatra.android.GAND.core.GameConfig.retryCount));
        this.getLabel(17).setOffsetX(savedX);
        savedX = this.getLabel(10).getX();
        this.getLabel(10).setOffsetX(this.getLabel(11).getX());
        this.getLabel(11).setOffsetX((savedX + com.solsatra.android.GAND.core.GameConfig.retryCount));
        final com.solsatra.android.GAND.screen.TextLabel goalLabel = this.getLabel(13);
        final com.solsatra.android.GAND.screen.TextLabel countLabel = this.getLabel(5);
        final com.solsatra.android.GAND.screen.TextLabel extraLabel = this.getLabel(7);
        // gap is the space between the end of label 5, taken as its x plus getHeight, and label
        // 13. Labels 7, 13 and 5 then rotate positions, and label 5 is placed after label 13 at
        // that same gap.
        final int gap = goalLabel.getX() - (countLabel.getX() + countLabel.getHeight());
        savedX = extraLabel.getX();
        extraLabel.setOffsetX((countLabel.getX() + com.solsatra.android.GAND.core.GameConfig.retryCount));
        goalLabel.setOffsetX(savedX);
        savedX = goalLabel.getX();
        countLabel.setOffsetX(((goalLabel.getHeight() + savedX) + gap));
    }
}
