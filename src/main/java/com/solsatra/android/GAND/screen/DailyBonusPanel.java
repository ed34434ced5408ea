/*
 * Shows the daily bonus. onSuspend fills a list with one cloned BonusDayPanel row per upcoming
 * day, starting at the current claim count, and sets a separate preview of a later reward. resume
 * grants today's reward at the pointer, advances the claim counter, reports it and re-enables
 * quests. Every reward comes from BonusDayPanel.loadDayReward, whose shared table is read straight
 * after each call; onBack locks the camera and resume unlocks it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.PointerInput;

public final class DailyBonusPanel extends GroupNode
{
	/**
	 * Holds the day rows built in onSuspend; it becomes page 1 of scroll child 4.
	 */
	private LinearLayout bonusList;

	public DailyBonusPanel(int id, short[][] data)
	{
		super(id, data);
		bonusList = new LinearLayout(0, 1);
		bonusList.spacing = GameConfig.notificationDuration;
		lockInput();
	}

	public static DailyBonusPanel obtain()
	{
		return (DailyBonusPanel) ScreenManager.getScreen(20);
	}

	@Override
	public final void resume()
	{
		GameWorld.getCamera();
		CameraController.setLocked(false);
		super.resume();
		// Today's reward is computed from the claim count before claimReward advances it, so it
		// matches the first row shown in onSuspend.
		DropTable reward = BonusDayPanel.loadDayReward(DailyReward.getClaimCount());
		Collectable.spawnAtSpot(reward.kind.getValue(), reward.count.getValue(), PointerInput.getPointerX(PointerInput.activePointer),
				PointerInput.getPointerY(PointerInput.activePointer));
		DailyReward.claimReward();
		// This call reads the claim count after claimReward, so the reported value is the
		// post-claim count.
		StatsReporter.trackItemEvent(0, 205675, DailyReward.getClaimCount(), reward);
		switch (reward.kind.getValue())
		{
			case 3:
				reward.count.getValue();
				break;
			case 4:
				reward.count.getValue();
				break;
		}
		AnalyticsTracker.onSessionStart();
		QuestManager.getInstance().enabled = true;
	}

	@Override
	public final void onHit(int buttonIndex)
	{
		// Only button 6 reacts; it runs resume, which grants the reward.
		if (buttonIndex == 6)
		{
			resume();
		}
	}

	@Override
	public final boolean onTouchDown(float x, float y)
	{
		super.onTouchDown(x, y);
		return true;
	}

	@Override
	public final void onBack()
	{
		GameWorld.getCamera();
		CameraController.setLocked(true);
		super.onBack();
	}

	@Override
	public final boolean onTouchMove(float x, float y)
	{
		super.onTouchMove(x, y);
		return true;
	}

	@Override
	public final boolean onTouchUp(float x, float y)
	{
		super.onTouchUp(x, y);
		return true;
	}

	@Override
	public final void onSuspend()
	{
		// l is the first day index shown; m, table value 10, is how many day rows follow it.
		int l = DailyReward.getClaimCount();

		bonusList.onFocusLost();
		int m = OdsTables.getTableInt(10);
		for (int n = l; n < l + m; ++n)
		{
			// Each row is a new clone of the template screen 21, so rows do not share widget
			// state.
			BonusDayPanel bonusDayPanel = (BonusDayPanel) BonusDayPanel.obtain().setHighlighted(true);
			// The return value is ignored because the row reads BonusDayPanel.sharedTile, which
			// this call has just refilled; no other loadDayReward call may run before the labels
			// below are built.
			BonusDayPanel.loadDayReward(n);
			AnimatedSprite iconSprite = bonusDayPanel.getChildAsSprite(6);
			iconSprite.setImageId(DropTable.getSlotCount(BonusDayPanel.sharedTile.kind.getValue()));
			iconSprite.setAnimId(DropTable.getBaseAmount(BonusDayPanel.sharedTile.kind.getValue()));
			MessageBuilder sbBuilder = TextManager.getTextHolder(16803).appendNumber(BonusDayPanel.sharedTile.count.getValue(), 1);
			bonusDayPanel.getChildAsLabel(7).setItemsAndText(16803, sbBuilder.parts, sbBuilder.build());
			// Day labels are 1-based, so day index n shows as n + 1.
			MessageBuilder sbBuilder2 = TextManager.getTextHolder(16541).appendNumber((n + 1), 1);
			bonusDayPanel.getChildAsLabel(5).setItemsAndText(16541, sbBuilder2.parts, sbBuilder2.build());
			// Only the row for today gets the alternate animations and has sprites 2 and 4 hidden.
			if (n == l)
			{
				bonusDayPanel.getChildAsSprite(0).setActive(true);
				bonusDayPanel.getChildAsSprite(0).setAnimId(406);
				bonusDayPanel.getChildAsSprite(2).setActive(false);
				bonusDayPanel.getChildAsSprite(1).setActive(true);
				bonusDayPanel.getChildAsSprite(1).setAnimId(407);
				bonusDayPanel.getChildAsSprite(4).setActive(false);
				bonusDayPanel.getChildAsSprite(3).setAnimId(525);
			}
			bonusList.addChild(bonusDayPanel);
		}
		// The header also shows today as l + 1.
		MessageBuilder sbBuilder3 = TextManager.getTextHolder(16645).appendNumber((l + 1), 1);
		getChildAsLabel(3).setItemsAndText(16645, sbBuilder3.parts, sbBuilder3.build());
		// Skip forward to the first day after the shown range whose reward is not of kind 3
		int n = l + m;
		DropTable dayReward;
		// For example, if day l + m has kind 3 and day l + m + 1 does not, the preview shows day l
		// + m + 1, labelled l + m + 2.
		for (dayReward = BonusDayPanel.loadDayReward(n); dayReward.kind.getValue() == 3; dayReward = BonusDayPanel
				.loadDayReward(n))
		{
			++n;
		}
		AnimatedSprite spBonus = getChildAsSprite(10);
		spBonus.setImageId(DropTable.getSlotCount(dayReward.kind.getValue()));
		spBonus.setAnimId(DropTable.getBaseAmount(dayReward.kind.getValue()));
		MessageBuilder sbBuilder4 = TextManager.getTextHolder(16803).appendNumber(dayReward.count.getValue(), 1);
		getChildAsLabel(12).setItemsAndText(16803, sbBuilder4.parts, sbBuilder4.build());
		MessageBuilder sbBuilder5 = TextManager.getTextHolder(16541).appendNumber((n + 1), 1);
		getChildAsLabel(11).setItemsAndText(16541, sbBuilder5.parts, sbBuilder5.build());
		ScrollContainer bonusScroll = this.getScrollChild(4);
		// The scroll extent is sized to the finished list before the list is set as its page
		// content.
		bonusScroll.setSpacing(bonusList.getWidth(), bonusList.getHeight());
		bonusScroll.setPageContent(1, bonusList);
	}

	@Override
	protected final String getHelpText()
	{
		return "daily_bonus";
	}
}
