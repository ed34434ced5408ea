/*
 * Holds a marker sprite in the owner's overlay while a start is pending, and clears it otherwise.
 * Two static flags carry the request and are shared by every instance. onEnter sets them from
 * whether the achievement tracker has pending entries. The next update acts on them and resets the
 * flag it used, then ticks the owner's style every frame. Releasing re-enables the scene, and
 * holding outside tutorial mode while not paused calls back on the achievements screen.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.AchievementsScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.gllib.math.Vector3;

public final class DelayedStartState
  extends BaseActionState
{
  /**
   * Static, so a request made by one instance is seen by any other and waits until the next update
   * consumes it.
   */
  private static boolean pendingStart;
  private static boolean pendingPause;
  
  public DelayedStartState() {}
  
  public DelayedStartState(BattleScene unit)
  {
    super(unit);
  }
  
  /**
   * Right after this call the two flags are opposite. True asks update to add the sprite, and
   * false asks it to empty the overlay, which is why onExit passes false.
   */
  public static void setPendingStart(boolean value)
  {
    pendingStart = value;
    pendingPause = !value;
  }
  
  @Override
  public final void onUpdate() {}
  
  @Override
  public final void update(int dt)
  {
    if (pendingStart)
    {
      // Add the marker sprite at the bone offset once, if none is shown yet
      if (owner.overlayStyle.items.size() == 0)
      {
        Vector3 pos = owner.mainLayer.node.getBoneOffset(owner.getRenderMode());
        Sprite wander = new Sprite(7, 411);
        wander.translate((int)pos.values[0], (int)pos.values[1], (int)pos.values[2]);
        owner.overlayStyle.addItem(wander, false, false);
      }
      // Reset even when the overlay already had items, so the request is used once and then
      // dropped.
      pendingStart = false;
    }
    if (pendingPause)
    {
      owner.overlayStyle.clear();
      pendingPause = false;
    }
    owner.tickStyle(dt);
  }
  
  @Override
  public final void onMessage(GroupNode msg) {}
  
  @Override
  public final void draw()
  {
    owner.applyRenderState();
    owner.overlayStyle.renderItems();
  }
  
  @Override
  public final boolean isPressed()
  {
    return false;
  }
  
  @Override
  public final boolean isReleased()
  {
    ((BattleScene)owner).setEnabled(true);
    return false;
  }
  
  @Override
  public final boolean isHeld()
  {
    if ((!QuestManager.getTutorialMode()) && 
      (!owner.isPaused())) {
      AchievementsScreen.getInstance().onBack();
    }
    return false;
  }
  
  @Override
  public final void onEnter()
  {
    setPendingStart(AchievementTracker.getInstance().hasPending());
  }
  
  @Override
  public final void onExit()
  {
    setPendingStart(false);
  }
}
