/*
 * Renders one achievement row in the achievements list and handles its claim button. Rows are
 * copies of a template made through duplicate, and the owning screen assigns the achievement field
 * afterwards. Each update first passes this row's position down to its children. Only while the
 * achievement reports itself dirty does it then rewrite the icon, labels, bar and button
 * visibility, and it clears the flag at the end of that pass. A finished achievement hides its
 * progress and claim controls; otherwise canAdvanceStage decides whether the claim controls or the
 * progress bar and counter are shown.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.Milestone;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import java.util.ArrayList;

final public class AchievementItem extends GroupNode
{
  /**
   * Assigned by the owning screen after copying; update skips the refresh while this is null, and
   * onHit requires it to be set.
   */
  Milestone achievement;
  
	public AchievementItem(int dataId, short[][] components)
	{
		super(dataId, components);		
	}

	private AchievementItem(AchievementItem other, boolean highlighted)
	{
		super(other, highlighted);
	}
	
	/**
	 * Returns a new copy carrying the flag instead of changing this row.
	 */
	@Override
	public Widget setHighlighted(boolean toggle)
	{
		return duplicate(toggle);
	}
	
	public AchievementItem duplicate(boolean clone)
	{
		return new AchievementItem(this, clone);
	}

	@Override
	public void onHit(int button)
	{
	  // Button 6 claims, passing label 10's position with this row's X added; once the achievement
	  // can no longer advance, the screen reinserts the row by id order.
	  if (button == 6)
	  {
	    achievement.claim(getX() + getChildAsLabel(10).getX(), getChildAsLabel(10).getY());
	    if (!achievement.canAdvanceStage())
	      AchievementsScreen.getInstance().insertSorted(achievement.getId());
	  }
	}

	@Override
	public void update(int timeMs, int offsetX, int offsetY)
	{
		// Children receive this row's position added to the incoming offset.
		super.update(timeMs, getX() + offsetX, getY() + offsetY);
		if (achievement != null && achievement.isDirty())
		{
		  // Icon animations start at 210 and go up by display stage, so stage 2 selects 212.
		  getSprite(3).setAnimId(210 + achievement.getDisplayStage());
      getChildAsLabel(4).setIndexText(achievement.getRewardId());
      getChildAsLabel(5).setIndexText(achievement.getStageLabel());
      if (achievement.isFinished())
      {
        getChildAsBar(8).setActive(false);
        getChildAsLabel(9).setActive(false);
        getChildAsButton(6).setActive(false);
        getChildAsLabel(10).setActive(false);
        
        TextLabel claimed = getChildAsLabel(7);
        claimed.setValue(9, 1);
        claimed.setIndexText(18434);
        
        achievement.clearDirty(false);
      }
      else
      {
        // The reward text is built in two steps: the reward number goes into template 16515, and
        // that string is appended to template 16797. Label 10 then gets the second builder's parts
        // together with its built text.
        String rewardStr = TextManager.getTextHolder(16515).appendNumber(achievement.getCurrentReward(), 1).build();
        MessageBuilder rewardMsg = TextManager.getTextHolder(16797).appendNumber(18432, 0).appendString(rewardStr);
        ArrayList<TextArg> args = rewardMsg.parts;
        String finalText = rewardMsg.build();
        
        getChildAsLabel(10).setItemsAndText(16797, args, finalText);
        getChildAsLabel(7).setIndexText(18433);
        getChildAsBar(8).setFillRatio(achievement.getProgressRatio());
        TextManager.formatAndSend(achievement.getProgress(), achievement.getTargetCount(), getChildAsLabel(9));
        
        // A ready achievement shows claim label 7 and button 6 and hides bar 8 and counter 9;
        // otherwise it shows the bar and counter and hides the claim controls.
        boolean ready = achievement.canAdvanceStage();
        getChildAsLabel(7).setActive(ready);
        getChildAsButton(6).setActive(ready);
        getChildAsBar(8).setActive(!ready);
        getChildAsLabel(9).setActive(!ready);
        
        achievement.clearDirty(false);
      }
		}
	}
	
}
