/*
 * Shop and options panel with two mutually exclusive tab buttons, buttons that open external
 * pages, and a numeric entry field. Tab buttons 7 and 8 keep tabA and tabB exclusive and mirror
 * them in the button selection. Buttons 10, 11 and 12 check the network, pass age and gender when
 * an age is known, then open a page. Button 2 opens text input while DownloadService is not
 * running, and while it runs update parses the entry into score and button 2's label. onBack
 * resets tabs, score and entry and picks the purchase label from the shop configuration.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.sdk.download.DownloadService;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;

public final class ShopMenuScreen extends GroupNode
{
  /**
   * After any tab hit at most one of these is true; onBack sets both to false.
   */
  private boolean tabA = false, tabB = false;
	/**
	 * Last parsed entry: -1 when the text is not a valid int, 0 after onBack.
	 */
	private int score = 0;
	
	public ShopMenuScreen(int dataId, short[][] components)
	{
		super(dataId, components);
	}

	public static ShopMenuScreen getInstance()
	{
		return (ShopMenuScreen)ScreenManager.getScreen(102);
	}

	private void updateTabs()
	{
		getChildAsButton(7).setSelected(tabA);
		getChildAsButton(8).setSelected(tabB);
	}
	
	@Override
	public void resume()
	{
		super.resume();
		// Closing sends quest event 105 and unlocks the camera.
		QuestManager.getInstance().dispatchEvent(105, 0, 0, 0, 0);
		CityManager.getInstance();
		CameraController.setLocked(false);
	}

	@Override
	public void onHit(int button)
	{
		if (button == -1)
			return;
		// Language id 20 is passed on as 4 when the page addresses are built.
		int lang = TextManager.getCurrentLang();
		if (lang == 20)
		  lang = 4;

		switch (button)
		{
		case 7:
			// A hit on the tab that is already selected is ignored, so no sound plays and nothing
			// is redrawn.
			if (!tabA)
			{
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
				tabA = true;
				tabB = false;
				updateTabs();
			}
			return;
		case 8:
			if (!tabB)
			{
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
				tabB = true;
				tabA = false;
				updateTabs();
			}
			return;
		case 11:
		{
		  SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
		  // When offline, item dialog 16739 is shown and the method returns before any page opens.
		  if (!GeomUtil.isNetworkConnected())
		  {
		    ItemDialog.withItemId(16739).onBack();
		    return;
		  }
      // Set age and gender attributes
      int age = OnlineManager.getAge();
      // With no known age (0 or less), no age or gender is passed on.
      if (age > 0)
      {
        AppContext.setUserAge(age + "");
        AppContext.setGender(OnlineManager.isMale() ? "male" : "female");
      }
      
      GLLib.openUrl(AppContext.buildRankingUrl(GLLib.getLanguageCode(lang)));
      return;
		}
		
		case 12:
		{
		  SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
		  if (!GeomUtil.isNetworkConnected())
		  {
		    ItemDialog.withItemId(16739).onBack();
		    return;
		  }
		  int age = OnlineManager.getAge();
		  if (age > 0)
		  {
		    AppContext.setUserAge(age + "");
		    AppContext.setGender(OnlineManager.isMale() ? "male" : "female");
		  }
		  GLLib.openUrl(AppContext.buildGiftUrl(GLLib.getLanguageCode(lang)));
		  return;
		}
		case 10:
		{
		  SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
		  if (!GeomUtil.isNetworkConnected())
		  {
		    ItemDialog.withItemId(16739).onBack();
		    return;
		  }
		  // Set age and gender attributes
		  int age = OnlineManager.getAge();
		  if (age > 0)
		  {
		    AppContext.setUserAge(age + "");
		    AppContext.setGender(OnlineManager.isMale() ? "male" : "female");
		  }
		  GLLib.openUrl(AppContext.buildShopUrl(GLLib.getLanguageCode(lang)));
		  return;
		}
		case 13:
		{
		  SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
		  // Button 13 clears disclaimerShown, saves it, then closes the panel.
		  GameScreen.disclaimerShown = false;
		  GameScreen.saveDisclaimerStatus();
		  resume();
		  return;
		}
		case 2:
		{
			// The input is prefilled only with scores 1 to 99: 42 gives "42", while 0 or 100 gives
			// empty text.
			if (!DownloadService.isRunning())
			{
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
				boolean numeric = score < 100 && score > 0;
				InputManager.setPendingText(numeric ? String.valueOf(score) : "");
				GLLib.openTextInput(0, 2);
			}
			return;
		}
		}
	}

	@Override
	public boolean onTouchDown(float tx, float ty)
	{
		super.onTouchDown(tx, ty);
		return true;
	}
	
	@Override
	public void onBack()
	{
		super.onBack();
		ScreenManager screenMgr = ScreenManager.getInstance();
		screenMgr.updateFlagged();
		OptionsScreen2 opts = OptionsScreen2.getInstance();
		if (opts.running)
			opts.resume();
		
		lockInput();
		
		TextLabel purchase = getChildAsLabel(9);
		// The platform shop check wins first with text 16635's sibling 16634; otherwise
		// "GAME-SHOP" equal to "shop" selects 16635, and in any other case the label is hidden.
		boolean isGooglePlayDetected = GLLib.getConfigString("GAME-SHOP").equals("shop");
		if (GeomUtil.isGooglePlayShop())
		  purchase.setIndexText(16634);
		else if (isGooglePlayDetected)
		  purchase.setIndexText(16635);
		else
		  purchase.setActive(false);
		
		tabA = false;
		tabB = false;
		score = 0;
		// Any running download is cancelled and button 2's label goes back to "-".
		DownloadService.cancelDownload();
		getChildAsButton(2).setText("-");
		tabB = false;
		tabA = false;
		updateTabs();
	}
	
	@Override
	public boolean onTouchMove(float tx, float ty)
	{
		super.onTouchMove(tx, ty);
		return true;
	}
	
	@Override
	public boolean onTouchUp(float tx, float ty)
	{
		super.onTouchUp(tx, ty);
		return true;
	}

	@Override
	public void update(int updateId, int pivotX, int pivotY)
	{
    super.update(updateId, pivotX, pivotY);
    if (DownloadService.isRunning())
    {
      String downloadStatus = GLLib.getTextInput();
      String displayText = "-";
      // Text is parsed only if isNumeric accepts it. Values Integer.valueOf rejects, such as ones
      // beyond int range, give score -1 and leave the label at "-".
      if (GeomUtil.isNumeric(downloadStatus))
      {
        try
        {
          score = Integer.valueOf(downloadStatus);
          displayText = String.valueOf(score);
        }
        catch (NumberFormatException numErr)
        {
          score = -1;
        }
      }
      else
        score = -1;
      getChildAsButton(2).setText(displayText);
    }
	}

	@Override
	public void onLanguageChanged()
	{
		TextLabel purchaseLeft = getChildAsLabel(4);
		TextLabel purchaseRight = getChildAsLabel(3);

		// Both labels use label 4's gap. Example: box x 100 and width 200 give 200, label 4 at x
		// 150 gives gap 50, and a label of height 20 gets offset 200 + 50 - 20 = 230.
		int panelRightEdge = getStaticBox(0).getX() + getStaticBox(0).data[6] / 2;
		int gapWidth = panelRightEdge - purchaseLeft.getX();
		purchaseLeft.setOffsetX(panelRightEdge + gapWidth - purchaseLeft.getHeight());
		purchaseRight.setOffsetX(panelRightEdge + gapWidth - purchaseRight.getHeight());
	}
}
