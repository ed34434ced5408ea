/*
 * Runs the city's edit screen, registered as screen 26. Two tabs switch between two views: one
 * puts a PlacementScreen on the city and shows mode buttons 9 and 10, the other puts a
 * VideoBubbleScreen on the city and shows a tray of units taken off the map. stashCard moves units
 * from the city into placedCards and shows them through showCardInTray as counted slots, sorted by
 * type and variant. Button 14 puts every stashed unit back, but only once updateConfirmButton has
 * found room for all of them. The screen listens to the city's unit events from onBack, which
 * registers it, until resume, which unregisters it. handleConfirm either closes edit mode through
 * revertToPreviousState or, while units are still stashed, sends the player to the tray or to a
 * dialog.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.listener.ObjectEventListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.ActorScene;
import com.solsatra.android.GAND.scene.BuildScreen;
import com.solsatra.android.GAND.scene.PlacementScreen;
import com.solsatra.android.GAND.scene.VideoBubbleScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class BoardPlacementScreen extends GroupNode implements ObjectEventListener
{

    /**
     * Row of DraggableItemSlot children, one per type and variant among stashed units; initTray
     * creates it once as page 1 of scroll container 18, and onFocusLost empties it.
     */
    public LinearLayout tray;
    /**
     * Tab that currently has the second highlight on; selectTab moves it, and it stays null until
     * the first switch.
     */
    private TextItemSprite selectedTab;
    /**
     * Units removed from the city and waiting in the tray, in stash order; onSuspend replaces the
     * list and button 14 drains it from the end. Several methods call size() on it without a null
     * check, so onSuspend must have run first.
     */
    ArrayList<Unit> placedCards;
    /**
     * Unit whose slot showCardInTray last touched; that method returns early for the same unit, so
     * stashCard clears this field after each stash.
     */
    public Unit heldCard;
    /**
     * Result of updateConfirmButton: true only when placedCards is non-empty and every card's
     * cells pass all checks there; button 14 acts only while it is true.
     */
    private boolean hasValidPlacement;
    /**
     * When true, button 7 also resolves the marks and runs handleConfirm after applying the edit.
     */
    public boolean confirmPending;
    /**
     * Set when edit mode was opened from the shop (GameWorld.resumeFromPause).
     */
    public boolean fromShop;
    /**
     * True only while button 14 returns the stash to the board; onChanged and onRemoved do nothing
     * while it is set.
     */
    private boolean resetting;
    /**
     * Set by markDirty after board edits; resetView then reruns the confirm check once and clears
     * it.
     */
    private boolean needsRefresh;
    /**
     * Scratch corners shared by every call of isPointInDropZone; only indices 0 to 3 are filled,
     * from elements 22 to 25.
     */
    private static Point2[] boardCorners = new Point2[5];

    /**
     * Starts with no stash state; placedCards stays null until onSuspend runs.
     */
    public BoardPlacementScreen(int id, short[][] elements)
    {
        super(id, elements);
        hasValidPlacement = false;
        confirmPending = false;
        resetting = false;
        needsRefresh = false;
        setEffects(-1, 75);
    }

    /**
     * Returns true only when tabIndex names a different tab from the current one. It first moves
     * the highlight from the old tab to the new one and clears the new tab's selected flag.
     * Callers run the view switch only on true, so a second tap on the active tab changes nothing
     * but placementMode.
     */
    private boolean selectTab(int tabIndex)
    {
        boolean changed = false;
        TextItemSprite tab = getTextItemChild(tabIndex);
        if (tab != selectedTab)
        {
            if (selectedTab != null)
            {
                selectedTab.setHighlighted2(false);
            }
            selectedTab = tab;
            selectedTab.setHighlighted2(true);
            selectedTab.setSelected(false);
            changed = true;
        }
        return changed;
    }

    /**
     * Looks the screen up in ScreenManager by id 26; the cast assumes that this id holds this
     * class.
     */
    public static BoardPlacementScreen getInstance()
    {
        return (BoardPlacementScreen) ScreenManager.getScreen(26);
    }

    /**
     * Creates the tray on first use and reuses it afterwards. Each call reactivates the scroll
     * container and the tray, which setupActorView and refreshTrayLayout may have hidden.
     */
    private void initTray()
    {
        ScrollContainer scroll = getScrollChild(18);
        if (tray == null)
        {
            tray = new LinearLayout(0);
            scroll.setPageContent(1, tray);
        }
        scroll.setActive(true);
        tray.setActive(true);
    }

    /**
     * Switches to the tray view of tab 6: hides the mode, apply and undo buttons, the stash
     * counter and sprite 1, and shows confirm button 14. Board edits flagged by markDirty are
     * checked against the confirm rule before refreshTrayLayout sizes the panel. A new
     * VideoBubbleScreen then replaces the city's current screen.
     */
    private void resetView()
    {
        getTextItemChild(9).setActive(false);
        getTextItemChild(10).setActive(false);
        getTextItemChild(7).setActive(false);
        getTextItemChild(8).setActive(false);
        getTextItemChild(12).setActive(false);
        getTextChild(13).setActive(false);
        getSpriteChild(1).setActive(false);
        getTextItemChild(14).setActive(true);
        if (needsRefresh)
        {
            updateConfirmButton();
            needsRefresh = false;
        }
        refreshTrayLayout();
        GameWorld city = CityManager.getInstance().currentCity;
        VideoBubbleScreen listener = new VideoBubbleScreen();
        city.setScreen(listener);
        PowerUpScene.getInstance().onBack();
    }

    /**
     * Switches to the tab 5 view and puts a PlacementScreen on the city. A pending building is
     * handled first: one already marked stashed goes into the tray, and any other is released from
     * placement and given an ActorScene in the city.
     */
    private void setupActorView()
    {
        GameWorld city = CityManager.getInstance().currentCity;
        if (city.pendingBuilding != null)
        {
            if (city.pendingBuilding.stashed)
            {
                getInstance().stashCard(city.pendingBuilding);
            } else
            {
                Unit unit = city.pendingBuilding;
                city.pendingBuilding = null;
                unit.resetState();
                unit.attachTo(city);
                unit.changeState(new ActorScene(unit));
            }
        }
        city.refreshVisibility();
        city.suspend();
        city.cancelPlacement(true);
        // Narrows the drop-zone panel to the width stored in element 21 while the tray is hidden.
        getSpriteChild(11).setAltWidth(getElement(21).data[6]);
        getScrollChild(18).setActive(false);
        if (tray != null)
        {
            tray.setActive(false);
        }
        PowerUpScene.getInstance().resume();
        getTextItemChild(14).setActive(false);
        // In this view only the count of stashed units is shown, as badge 12 and text 13. Counts
        // above 99 fall back to the fixed text N: 5 cards fill template 16800 with 5, while 120
        // cards show N.
        if (placedCards != null && placedCards.size() > 0)
        {
            getTextItemChild(12).setActive(true);
            getTextChild(13).setActive(true);
            if (placedCards.size() <= 99)
            {
                MessageBuilder msg = TextManager.getTextHolder(16800).appendNumber(placedCards.size(), 1);
                ArrayList<TextArg> args = msg.parts;
                String str = msg.build();
                getTextChild(13).setItems(16800, args, str);
            } else
            {
                getTextChild(13).setText("N");
            }
        } else
        {
            getTextItemChild(12).setActive(false);
            getTextChild(13).setActive(false);
        }
        getTextItemChild(15).setActive(false);
        getTextItemChild(16).setActive(false);
        getTextItemChild(9).setActive(true);
        getTextItemChild(10).setActive(true);
        getSpriteChild(1).setActive(true);
        GameWorld city2 = CityManager.getInstance().currentCity;
        PlacementScreen listener = new PlacementScreen();
        city2.setScreen(listener);
        int bldgCount = city2.buildings.size();
        // Buildings that are neither dragged nor under construction get full opacity (255) and
        // their layer flag cleared; the others keep their current look.
        for (int i = 0; i < bldgCount; i++)
        {
            Unit actor = (Unit) city2.buildings.get(i);
            boolean needsReset = !actor.dragging && !actor.isUnderConstruction();
            if (needsReset)
            {
                actor.setAlphaValue(255);
                actor.setLayersFlag(false);
            }
        }
        TileManager.setRenderLayer(100);
        GameWorld city3 = CityManager.getInstance().currentCity;
        updateModeButtons();
    }

    /**
     * Mirrors PlacementScreen.mode onto buttons 9 and 10: mode 0 puts the alternate image on 10,
     * mode 1 puts it on 9, and any other value leaves both as they are. The cast throws
     * ClassCastException unless the city's current screen is a PlacementScreen.
     */
    private void updateModeButtons()
    {
        TextItemSprite piazzaBtn = getTextItemChild(9);
        TextItemSprite confirmBtn = getTextItemChild(10);
        switch (((PlacementScreen) CityManager.getInstance().currentCity.currentScreen).mode)
        {
            case 0:
                piazzaBtn.setUseAltImage(false);
                confirmBtn.setUseAltImage(true);
                break;

            case 1:
                piazzaBtn.setUseAltImage(true);
                confirmBtn.setUseAltImage(false);
                break;
        }
    }

    private void handleConfirm()
    {
        GameWorld city = CityManager.getInstance().currentCity;
        Unit pending = city.pendingBuilding;
        int pendingState = 0;
        if (pending != null)
        {
            pending.resetState();
            pendingState = pending.getPlacementState();
        }
        boolean hasCards = placedCards != null && placedCards.size() > 0;
        // Nothing to keep: there are no stashed cards, and the pending building is either absent
        // or in placement state 0 or 4. The pending building goes back to the city and edit mode
        // closes without reverting the board. Example: an empty stash with a pending building in
        // state 2 skips this branch.
        if (!hasCards && (pending == null || pendingState == 0 || pendingState == 4))
        {
            if (pending != null)
            {
                pending.attachTo(city);
            }
            revertToPreviousState(false);
            return;
        }
        // From the tab 5 view, the player is sent to the tray view instead of closing, with
        // floating text 16459 shown at the camera's pan point.
        if (city.currentScreen instanceof PlacementScreen)
        {
            CameraController cam = CityManager.getInstance().cityView;
            EmitterConfig effect = new EmitterConfig(TextManager.getText(16459), cam.panX, cam.panY, true, FontManager.getPrimaryFontSprite());
            ScreenManager.getInstance().addEffect(effect);
            selectTab(6);
            CityManager.getInstance().currentCity.cancelPlacement(false);
            resetView();
            return;
        } else
        {
            // Any other screen shows a dialog first: text 16460 when cards are stashed, 16762 when
            // only the pending building blocks closing. ClearListListener handles the answer.
            int cancelId = hasCards ? 16460 : 16762;
            DialogPopup.getInstance().showWith(cancelId, new ClearListListener(this));
            return;
        }
    }

    /**
     * Hides the apply and undo buttons after a board edit and defers the confirm check to the next
     * resetView.
     */
    private void markDirty()
    {
        getTextItemChild(7).setActive(false);
        getTextItemChild(8).setActive(false);
        needsRefresh = true;
    }

    /**
     * Tests a screen point against the drop-zone panel, sprite 11; while the panel is hidden, no
     * point matches.
     */
    public final boolean isPointInDropZone(int x, int y)
    {
        boolean inZone = false;
        if (getSpriteChild(11).isVisible())
        {
            AnimatedSprite dropZone = getSpriteChild(11);
            int i = 0;
            for (int j = 22; j <= 25; j++)
            {
                boardCorners[i] = new Point2(getElement(j).getX(), getElement(j).getY());
                i++;
            }

            // The slope keeps its layout width while its tip follows the panel's x plus
            // getHeight(). Example: layout corners 2 and 3 at x 300 and 340 give a width of 40; a
            // panel at x 0 with getHeight() 500 moves them to 460 and 500.
            int width = boardCorners[3].x - boardCorners[2].x;
            boardCorners[3].set(dropZone.getX() + dropZone.getHeight(), boardCorners[3].y);
            boardCorners[2].set(boardCorners[3].x - width, boardCorners[2].y);
            // the zone is a rectangle followed by a triangular slope on its right side
            inZone = GeomUtil.isInRect(x, y, boardCorners[0].x, boardCorners[0].y, boardCorners[2].x, boardCorners[2].y) ? true : (new com.solsatra.gllib.math.Triangle2D(boardCorners[2].x, boardCorners[0].y, boardCorners[2].x, boardCorners[2].y, boardCorners[3].x, boardCorners[3].y)).containsPoint(x, y);
        }
        return inZone;
    }

    /**
     * Adds one unit to the tray, either counting it in an existing slot of the same type and
     * variant or inserting a new slot so that slots of one type stay ordered by variant. The
     * resetView argument sets the slot's badge, and the scroll then moves so the slot comes into
     * view.
     */
    public final void showCardInTray(Unit unit, boolean resetView)
    {
        if (unit == null || unit == heldCard)
        {
            return;
        }
        heldCard = unit;
        initTray();
        DraggableItemSlot slot = null;
        boolean placed = false;
        int sortPos = -1;
        if (unit != null)
        {
            // slots of one type are kept sorted by variant
            for (int i = 0; i < tray.items.size(); i++)
            {
                slot = (DraggableItemSlot) tray.getChild(i);
                placed = slot.typeId == unit.entityId && slot.variantId == GLLib.decodeInt(unit.mode);
                // Same type and variant: the unit is counted in the existing slot, and from the
                // second unit on, the slot shows a count label built from template 16801.
                if (placed)
                {
                    slot.count++;
                    if (slot.count > 1)
                    {
                        MessageBuilder msg = TextManager.getTextHolder(16801).appendNumber(slot.count, 1);
                        ArrayList<TextArg> args = msg.parts;
                        String str = msg.build();
                        slot.getTextChild(2).setItems(16801, args, str);
                        slot.getTextChild(2).setActive(true);
                    }
                    break;
                }
                // sortPos tracks the last slot of this type seen so far. Example: with slots A1,
                // A3, B1 and a unit A2, slot A1 sets sortPos to 0; A3 has a higher variant, so the
                // new slot goes in at index 1, before it.
                if (slot.typeId == unit.entityId)
                {
                    if (slot.variantId > GLLib.decodeInt(unit.mode))
                    {
                        slot = (DraggableItemSlot) DraggableItemSlot.obtainInstance().setHighlighted(true);
                        slot.setItem(unit.mainLayer.node, unit.entityId, GLLib.decodeInt(unit.mode));
                        tray.insertChild(i, slot);
                        placed = true;
                        sortPos = -1;
                        break;
                    }
                    sortPos = i;
                }
            }

        }
        // No slot matched and none had a higher variant, so the new slot goes right after the last
        // slot of its type, or at the end. Example: A4 into A1, A3, B1 gives sortPos 1 and index
        // 2; a unit of a new type is appended.
        if (!placed)
        {
            slot = (DraggableItemSlot) DraggableItemSlot.obtainInstance().setHighlighted(true);
            slot.setItem(unit.mainLayer.node, unit.entityId, GLLib.decodeInt(unit.mode));
            if (sortPos >= 0 && sortPos + 1 < tray.items.size())
            {
                tray.insertChild(sortPos + 1, slot);
            } else
            {
                tray.addChild(slot);
            }
        }
        // Sizes the scroll to the grown tray before the slot's position is read.
        ScrollContainer scroll = getScrollChild(18);
        scroll.setSpacing(tray.getWidth(), tray.getHeight());
        scroll.computeBounds();
        if (slot != null)
        {
            slot.setBadgeVisible(resetView);
            int slotX = (int) slot.position.x;
            int slotW = slot.getWidth();
            // When scrollX falls outside either bound derived from the slot's span and
            // scroll.data[7], the scroll jumps to offset -slotX, which puts the slot's left edge
            // at that offset.
            if (scroll.scrollX < -slotX || scroll.scrollX - scroll.data[7] > -slotX - slotW)
            {
                scroll.scrollToX(-slotX);
            }
        }
        refreshTrayLayout();
    }

    @Override
    public final void onChanged(boolean moved, Unit unit)
    {
        // City listener callback for a changed unit; it is skipped while button 14 restores the
        // stash.
        if (resetting)
        {
            return;
        }
        if (moved)
        {
            Point2 target = new Point2(unit.getTileX(), unit.getTileY());
            int cellState = unit.getAreaState(target.x, target.y, unit.computeMask(1), unit.computeMask(2));
            // When the moved unit's target area is in neither state 1 nor 2, the first stashed
            // card of the same type and variant that is in placement state 1 or 2 is set to that
            // tile.
            if (cellState != 2 && cellState != 1)
            {
                for (int i = 0; i < placedCards.size(); i++)
                {
                    Unit other = placedCards.get(i);
                    if (unit.entityId == other.entityId && GLLib.decodeInt(unit.mode) == GLLib.decodeInt(other.mode))
                    {
                        int otherState = other.getPlacementState();
                        if (otherState == 2 || otherState == 1)
                        {
                            other.setTile(target.x, target.y);
                            break;
                        }
                    }
                }
            }
        }
        updateConfirmButton();
        // A moved home (property 26 = 0) or shop (1) shows its kind's service coverage again.
        if (unit.computeMask(26) == 0)
        {
            unit.scene.updateBonuses(0, PowerUpScene.getInstance().getState());
        }
        if (unit.computeMask(26) == 1)
        {
            unit.scene.updateBonuses(1, PowerUpScene.getInstance().getState());
        }
    }

    /**
     * Closes edit mode. With revertPoses, the board is first brought back to the snapshot in
     * controller.filteredList; without it, the current tiles stay. The rest always runs: the
     * snapshot is dropped, all tiles are reactivated, placementMode is set to -1, this screen is
     * resumed (which unregisters its listener), and traffic, accidents, spawns and layers are
     * restarted.
     */
    public final void revertToPreviousState(boolean revertPoses)
    {
        GameWorld city = CityManager.getInstance().currentCity;
        city.suspend();
        city.cancelPlacement(false);
        if (revertPoses)
        {
            GLLib.debugLog("Revert Actors Poses");
            BoardController controller = city.tileMap.renderer;
            if (controller.filteredList != null)
            {
                int size = controller.activeGems.size();
                boolean changed = false;
                // Splits activeGems against the snapshot. Tiles found in filteredList are struck
                // from it, so filteredList ends up holding only tiles removed since the snapshot.
                // Tiles not in it are taken off the board. An empty snapshot therefore removes
                // every placed tile.
                for (int i = 0; i < size; i++)
                {
                    BoardTile tile = controller.activeGems.get(i);
                    if (!controller.filteredList.isEmpty() && controller.filteredList.contains(tile))
                    {
                        controller.filteredList.remove(tile);
                    } else
                    {
                        // tile was placed after the snapshot: take it off the board
                        controller.detachGem(tile);
                        controller.renderer.removeTiles(controller.world.tileMap.getTileGroup(tile));
                        tile.level.removeFrom(controller.world.tileMap, tile);
                        // Removing at i shifts the next tile into i, so i and size both step back;
                        // the next pass then visits that tile and the loop bound stays correct.
                        controller.activeGems.remove(i);
                        i--;
                        size--;
                        changed = true;
                    }
                }
                // The tiles left in filteredList were removed since the snapshot, and each one is
                // placed back. changed is reset inside this loop, so dirty is set only when tiles
                // were removed and none needed placing back.
                int savedCount = controller.filteredList.size();
                for (int i = 0; i < savedCount; i++)
                {
                    controller.placeGem(CityManager.getInstance().currentCity, controller.filteredList.get(i), false);
                    changed = false;
                }
                if (changed)
                {
                    controller.dirty = true;
                }
                controller.world.updateRoadConnections();
            }
            // Cleared even when no snapshot existed, so a later revert cannot reuse an old one.
            controller.filteredList = null;
            TileManager.removeDestroyed();
        }
        city.setEditMode(false);
        city.cancelPlacement(false);
        city.tileMap.renderer.filteredList = null;
        TileManager.activateAll();
        city.placementMode = -1;
        resume();
        MainMenu.getInstance().onBack();
        EventRewardDispatcher.getInstance().applyEvent(city, 10, 0);
        TrafficManager.getInstance().start();
        AccidentManager.getInstance().resumeBy(10);
        SpawnManager.getInstance().refresh(city);
        LayerManager.getInstance().update();
    }

    /**
     * Empties the tray and drops the held card; onSuspend starts a new stash list on the next
     * open.
     */
    private void releaseResources()
    {
        if (tray != null)
        {
            tray.onFocusLost();
        }
        heldCard = null;
    }

    private void resetScroll()
    {
        getScrollChild(18).onFocusLost();
    }

    /**
     * Undoes what onBack sets up: empties the tray, resets the scroll and stops listening to the
     * city, so unit events after leaving no longer reach onChanged or onRemoved.
     */
    @Override
    public final void resume()
    {
        releaseResources();
        resetScroll();
        CityManager.getInstance().currentCity.removeListener(this);
        PowerUpScene.getInstance().resume();
        super.resume();
    }

    @Override
    public final void onHit(int buttonId)
    {
        int index = 0;
        if (buttonId == -1)
        {
            return;
        }
        GameWorld city = CityManager.getInstance().currentCity;
        switch (buttonId)
        {
            // Button 4 closes or confirms through applyChanges.
            case 4:
                applyChanges(city);
                break;

            // Tab 5: the sound, the accident pause and the view switch run only when the tab
            // actually changes.
            case 5:
                if (selectTab(buttonId))
                {
                    SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                    AccidentManager.getInstance().active = false;
                    setupActorView();
                }
                city.placementMode = 1;
                break;

            // Tab 6, also reached from stash badge 12 in the tab 5 view. Marks are resolved and
            // accidents, spawning and traffic are stopped before the tray view opens.
            case 6:
            case 12:
                if (selectTab(6))
                {
                    SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                    city.getTerrain().resolveMarked();
                    AccidentManager.getInstance().active = false;
                    SpawnManager.getInstance();
                    SpawnManager.reset();
                    TrafficManager.getInstance().stop();
                    CityManager.getInstance().currentCity.cancelPlacement(false);
                    resetView();
                }
                city.placementMode = 0;
                break;

            // Apply. With mode button 9 hidden (as onBack forces in tutorial mode) and board mode
            // 1, the marked tiles are only counted into quest event 139 and then unmarked.
            // Otherwise each marked tile is taken off the board and out of every gem list.
            case 7:
                if (!getTextItemChild(9).isActive())
                {
                    BoardController controller = city.getTerrain();
                    if (BoardController.boardMode == 1)
                    {
                        QuestManager.getInstance().dispatchEvent(139, controller.toRemove.size(), 0, 0, 0);
                        controller.toRemove.clear();
                        controller.updateEffects();
                    }
                } else
                {
                    BoardController controller = city.getTerrain();
                    for (; index < controller.toRemove.size(); index++)
                    {
                        BoardTile tile = controller.toRemove.get(index);
                        controller.detachGem(tile);
                        controller.renderer.removeTiles(controller.world.tileMap.getTileGroup(tile));
                        tile.level.removeFrom(controller.world.tileMap, tile);
                    }
                    // Each list is purged with one removeAll after the board removals; toRemove is
                    // cleared last because it is the argument to each purge.
                    controller.activeGems.removeAll(controller.toRemove);
                    controller.movableGems.removeAll(controller.toRemove);
                    controller.typeAGems.removeAll(controller.toRemove);
                    controller.typeBGems.removeAll(controller.toRemove);
                    controller.typeCGems.removeAll(controller.toRemove);
                    controller.toRemove.clear();
                    controller.updateEffects();
                }
                markDirty();
                // A confirm that was waiting on these edits runs now.
                if (confirmPending)
                {
                    city.getTerrain().resolveMarked();
                    handleConfirm();
                }
                TileManager.applyPendingEffects();
                SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
                break;

            // Undo: with button 9 hidden, the whole board edit is rolled back; otherwise only the
            // current marks are dropped.
            case 8:
                if (!getTextItemChild(9).isActive())
                {
                    city.getTerrain().rollback();
                    city.refreshVisibility();
                } else
                {
                    city.getTerrain().discardMarked();
                }
                markDirty();
                TileManager.applyPendingEffects();
                SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
                break;

            // Mode buttons resolve open marks first so they are not carried into the other mode;
            // mode 0 goes with board mode 1, and mode 1 with board mode 2.
            case 9:
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                city.getTerrain().resolveMarked();
                markDirty();
                ((PlacementScreen) CityManager.getInstance().currentCity.currentScreen).mode = 0;
                updateModeButtons();
                BoardController.setBoardMode(1);
                break;

            case 10:
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                city.getTerrain().resolveMarked();
                markDirty();
                ((PlacementScreen) CityManager.getInstance().currentCity.currentScreen).mode = 1;
                updateModeButtons();
                BoardController.setBoardMode(2);
                break;

            case 14:
                // Puts back every stashed unit, and does nothing until updateConfirmButton has
                // found room for all of them. Clearing hasValidPlacement first makes a repeated
                // tap do nothing until the check runs again.
                if (hasValidPlacement && hasValidPlacement)
                {
                    hasValidPlacement = false;
                    // resetting makes onChanged and onRemoved ignore the events raised by
                    // this batch. It must be cleared only after the listeners are registered
                    // again.
                    resetting = true;
                    GameWorld world = CityManager.getInstance().currentCity;
                    // Both listeners are removed so the batch raises no per-unit updates; the
                    // bonuses are then recomputed once through updateBonuses(-1, ...) at the end.
                    world.removeListener(this);
                    world.removeListener(PowerUpScene.getInstance());
                    // move every stashed card from the tray onto the board
                    while (placedCards.size() > 0)
                    {
                        // Units are taken from the end of the list, so removing each one leaves
                        // the remaining indices unchanged.
                        Unit unit = placedCards.get(placedCards.size() - 1);
                        unit.changeState(new ActorScene(unit));
                        unit.restorePosition();
                        placedCards.remove(placedCards.size() - 1);
                        world.addEntity(unit);
                        unit.attachTo(world);
                        unit.addToScene();
                        unit.stashed = false;
                    }
                    // The tray is emptied and resized, and updateConfirmButton then runs on the
                    // now-empty list, which leaves hasValidPlacement false.
                    tray.onFocusLost();
                    getScrollChild(18).setSpacing(tray.getWidth(), tray.getHeight());
                    refreshTrayLayout();
                    updateConfirmButton();
                    PowerUpScene.getInstance().applyPlayback(true);
                    world.updateBonuses(-1, PowerUpScene.getInstance().getState());
                    world.addListener(this);
                    world.addListener(PowerUpScene.getInstance());
                    resetting = false;
                }
                break;

            // Arrow buttons move the scroll by one slot width: 15 raises scrollX toward the start,
            // where update hides it, and 16 lowers it toward the end.
            case 15:
            {
                ScrollContainer scroll = getScrollChild(18);
                scroll.scrollToX(scroll.scrollX + DraggableItemSlot.obtainInstance().getWidth());
                break;
            }

            case 16:
            {
                ScrollContainer scroll = getScrollChild(18);
                scroll.scrollToX(scroll.scrollX - DraggableItemSlot.obtainInstance().getWidth());
                break;
            }
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y)
    {
        // A press that no child handles and that lies outside the drop zone turns camera dragging
        // off. onTouchMove then passes no moves to the children, and onTouchUp turns dragging back
        // on.
        boolean handled = super.onTouchDown(x, y);
        if (!handled && !isPointInDropZone(InputManager.getPrevPressX(), InputManager.getPrevPressY()))
        {
            CityManager.getInstance();
            CameraController.setDragEnabled(false);
        }
        return handled;
    }

    @Override
    public final void onBack()
    {
        // Opens the screen: registers it as a city listener (resume undoes this) and picks the
        // view. A pending building opens the tray view on tab 6 with placementMode 0; otherwise
        // tab 5 opens with placementMode 1 and the mode buttons. Tutorial mode then hides the
        // tabs, the mode, undo and stash controls, the drop zone and the confirm button.
        super.onBack();
        QuestManager.getInstance().dispatchEvent(154, 0, 0, 0, 0);
        GameWorld city = CityManager.getInstance().currentCity;
        city.addListener(this);
        boolean actorMode;
        if (city.pendingBuilding != null)
        {
            city.placementMode = 0;
            selectTab(6);
            GeomUtil.spawnAtPoint(getTextItemChild(6), null);
            resetView();
            PowerUpScene.getInstance().onBack();
            actorMode = false;
        } else
        {
            city.placementMode = 1;
            selectTab(5);
            GeomUtil.spawnAtPoint(getTextItemChild(5), null);
            setupActorView();
            actorMode = true;
        }
        getTextItemChild(7).setActive(false);
        getTextItemChild(8).setActive(false);
        getTextItemChild(9).setActive(!QuestManager.getTutorialMode() && actorMode);
        getTextItemChild(10).setActive(!QuestManager.getTutorialMode() && actorMode);
        getTextItemChild(5).setActive(!QuestManager.getTutorialMode());
        getTextItemChild(4).setActive(!QuestManager.getTutorialMode());
        getTextItemChild(6).setActive(!QuestManager.getTutorialMode());
        // Button 14 stays shown only if it was already visible, and never in tutorial mode.
        getTextItemChild(14).setActive(getTextItemChild(14).isVisible() && !QuestManager.getTutorialMode());
        if (QuestManager.getTutorialMode())
        {
            getTextItemChild(9).setActive(false);
            getTextItemChild(10).setActive(false);
            getTextItemChild(8).setActive(false);
            getTextItemChild(12).setActive(false);
            getTextChild(13).setActive(false);
            getTextItemChild(15).setActive(false);
            getTextItemChild(16).setActive(false);
            getSpriteChild(11).setActive(false);
            getSpriteChild(0).setActive(false);
            getTextItemChild(14).setActive(false);
            getTextItemChild(5).setActive(false);
            getTextItemChild(6).setActive(false);
            getTextItemChild(4).setActive(false);
            getSpriteChild(1).setActive(false);
        }
    }

    @Override
    public final boolean onTouchMove(float x, float y)
    {
        CityManager.getInstance();
        // Children receive moves only while camera dragging is on and no building is pending;
        // otherwise the move is reported as unhandled.
        return CameraController.isDragEnabled() && CityManager.getInstance().currentCity.pendingBuilding == null ? super.onTouchMove(x, y) : false;
    }

    @Override
    public final boolean onTouchUp(float x, float y)
    {
        // Always re-enables camera dragging. A tap goes to the children first; an unhandled tap in
        // the drop zone stashes the pending building. After a drag, a release in the drop zone
        // while the city shows a BuildScreen stashes it too. Both paths return true even with no
        // pending building, since stashCard ignores null.
        boolean handled = true;
        CityManager.getInstance();
        CameraController.setDragEnabled(true);
        GameWorld city = CityManager.getInstance().currentCity;
        Unit pending = city.pendingBuilding;
        if (InputManager.isTapped())
        {
            if (super.onTouchUp(x, y))
            {
                return handled;
            }
            if (pending != null && isPointInDropZone(InputManager.getPrevTapX(), InputManager.getPrevTapY()))
            {
                stashCard(pending);
                return handled;
            }
        }
        if (city.currentScreen instanceof BuildScreen && isPointInDropZone(InputManager.getPrevTapX(), InputManager.getPrevTapY()))
        {
            stashCard(pending);
        } else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onRemoved(Unit unit)
    {
        // A unit leaving the city may free cells, so the confirm rule is checked again, except
        // during the restore batch.
        if (!resetting)
        {
            updateConfirmButton();
        }
    }

    /**
     * Added units trigger no confirm check here.
     */
    @Override
    public final void onAdded(Unit unit)
    {
    }

    /**
     * Called by button 4; in placementMode 1, open marks are resolved first so that handleConfirm
     * sees the final board.
     */
    public final void applyChanges(GameWorld city)
    {
        if (city.placementMode == 1)
        {
            city.getTerrain().resolveMarked();
        }
        handleConfirm();
    }

    @Override
    public final void update(int dt, int x, int y)
    {
        // Keeps the scroll arrows in step with the scroll position while cards are stashed and the
        // tray is visible. At the start, button 15 is hidden and the offset is snapped to 0, and
        // 16 is hidden too when data[9] is not above data[7]. At the end, 16 is hidden and the
        // scroll is snapped to its end. The early returns skip the last line, which shows 16 in
        // every other case.
        super.update(dt, x, y);
        ScrollContainer scroll = getScrollChild(18);
        if (placedCards != null && placedCards.size() > 0 && tray != null && tray.isVisible())
        {
            if (scroll.isAtStart())
            {
                getTextItemChild(15).setActive(false);
                scroll.scrollToX(0);
                if (scroll.data[9] <= scroll.data[7])
                {
                    getTextItemChild(16).setActive(false);
                    return;
                }
            } else
            {
                getTextItemChild(15).setActive(true);
                if (scroll.isAtEnd())
                {
                    getTextItemChild(16).setActive(false);
                    scroll.scrollToEnd();
                    return;
                }
            }
            getTextItemChild(16).setActive(true);
        }
    }

    /**
     * Moves a unit off the map into the stash; a null unit is ignored. If the unit is the pending
     * building, its placement also ends: the city gets a VideoBubbleScreen and the button panel
     * and listener screens resume. Any other unit is detached from the city.
     */
    public final void stashCard(Unit unit)
    {
        boolean clearBadge = true;
        if (unit == null)
        {
            return;
        }
        initTray();
        GameWorld city = CityManager.getInstance().currentCity;
        if (unit != null)
        {
            city.removeEntity(unit);
            if (city.pendingBuilding == unit)
            {
                city.pendingBuilding = null;
                unit.changeState(new ActorScene(unit));
                ButtonPanelScreen.getButtonPanelScreen().resume();
                ListenerScreen.getInstance().resume();
                city.setScreen(new VideoBubbleScreen());
            } else
            {
                unit.detachFrom(city);
            }
        }
        unit.resetState();
        unit.setRotationZ(0.0F);
        unit.visible = true;
        unit.stashed = true;
        placedCards.add(unit);
        // With no held card, the unit gets a tray slot with its badge off. If a card is already
        // held, only that card's slot has its badge turned off, and this unit is added to
        // placedCards without getting a slot here.
        if (heldCard == null)
        {
            showCardInTray(unit, false);
            clearBadge = false;
        }
        if (clearBadge)
        {
            for (int i = 0; i < tray.items.size(); i++)
            {
                DraggableItemSlot slot = (DraggableItemSlot) tray.getChild(i);
                if (heldCard.entityId == slot.typeId && GLLib.decodeInt(heldCard.mode) == slot.variantId)
                {
                    slot.setBadgeVisible(false);
                    break;
                }
            }
        }
        // heldCard is cleared so that showCardInTray accepts the next unit, even if it is the same
        // one.
        heldCard = null;
        updateConfirmButton();
        unit.scene.notifyListenersDone(unit);
    }

    @Override
    public final void onSuspend()
    {
        // Resets the header: text 2 shows string 16455 only while city labels are visible, and the
        // three tabs are shown again. Any units left in the old placedCards list are no longer
        // tracked.
        getTextChild(3).setActive(false);
        getTextChild(2).setTextIndex(16455);
        boolean showHint = GameWorld.areLabelsVisible();
        getTextChild(2).setActive(showHint);
        getTextItemChild(4).setActive(true);
        getTextItemChild(6).setActive(true);
        getTextItemChild(5).setActive(true);
        placedCards = new ArrayList<>();
    }

    public void refreshTrayLayout()
    {
        // Sizes the drop-zone panel to the tray and centres confirm button 14 on it.
        TextItemSprite confirmBtn = getTextItemChild(14);
        AnimatedSprite panel = getSpriteChild(11);
        panel.setActive(true);
        if (tray != null && tray.items.size() > 0)
        {
            ScrollContainer scroll = getScrollChild(18);
            scroll.setActive(true);
            tray.setActive(true);
            scroll.setSpacing(tray.getWidth(), tray.getHeight());
            scroll.computeBounds();
            short minWidth = getElement(19).data[6];
            short maxWidth = getElement(20).data[6];
            // The panel grows by one slot width per slot, clamped to the widths stored in elements
            // 19 and 20. Example: with min 250, max 600, data[7] 400 and slot width 80, one slot
            // gives 280, three give 440, and six give 680, which clamps to 600.
            int width = maxWidth - scroll.data[7] + tray.items.size() * DraggableItemSlot.obtainInstance().getWidth();
            if (width <= minWidth)
            {
                panel.setAltWidth(minWidth);
            } else if (width >= maxWidth)
            {
                panel.setAltWidth(maxWidth);
            } else
            {
                panel.setAltWidth(width);
            }
        } else
        {
            panel.setAltWidth(getElement(19).data[6]);
            getTextItemChild(15).setActive(false);
            getTextItemChild(16).setActive(false);
            getScrollChild(18).setActive(false);
            if (tray != null)
            {
                tray.setActive(false);
            }
        }
        confirmBtn.computeBounds(GeomUtil.tmpInts);
        // The offset is half of the panel's getHeight() minus the button's bound width, for
        // example (440 - 120) / 2 = 160.
        confirmBtn.setOffsetX((panel.getHeight() - (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0])) / 2);
        // An empty stash shows the button as unavailable, with the same pair of settings
        // updateConfirmButton uses when hasValidPlacement is false.
        if (placedCards.size() == 0)
        {
            confirmBtn.setUseAltImage(false);
            confirmBtn.setSelected(true);
        }
    }

    void updateConfirmButton()
    {
        // Recomputes hasValidPlacement and styles confirm button 14 from it. Cells are checked
        // card by card, and the first failure stops the scan: a null cell, a cell already claimed
        // by an earlier card, a cell off the map, a missing tile, a tile whose owner is absent or
        // not busy, or a tile with a link.
        boolean enabled = true;
        TextItemSprite confirmBtn = getTextItemChild(14);
        int size = placedCards.size();
        hasValidPlacement = size > 0;
        if (hasValidPlacement)
        {
            TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
            ArrayList<Point2> usedCells = new ArrayList<>();
            // every card needs its own free, buildable cells inside the map
            outer:
            for (int i = 0; i < size; i++)
            {
                Point2[] cells = placedCards.get(i).getOccupiedCells();
                for (int c = 0; c < cells.length; c++)
                {
                    Point2 cell = cells[c];
                    if (cell == null)
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                    // usedCells collects the cells of all cards, so an overlap between two cards
                    // fails here; contains compares cells with Point2.equals.
                    if (usedCells.contains(cell))
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                    usedCells.add(cell);
                    // The cell is recorded before the bounds test; any failure ends the scan at
                    // once, so that extra entry is never read.
                    if (cell.x < 0 || cell.y < 0 || cell.x >= tileMap.width || cell.y >= tileMap.height)
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                    BoardTile tile = tileMap.getTile(cell.x, cell.y);
                    if (tile == null)
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                    if (tile.owner == null || !tile.owner.isBusy())
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                    if (tile.link != null)
                    {
                        hasValidPlacement = false;
                        break outer;
                    }
                }
                if (!hasValidPlacement)
                {
                    break;
                }
            }
        }
        // When valid, the button is not selected and shows its alternate image; otherwise it is
        // selected and shows its normal image, as in the empty case of refreshTrayLayout.
        confirmBtn.setSelected(hasValidPlacement ? false : enabled);
        confirmBtn.setUseAltImage(hasValidPlacement);
    }

    /**
     * Shows apply and undo buttons 7 and 8 again after markDirty has hidden them, except in
     * tutorial mode.
     */
    public final void updateActionButtons()
    {
        getTextItemChild(7).setActive(!QuestManager.getTutorialMode());
        getTextItemChild(8).setActive(!QuestManager.getTutorialMode());
    }

}
