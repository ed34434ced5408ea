/*
 * Screen that lists notices from NoticeManager as items in scroll view 6 and themes itself from
 * the home city's best bonus index. populateNews creates one item per non-null notice from
 * template screen 108, fills in its texts, resizes it and hands the whole layout to the scroll
 * view. onSuspend swaps in an empty layout again. onBack and releaseFrames recompute the index and
 * call applyTheme and populateNews. update and showShopButton bring up the +1 button while a
 * Google session is online.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.notice.Notice;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public final class CityNewsMenu extends SoundControlPanel {
	/**
	 * Indexes 0 and 2 each pick their own animation pair for sprites 0 and 7. Index 1, the -1 that
	 * releaseFrames passes when there is no home city, and any other value share the default pair.
	 */
	private void applyTheme(int newsIndex) {
		int soundOn, soundOff;

		switch (newsIndex)
		{
			case 0:
				soundOn = 600;
				soundOff = 603;
				break;
			case 2:
				soundOn = 599;
				soundOff = 602;
				break;
			case 1:
			default:
				soundOn = 598;
				soundOff = 601;
				break;
		}

		getSprite(0).setImageId(7);
		getSprite(0).setAnimId(soundOn);

		getSprite(7).setImageId(7);
		getSprite(7).setAnimId(soundOff);
	}

	public static CityNewsMenu getInstance() {
		return (CityNewsMenu) ScreenManager.getScreen(8);
	}

	private void showShopButton() {
		// Returns early when the +1 button is already visible, because update calls this on each
		// update while online.
		if (com.solsatra.friends.SocialBridge.isPlusOneVisible())
			return;

		TextItemSprite shopBtn = getTextItem(8);
		// The +1 button is placed at shop button 8's position.
		OnlineManager.showPlusOneButton(shopBtn.getX(), shopBtn.getY());
	}

	@Override
	public final void resume() {
		super.resume();

		CityManager.getInstance();
		CameraController.setLocked(false);

		// The second argument is half the screen width, for example 360 on a 720-pixel screen.
		SoundManager.playSound(13, GLLib.getScreenWidth() >> 1);
	}

	public CityNewsMenu(int id, short[][] data) {
		super(id, data);
		this.markLocked();
		this.markLoading();

		this.setEffects(14, -1);
	}

	@Override
	public final void onHit(int childId) {
		switch (childId)
		{
			case 3:
				resume();
				break;
			default:
				break;
		}
	}

	public final void populateNews(int highlightIndex) {
		ScrollContainer scrollView = getScrollChild(6);
		LinearLayout content = new LinearLayout(1);

		ArrayList<Notice> newsList = NoticeManager.getInstance().notices;
		// Walks from the last notice to the first, so the list's final entry becomes the top item.
		for (int i = newsList.size() - 1; i >= 0; i--)
		{
			if (newsList.get(i) == null)
				continue;

			// Each item is a new widget made from template screen 108; the template's own labels
			// are not written here.
			CityNewsItem item = (CityNewsItem) ((CityNewsItem) ScreenManager.getScreen(108)).setHighlighted(true);
			Notice notice = newsList.get(i);
			if (notice != null)
			{
				item.newsItem = notice;
				item.getLabel(10).setText(notice.title);

				TextLabel bodyLabel = item.getLabel(11);
				TextLabel footerLabel = item.getLabel(14);
				TextLabel detailsLabel = item.getLabel(12);
				AnimatedSprite background = item.getSprite(1);

				// Fill the placeholders of the body template
				String body = new String(notice.mainText)
						.replaceAll("#1", "" + GLLib.formatNumber(notice.details.span, TextManager.getLanguage()));
				// The #2 and #4 markers are replaced only when their text id is non-negative;
				// otherwise the marker stays in the body. The numeric markers are formatted for
				// the current language.
				int primaryTextId = notice.details.elementId;
				if (primaryTextId >= 0)
					body = body.replace("#2", TextManager.getText(primaryTextId));
				body = body.replaceAll("#3", "" + GLLib.formatNumber(notice.details.score, TextManager.getLanguage()));
				int secondaryTextId = notice.details.extra;
				if (secondaryTextId >= 0)
					body = body.replace("#4", TextManager.getText(secondaryTextId));
				body = body.replace("#5", notice.details.label)
						.replaceAll("#6", "" + GLLib.formatNumber(notice.details.duration, TextManager.getLanguage()))
						.replaceAll("#7", "" + GLLib.formatNumber(notice.details.kills, TextManager.getLanguage()));

				String details = notice.comment;
				bodyLabel.setText(body);
				detailsLabel.setText(details);

				String footer = notice.footer;
				// A null footer and an empty footer both leave the footer label empty.
				if (footer != null && !footer.equals(""))
					footerLabel.setText(footer);
				else
					footerLabel.setText("");

				GregorianCalendar calendar = new GregorianCalendar();
				// The timestamp is read as milliseconds since the epoch, which is what
				// setTimeInMillis expects.
				calendar.setTimeInMillis(notice.timestamp);
				String date = GLLib.formatDate(calendar, TextManager.getLanguage());
				item.getLabel(13).setText(date);
				item.getSprite(15).setAnimId(item.newsItem.iconId);

				// Move the details below the wrapped body text
				ScreenManager.setMusicEnabled(bodyLabel.data[8]);
				com.solsatra.gllib.anim.BitmapFont bodyFont = FontManager.getCurrentFont();
				short[] bodyLines = bodyFont.buildLayout(body, bodyLabel.data[6], bodyLabel.data[7], false, 1.0F);
				int lineHeight = bodyFont.ascent + bodyFont.lineGap;
				// The first layout entry is used as the line count. A 3-line body with ascent 20
				// and lineGap 4 gives a lineHeight of 24 and an offset of 48. A single-line body
				// gives 0 and leaves the details label at its template position.
				int offset = bodyLines[0] * lineHeight - lineHeight;
				detailsLabel.setPosition(detailsLabel.getX(), offset + detailsLabel.getY());

				// Grow the background to fit the details text
				FontManager.setFontIndex(detailsLabel.data[8]);
				com.solsatra.gllib.anim.BitmapFont detailsFont = FontManager.getCurrentFont();
				short[] detailsLines = detailsFont.buildLayout(details, detailsLabel.data[6], detailsLabel.data[7], false, 1.0F);
				// Uses the already shifted details Y. At Y 60 with 2 lines of 24, bottom is 108,
				// so a background 100 high grows to 108 and the item height becomes 118. A taller
				// background leaves both unchanged.
				int bottom = (detailsFont.ascent + detailsFont.lineGap) * detailsLines[0] + detailsLabel.getY();
				if (bottom > background.getHeight())
				{
					background.setAltHeight(bottom);
					bottom += 10;
					item.height = bottom;
				}
			}

			int icon;
			// The icon depends only on highlightIndex, so every item in one call gets the same
			// icon; -1 and unknown values fall back like index 1.
			switch (highlightIndex)
			{
				case 1:
					icon = 604;
					break;
				case 2:
					icon = 606;
					break;
				case 0:
					icon = 607;
					break;
				default:
					icon = 604;
			}
			item.getSprite(3).setImageId(7);
			item.getSprite(3).setAnimId(icon);

			content.addChild(item);
		}

		// The content goes in first, the spacing is then set from its size, and the bounds are
		// computed last from both.
		scrollView.setPageContent(1, content);
		scrollView.setSpacing(content.getWidth(), content.getHeight());
		scrollView.computeBounds();
	}

	@Override
	public final void onBack() {
		super.onBack();

		CityManager.getInstance();
		CameraController.setLocked(true);

		// The same index drives both the theme and the item icons.
		int bestIndex = CityManager.getInstance().homeCity.getBestBonusIndex();

		applyTheme(bestIndex);
		populateNews(bestIndex);

		// The +1 button is shown only when the GAME-SHOP property is not "shop"; setRunningState
		// signs out under the same condition.
		if (!GLLib.getProperty("GAME-SHOP").equals("shop"))
			showShopButton();
	}

	@Override
	public final void update(int dTime, int steps, int frameSkip) {
		super.update(dTime, steps, frameSkip);

		// While connected, being offline signs out of social on each update; being online shows
		// the button, which showShopButton guards against repeats.
		if (OnlineManager.isGoogleConnected())
		{
			if (OnlineManager.isOnline())
				this.showShopButton();
			else
				OnlineManager.signOutSocial();
		}
	}

	@Override
	public final void releaseFrames() {
		// Notices are refreshed before the list is rebuilt. A missing home city leaves the index
		// at -1, which both methods handle through their default case.
		NoticeManager.getInstance().refreshAll();

		GameWorld cityData = CityManager.getInstance().homeCity;
		int bestIndex = -1;
		if (cityData != null)
			bestIndex = cityData.getBestBonusIndex();

		this.populateNews(bestIndex);
		this.applyTheme(bestIndex);

		super.releaseFrames();
	}

	@Override
	public final void setRunningState(boolean state) {
		super.setRunningState(state);

		if (!state && !GLLib.getProperty("GAME-SHOP").equals("shop"))
		{
			OnlineManager.signOutSocial();
		}
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();

		ScrollContainer scrollView = getScrollChild(6);
		LinearLayout content = new LinearLayout(1);
		// An empty layout replaces the items, so the scroll view no longer holds the widgets from
		// the last populateNews.
		scrollView.setPageContent(1, content);
		scrollView.setSpacing(content.getWidth(), content.getHeight());
		scrollView.computeBounds();
	}

	@Override
	protected final String getHelpText() {
		return "city_news";
	}

	@Override
	public final boolean draw(float dTime, float frameSkip) {
		this.setupCamera();
		return super.draw(dTime, frameSkip);
	}
}
