/*
 * Screen listing every tracked achievement as a scrolling column of rows. The constructor copies
 * the row template screen once per tracker slot into a linear layout, and onBack hands that layout
 * to scroll child 4 as its page content. The reordering methods remove and reinsert rows, then
 * call addWidth(20). Touches inside the anchor child's rectangle go to the upgrade menu instead of
 * the list. Switching the running state toggles the main menu and pauses or resumes the accident
 * manager.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.scene.DelayedStartState;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public final class AchievementsScreen extends TransitionScreen
{
  private SizedView anchor;
  /**
   * Set by onBack only when tutorialEnabled and rimLightEnabled are both true; nothing here clears
   * it.
   */
  public static boolean needsRefresh = false;
  
  public AchievementsScreen(int id, short[][] comps)
  {
    super(id, comps);
    dataHandle = new LinearLayout(0);
    AchievementTracker tracker = AchievementTracker.getInstance();
    for (int i = 0, n = tracker.slots.size(); i < n; i++)
    {
      // Each row is a fresh copy of template screen 2, bound to the tracker slot at the same
      // index, so rows start out in slot order.
      AchievementItem item = ((AchievementItem)ScreenManager.getScreen(2)).duplicate(true);
      item.achievement = tracker.getSlot(i);
      dataHandle.addChild(item);
    }
    dataHandle.addWidth(20);
    
    infoPanel = getScrollChild(4);
    infoPanel.frozen = false;
    
    setEffects(93, -1);
    anchor = getSizedView(6);
  }

  public static AchievementsScreen getInstance()
  {
    return (AchievementsScreen)ScreenManager.getScreen(3);
  }

  private void refreshVisibility()
  {
    getChildAsButton(5).setActive(OnlineManager.isGoogleConnected());
  }
  
  // Whether the pointer lies within the anchor child's bounds
  private boolean isPointerOverMenu()
  {
    // The rectangle spans from the anchor's position to that position plus data[6] and data[7],
    // which serve as width and height.
    return GeomUtil.isInRect(PointerInput.getPointerX(PointerInput.activePointer),
        PointerInput.getPointerY(PointerInput.activePointer),
        anchor.getX(), anchor.getY(),
        anchor.getX() + anchor.data[6], anchor.getY() + anchor.data[7]);
  }

  @Override
  public void play(boolean toggle)
  {
    // Play requests are ignored while state is 2, 3 or 4, so the sound and the transition do not
    // restart.
    if (state == 3 || state == 4 || state == 2)
      return;
    SoundManager.playSound(92, GLLib.getScreenWidth() >> 1);
    super.play(toggle);
  }

  @Override
  public void resume()
  {
    if (running)
      super.resume();
  }

  @Override
  public void onHit(int button)
  {
    // Hits are ignored until the screen is opened; -1 means no button was hit.
    if (!isOpened() || button == -1)
      return;
    
    // Button 3 unlocks the upgrade menu before playing; button 5 opens the platform's achievements
    // view.
    if (button == 3)
    {
      UpgradeMenu2.getInstance().setLocked(false);
      play(true);
    }
    if (button == 5)
    {
      com.solsatra.friends.SocialBridge.setType(6);
      com.solsatra.friends.SocialBridge.showAchievements();
    }
    
  }

  /**
   * Removes the row with this id from the first 33 children. It then reinserts the row before the
   * first row that cannot advance and has a larger id, or at the end if there is none, so ready
   * rows stay ahead. Example: for rows 4 (ready), 2, 7, id 5 skips 4 and 2 and goes before 7.
   */
  public void insertSorted(int achievementId)
  {
    AchievementItem item = null;
    for (int i = 0; i < 33; i++)
    {
      item = (AchievementItem)dataHandle.getChild(i);
      if (item.achievement.getId() == achievementId)
      {
        dataHandle.removeChild(item);
        break;
      }
    }
    // Counted after the removal, so it is the index just past the last remaining row.
    int pos = dataHandle.items.size();
    for (int i = 0; i < pos; i++)
    {
      AchievementItem current = (AchievementItem)dataHandle.getChild(i);
      if (current.achievement.canAdvanceStage() || achievementId >= current.achievement.getId())
        continue;
      dataHandle.insertChild(i, item);
      dataHandle.addWidth(20);
      return;
    }
    dataHandle.insertChild(pos, item);
    dataHandle.addWidth(20);
  }

  /**
   * Moves the first row among the first 33 whose id matches to index 0. If nothing matches, the
   * order is unchanged, but addWidth still runs.
   */
  public void moveToFront(int achievementId)
  {
    for (int i = 0; i < 33; i++)
    {
      AchievementItem current = (AchievementItem)dataHandle.getChild(i);
      if (current.achievement.getId() != achievementId)
        continue;
      dataHandle.removeChild(current);
      dataHandle.insertChild(0, current);
      break;
    }
    dataHandle.addWidth(20);
  }

  @Override
  public boolean onTouchDown(float px, float py)
  {
    // Touches over the anchor area go only to the upgrade menu and count as handled.
    if (isPointerOverMenu())
    {
      UpgradeMenu2.getInstance().onTouchDown(px, py);
      return true;
    }
    else
      return super.onTouchDown(px, py);
  }

  @Override
  public void onBack()
  {
    if (GameConfig.tutorialEnabled && DeviceProfile.rimLightEnabled)
      AchievementsScreen.needsRefresh = true;

    UpgradeMenu2.getInstance().setLocked(true);

    // Drop queued events of type 4, keeping the first entry
    ScreenManager screenMgr = ScreenManager.getInstance();
    // The loop walks downward so that each removal leaves the indices still to be visited
    // unchanged.
    for (int i = screenMgr.eventQueue.size() - 1; i > 0; i--)
    {
      if (screenMgr.eventQueue.get(i).key == 4)
        screenMgr.eventQueue.remove(i);
    }

    super.onBack();

    ScreenManager.replaceScene(UpgradeMenu2.getInstance(), this);

    if (((RewardScene)ScreenManager.getScreen(1)).running)
      ((RewardScene)ScreenManager.getScreen(1)).resume();
    
    refreshVisibility();

    // The panel width is the screen width, and the spacing uses the layout's size after the rows
    // were added, so it reflects the current row count.
    infoPanel.setItemWidth(GLLib.getScreenWidth());
    infoPanel.setOffsetX(-1);
    infoPanel.setSpacing(dataHandle.getWidth(), dataHandle.getHeight());
    infoPanel.setPageContent(1, dataHandle);
  }
  
  @Override
  public boolean onTouchMove(float px, float py)
  {
    if (isPointerOverMenu())
    {
      UpgradeMenu2.getInstance().onTouchMove(px, py);
      return true;
    }
    else
      return super.onTouchMove(px, py);
  }
  
  @Override
  public boolean onTouchUp(float px, float py)
  {
    if (isPointerOverMenu())
    {
      UpgradeMenu2.getInstance().onTouchUp(px, py);
      return true;
    }
    else
      return super.onTouchUp(px, py);
  }
  
  @Override
  public void update(int updateId, int px, int py)
  {
    super.update(updateId, px, py);
    // Refreshed every update, so button 5 follows the connection state while the screen is open.
    refreshVisibility();
  }
  
  @Override
  public void setRunningState(boolean toggle)
  {
    // Starting resumes the main menu; stopping first records whether the tracker has pending items
    // for the delayed start, then calls the main menu's onBack.
    if (toggle)
    {
      MainMenu.getInstance().resume();

      // Pause accident manager
      AccidentManager accident = AccidentManager.getInstance();
      accident.setActive(false);
      accident.pauseBy(0);
    }
    else
    {
      DelayedStartState.setPendingStart(AchievementTracker.getInstance().hasPending());
      MainMenu.getInstance().onBack();

      // Resume accident manager
      AccidentManager accident = AccidentManager.getInstance();
      accident.setActive(true);
      accident.resumeBy(0);
    }
    super.setRunningState(toggle);
  }

  @Override
  protected String getHelpText()
  {
    return "achievements";
  }

  /**
   * Each ready row is moved to index 0 as it is found. Remove-then-insert-at-0 keeps the next
   * index pointing at the next unvisited row, so ready rows end on top in reverse order: ready
   * rows at 1 and 3 finish as the row from 3, then the row from 1.
   */
  public void moveReadyToFront()
  {
    // Move items that can advance a stage to the top
    for (int i = 0, c = dataHandle.items.size(); i < c; i++)
    {
      AchievementItem it = (AchievementItem)dataHandle.getChild(i);
      if (it.achievement.canAdvanceStage())
      {
        dataHandle.removeChild(it);
        dataHandle.insertChild(0, it);
      }
    }
    dataHandle.addWidth(20);
  }

  @Override
  public boolean isPointerOutside()
  {
    // Never reports the pointer as outside.
    return false;
  }

  @Override
  public boolean draw(float px, float py)
  {
    // The camera is set up before the inherited drawing.
    setupCamera();
    return super.draw(px, py);
  }
}
