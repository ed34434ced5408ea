/*
 * Dialog anchored to a point in the city view. Button 2 refreshes the assigned Refreshable, and
 * button 5 closes the dialog. A touch that no child handles closes the dialog when it lands
 * outside, but only in the game screen, outside tutorial mode, and while quest 11 is not
 * completed. onFrame places the dialog at the screen projection of a world point.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.listener.Refreshable;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;

final public class DialogScreen extends GroupNode
{
	public Refreshable dialog;

	public DialogScreen(int dataId, short[][] components)
	{
		super(dataId, components);
		setEffects(76, 75);
		markLocked();
	}

	public static DialogScreen getInstance()
	{
		return (DialogScreen)ScreenManager.getScreen(5);
	}

	@Override
	public void onHit(int button)
	{
		if (button == -1)
		  return;
		switch (button)
		{
		case 2:
			// Outside tutorial mode, button 2 does nothing while the gift dialog is running.
			if (!QuestManager.getTutorialMode() && HermesGiftDialog.getInstance().running)
			  break;
			if (dialog != null)
			  dialog.refresh();
			break;
		case 5:
			resume();
			break;
		}
	}

	@Override
	public boolean onTouchDown(float tx, float ty)
	{
		if (!super.onTouchDown(tx, ty))
		{
			if (isPointerOutside())
			{
				StateManager stateMgr = StateManager.getInstance();
				if (
						stateMgr.currentState instanceof GameScreen
						&& !QuestManager.getInstance().getQuestById(11).completed 
						&& !QuestManager.getTutorialMode()
						)
					resume();
			}
		}
		else
			return true;
		// Unhandled touches return false even when the dialog has just closed.
		return false;
	}

	@Override
	public boolean onTouchUp(float tx, float ty)
	{
		if (!super.onTouchUp(tx, ty))
		{
			if (isPointerOutside())
			{
				StateManager stateMgr = StateManager.getInstance();
				if (
						stateMgr.currentState instanceof GameScreen
						&& !QuestManager.getInstance().getQuestById(11).completed 
						&& !QuestManager.getTutorialMode()
						)
					resume();
			}
		}
		else
			return true;
		return false;
	}

  @Override
  public void onFrame(float cx, float cy, float cz)
  {
    CityManager cityMgr = CityManager.getInstance();
    // The z value is halved before projection, and y is shifted up by half the gap between screen
    // and design height; a screen height of 800 against a design height of 720 shifts it by 40.
    float[] projected = cityMgr.cityView.projectPoint(cx, cy, cz / 2.0F);
    setX(projected[0]);
    setY(projected[1] - (GLLib.getScreenHeight() - GameConfig.designHeight >> 1));
  }
}
