/*
 * A board actor whose action state follows its mode: when the decoded mode is positive it leaves
 * the queue and uses BoardFillState, otherwise PassiveActionState, and the chosen state is both
 * set and enqueued. attachTo links the tile back to this actor and blocks or captures it depending
 * on isRepeatable; attach also registers the tile.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.BoardFillState;
import com.solsatra.android.GAND.scene.PassiveActionState;
import com.solsatra.gllib.GLLib;

public final class SpecialFollower extends BoardActor {

  @Override
  public final void attach(GameWorld parent, final float x, final float y, final float z) {
    super.attach(parent, x, y, z);
    this.registerTile();
  }
  
  @Override
  public final void setLevel(int amount) {
    super.setLevel(amount);
    // A level change can change the mode, so the state is rebuilt afterwards.
    this.initComponents();
  }
  
  @Override
  public final void initComponents() {
    // Calls super.setLevel rather than this.setLevel, because the override would call
    // initComponents again and recurse.
    if (computeMask(17) == 1) {
        super.setLevel(1);
    }
    BaseActionState state;
    if (GLLib.decodeInt(this.mode) > 0) {
        this.removeFromQueue();
        state = new BoardFillState(this);
    }
    else {
        state = new PassiveActionState(this);
    }
    this.changeState(state);
    this.enqueueState(state);
    
  }
  
  @Override
  public final int getSaveType() {
    // Save type 4 identifies this actor kind in saved data.
    return 4;
  }

  @Override
  protected final int getSpriteId() {
    // A tile that is not open shows icon 533.
    return this.tile.isBusy() ? super.getSpriteId() : 533;
  }
  
  @Override
  public final void attachTo(final BoardTile tile) {
      tile.link = this;
      if (this.isRepeatable()) {
          tile.setBlocked();
      }
      else {
          tile.setCaptured();
      }
  }
}
