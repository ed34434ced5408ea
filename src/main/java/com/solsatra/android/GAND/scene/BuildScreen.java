/*
 * Lets the player drag the current city's pending building while building, and passes it to the
 * board placement screen's tray. onEnter binds `paused` to CityManager's current city and locks
 * the camera, so it must run before either touch handler. On a move, the selection follows the
 * last input position unless the touched tile lies inside the pending building's own rectangle.
 * While the world is paused, the building is shown in the tray over the drop zone, and outside the
 * zone any held card is put back. On release the world is suspended, and a building released on
 * the drop zone is stashed.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.DraggableItemSlot;
import com.solsatra.android.GAND.screen.ScrollContainer;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class BuildScreen extends BaseScene {
    /**
     * Set only in onEnter and read by both touch handlers, so it is null until the scene has been
     * entered.
     */
    private GameWorld paused;

    @Override
    public final boolean onTouchMove(float appData, float screenX) {
        int x = InputManager.getLastX();
        int y = InputManager.getLastY();
        this.paused.updateCursorOffset();
        GameWorld w = this.paused;

        // If the last input position differs from cameraX/cameraY, the selection moves straight
        // there; only the equal case runs the tile test below.
        if (x != w.cameraX || y != w.cameraY) {
            this.paused.moveSelectedTo(x, y);
        } else {
            GameWorld.findEntityAtScreen();
            // findEntityAtScreen leaves its result in the static tileX and tileY. The touched tile
            // is copied out here because snapToTile overwrites those fields before the comparison.
            int tx = GameWorld.tileX;
            int ty = GameWorld.tileY;
            Unit pb = this.paused.pendingBuilding;

            if (pb != null) {
                GameWorld.snapToTile(pb.getX(), pb.getY());

                // The selection moves only when the touched tile falls outside the rectangle
                // anchored at the building's snapped tile, with computeMask(1) and computeMask(2)
                // as its other bounds. Touching inside it leaves the building where it is, and
                // with no pending building nothing moves.
                if (!GameWorld.isInsideRect(tx, ty, GameWorld.tileX, GameWorld.tileY,
                        pb.computeMask(1), pb.computeMask(2))) {
                    this.paused.moveSelectedTo(x, y);
                }
            }
        }

        if (this.paused.paused && BoardPlacementScreen.getInstance().running) {
            if (BoardPlacementScreen.getInstance().isPointInDropZone(
                    InputManager.getLastX(), InputManager.getLastY())) {
                // Over the drop zone the pending building is shown in the tray, with the flag
                // passed as true.
                BoardPlacementScreen.getInstance().showCardInTray(this.paused.pendingBuilding, true);
            } else {
                BoardPlacementScreen i = BoardPlacementScreen.getInstance();

                // Outside the drop zone a held card is returned. After the slot loop, the tray
                // layout and scroll child 18 are sized to the tray, and heldCard is cleared so the
                // return happens once per card.
                if (i.heldCard != null && i.tray != null) {
                    int pbId = i.heldCard.entityId;
                    int id = GLLib.decodeInt(i.heldCard.mode);

                    // Return the held card to the first matching tray slot
                    for (int sc = 0; sc < i.tray.items.size(); sc++) {
                        DraggableItemSlot iw = (DraggableItemSlot) i.tray.getChild(sc);
                        iw.setBadgeVisible(false);
                        // tryConsume gets the card's entityId and its decoded mode. The first slot
                        // that accepts ends the loop, and that slot is removed when its count
                        // reaches zero or below. Every slot checked up to that point has its badge
                        // hidden.
                        if (iw.tryConsume(pbId, id)) {
                            if (iw.count <= 0) {
                                i.tray.removeChild(iw);
                            }
                            break;
                        }
                    }

                    i.refreshTrayLayout();
                    ScrollContainer container = i.getScrollChild(18);
                    container.setSpacing(i.tray.getWidth(), i.tray.getHeight());
                    container.computeBounds();
                    i.heldCard = null;
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onTouchUp(float px, float py) {
        // suspend runs on every release, before the drop-zone check.
        this.paused.suspend();
        if (this.paused.paused && this.paused.pendingBuilding != null) {
            int x = InputManager.getLastX();
            int y = InputManager.getLastY();

            if (BoardPlacementScreen.getInstance().running
                && BoardPlacementScreen.getInstance().isPointInDropZone(x, y)) {
                BoardPlacementScreen.getInstance().stashCard(this.paused.pendingBuilding);
            }
        }

        // Always reports the release as handled, whether or not anything was stashed.
        return true;
    }

    @Override
    public final void onEnter() {
        // The city must be bound first, since both touch handlers dereference this field.
        this.paused = CityManager.getInstance().currentCity;
        GameWorld.getCamera();
        CameraController.setLocked(true);
        super.onEnter();
    }
}
