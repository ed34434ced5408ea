/*
 * Shows details from CloudSaveManager's session data and closes the gift session on exit. onBack
 * starts music, pauses accidents with source 9, caches the duration and expiry time and fills the
 * labels; releaseFrames rebuilds the two time labels from those cached fields. resume stops music,
 * resumes accidents and passes the exiting flag to closeGiftSession. Button 11 closes with exiting
 * true, button 10 with false, and onLanguageChanged re-centres the label pairs.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.sns.GiftManager;
import com.solsatra.android.GAND.sns.SessionState;
import com.solsatra.gllib.GLLib;

import java.util.GregorianCalendar;

public final class TimedRewardPanel extends GroupNode
{
	/**
	 * Cached from cloudData.timestampMs in onBack, so releaseFrames can redraw the duration
	 * without reading cloud data again.
	 */
	private long remainingTime;
	private boolean exiting;
	/**
	 * Cached expiry time in milliseconds, used in the same way for the date and time label.
	 */
	private long timestamp;

	public TimedRewardPanel(int id, short[][] data)
	{
		super(id, data);
		this.exiting = false;
		lockInput();
		setFrozen();
	}

	public static TimedRewardPanel obtain()
	{
		return (TimedRewardPanel) ScreenManager.getScreen(123);
	}

	@Override
	public final void resume()
	{
		stopMusic();
		AccidentManager.getInstance().resumeBy(9);
		super.resume();
		// The flag is passed for both arguments and then cleared, so a later resume not started by
		// button 11 closes with false.
		GiftManager.getInstance().closeGiftSession(exiting, exiting);
		exiting = false;
	}

	@Override
	public final void onHit(int buttonIndex)
	{
		switch (buttonIndex)
		{
			case 11:
				exiting = true;
				resume();
				return;
			case 10:
				exiting = false;
				resume();
				return;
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
		super.onBack();
		CloudSaveManager cloudInstance;
		SessionState cloudData;
		TextLabel label;
		MessageBuilder stateBuilder;
		MessageBuilder rewardBuilder;
		MessageBuilder qualityBuilder;
		startMusic();
		lockInput();
		AccidentManager.getInstance().pauseBy(9);
		cloudInstance = CloudSaveManager.getInstance();
		cloudData = cloudInstance.cloudData;
		label = getChildAsLabel(7);
		remainingTime = cloudData.timestampMs;
		label.setText(TextManager.formatDuration(remainingTime));
		// Labels 3, 4 and 5 all use text 16681, each with a different font character in front of a
		// value: state as a string, then status and retry count as numbers.
		getChildAsLabel(3).setItemsAndText(
				16681,
				(stateBuilder =
				 TextManager.getTextHolder(16681)
				 .appendChar(FontManager.getCharAt(0)).appendString(Integer.toString(cloudData.state))).parts,
				stateBuilder.build());
		getChildAsLabel(2).setIndexText(16575);
		getChildAsLabel(4).setItemsAndText(
				16681,
				(rewardBuilder =
				 TextManager.getTextHolder(16681).
				 appendChar(FontManager.getCharAt(3)).appendNumber(cloudData.status, 1)).parts,
				rewardBuilder.build());
		getChildAsLabel(5).setItemsAndText(
				16681,
				(qualityBuilder =
				 TextManager.getTextHolder(16681).
				 appendChar(FontManager.getCharAt(4)).appendNumber(cloudData.retryCount, 1)).parts,
				qualityBuilder.build());
		TextLabel label2;
		label2 = getChildAsLabel(9);
		GregorianCalendar instance;
		instance = new GregorianCalendar();
		timestamp = cloudData.expiresMs;
		instance.setTimeInMillis(timestamp);
		// Date and time are formatted for the current language and joined by a space;
		// GregorianCalendar uses the default time zone.
		label2.setText(GLLib.formatDate(instance, TextManager.getCurrentLang()) + " " + GLLib.formatTime(instance, TextManager.getCurrentLang()));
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
	public final void releaseFrames()
	{
		super.releaseFrames();
		TextLabel label;
		TextLabel label2;
		GregorianCalendar calendar;
		label = getChildAsLabel(7);
		// Rebuilt from the cached fields rather than cloudData, so the text matches what onBack
		// last showed.
		label.setText(TextManager.formatDuration(remainingTime));
		label2 = getChildAsLabel(9);
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp);
		label2.setText(GLLib.formatDate(calendar, TextManager.getCurrentLang()) + " " + GLLib.formatTime(calendar, TextManager.getCurrentLang()));
	}

	@Override
	public final void onLanguageChanged()
	{
		TextLabel label = getChildAsLabel(6);
		TextLabel label2 = getChildAsLabel(7);
		TextLabel label3 = getChildAsLabel(8);
		TextLabel label4 = getChildAsLabel(9);
		// Place the label pairs symmetrically around the centre of sprite 0
		int x = getChildAsSprite(0).getX() + (getChildAsSprite(0).getHeight() / 2);
		// x2 is the gap between the end of label 6 and the start of label 7, using getHeight as
		// each label's extent. For example, label 6 at 100 with extent 40 and label 7 at 160 give
		// a gap of 20, so halfGap is 10.
		int x2 = label2.getX() - (label.getX() + label.getHeight());
		int halfGap = x2 / 2;
		// Labels 6 and 8 start halfGap to the right of the centre, while labels 7 and 9 end
		// halfGap to the left of it.
		label.setOffsetX(x + halfGap);
		label3.setOffsetX(halfGap + x);
		label2.setOffsetX((x - (x2 / 2)) - label2.getHeight());
		label4.setOffsetX((x - (x2 / 2)) - label4.getHeight());
	}
}
