/*
 * Shows a popup for one entry of table 19, whose row picks up to two icons from table 18 and
 * chooses between a large and a small frame for the entry text. showSlot stores the index, lays
 * out the slots, sets the city lock count to 1 and slides the side menu away; resetSelection
 * undoes this and closes the popup. The touch handlers consume input while modal, and they lock
 * the camera when the large frame or the first icon is hit. update releases that lock once no
 * input owner, news menu or result screen is active. releaseFrames reruns the layout.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.ViewportAnimator;
import com.solsatra.gllib.GLLib;

/**
 * Popup shown for a selected table entry. Fills its two icon slots from the
 * entry's table row and shows the entry text in one of two labels.
 */
public final class HermesGiftDialog extends SoundControlPanel
{
	/**
	 * Table index of the shown entry, or -1 when there is none; layoutSlots does nothing while it
	 * is -1.
	 */
	private int selectedIndex;

	private Tween anchorItem;

	/**
	 * Single-element array whose value is used as the current zoom scale while zooming is true.
	 */
	private float[] zoomScale;

	private boolean zooming;

	public boolean autoAlign;

	private boolean modal;

	/**
	 * Camera lock state captured at layout time. While it is set, touches on the icons are not
	 * claimed and update leaves the camera lock alone.
	 */
	private boolean touchBlocked;

	public HermesGiftDialog(int id, short[][] layout)
	{
		super(id, layout);
		this.selectedIndex = -1;
		this.zoomScale = new float[]{0.0F};
		this.zooming = false;
		this.autoAlign = true;
		this.modal = false;
		this.touchBlocked = false;
		this.setEffects(76, -1);
		this.markLoading();
	}

	/**
	 * Shows the slot's sprite with the image and animation found in table 18, columns 0 and 1, at
	 * row entry. A negative entry or a negative image id hides the sprite.
	 */
	private void bindSlot(int slot, int entry)
	{
		AnimatedSprite sprite = this.getChildAsM(slot);
		if (entry >= 0)
		{
			int imageId;
			if ((imageId = OdsTables.getIntValue(18, 0, entry)) >= 0)
			{
				sprite.setImageId(imageId);
				sprite.setAnimId(OdsTables.getIntValue(18, 1, entry));
				sprite.setActive(true);
			} else
			{
				sprite.setActive(false);
			}
		} else
		{
			sprite.setActive(false);
		}
	}

	/**
	 * For a visible label whose typedCount is not -1, zeroes remainingTime, sets typedCount to -1
	 * and returns true; otherwise returns false and changes nothing.
	 */
	private static boolean resetPressed(TextLabel label)
	{
		if (label.isVisible() && (label.typedCount == -1 ? 1 : 0) == 0)
		{
			label.remainingTime = 0.0F;
			label.typedCount = -1;
			return true;
		} else
		{
			return false;
		}
	}

	public static HermesGiftDialog getInstance()
	{
		return (HermesGiftDialog) ScreenManager.getScreen(22);
	}

	private void layoutSlots()
	{
		if (this.selectedIndex != -1)
		{
			CityManager.getInstance();
			this.touchBlocked = CameraController.getLocked();
			// rows of table 19 are indexed relative to 12288
			int row = this.selectedIndex - 12288;
			// Columns 0 and 2 hold the table 18 entries of the two icons, and columns 1 and 3 say
			// whether each icon is shown; selectedIndex 12290 reads row 2.
			int firstEntry = OdsTables.getIntValue(19, 0, row);
			int secondEntry = OdsTables.getIntValue(19, 2, row);
			boolean firstShown = OdsTables.getIntValue(19, 1, row) == 1;
			boolean secondShown = OdsTables.getIntValue(19, 3, row) == 1;
			this.bindSlot(0, firstEntry);
			this.bindSlot(1, secondEntry);
			// These flags override whatever bindSlot decided, so a bound icon can still be hidden
			// and an unbound one shown.
			this.getChildAsM(0).setActive(firstShown);
			this.getChildAsM(1).setActive(secondShown);
			AnimatedSprite smallFrame = this.getChildAsM(6);
			AnimatedSprite largeFrame = this.getChildAsM(2);
			TextItemSprite smallBadge = this.getChildAsJ(8);
			TextItemSprite largeBadge = this.getChildAsJ(5);
			// With neither icon shown, the text goes to label 7 in the small frame; otherwise
			// label 3 types it out in the large frame.
			if (!firstShown && !secondShown)
			{
				this.getTextLabel(3).setActive(false);
				this.getTextLabel(7).setActive(true);
				largeBadge.setActive(false);
				smallBadge.setActive(this.autoAlign);
				this.getTextLabel(7).setTextIndex(this.selectedIndex, smallFrame);
				if (this.autoAlign)
				{
					// The frame width becomes its height plus the badge height, and the badge sits
					// at the frame's bottom right. A frame at (100, 200) with height 60 and a
					// 20-high badge gets width 80 and a badge at (140, 240).
					smallFrame.setAltWidth(smallFrame.getHeight() + smallBadge.getHeight());
					smallBadge.setPosition(smallFrame.getX() + smallFrame.getHeight() - smallBadge.getHeight(), smallFrame.getY() + (smallFrame.getHeight() - smallBadge.getHeight()));
				}

				largeFrame.setActive(false);
				smallFrame.setActive(true);
			} else
			{
				largeFrame.setActive(true);
				this.getTextLabel(3).setActive(true);
				this.getTextLabel(3).startTyping(40);
				smallFrame.setActive(false);
				this.getTextLabel(7).setActive(false);
				this.getTextLabel(3).setTextIndex(this.selectedIndex, largeFrame);
				largeBadge.setActive(this.autoAlign);
				if (this.autoAlign)
				{
					largeFrame.setAltWidth(largeFrame.getHeight() + largeBadge.getHeight());
					largeBadge.setPosition(largeFrame.getX() + largeFrame.getHeight() - largeBadge.getHeight(), largeFrame.getY() + (largeFrame.getHeight() - largeBadge.getHeight()));
				}

				// With specularEnabled, the large frame, badge and label move left by spareSlotA
				// when the second icon shows and the frame sits at spareSlotB. They move right by
				// spareSlotA when the first icon shows and the frame is elsewhere.
				if (secondShown && GameConfig.specularEnabled && largeFrame.getX() == GameConfig.spareSlotB)
				{
					largeFrame.setPosition(largeFrame.getX() - GameConfig.spareSlotA, largeFrame.getY());
					largeBadge.setPosition(largeBadge.getX() - GameConfig.spareSlotA, largeBadge.getY());
					this.getTextLabel(3).setPosition(this.getTextLabel(3).getX() - GameConfig.spareSlotA, this.getTextLabel(3).getY());
				} else if (firstShown && GameConfig.specularEnabled && largeFrame.getX() != GameConfig.spareSlotB)
				{
					largeFrame.setPosition(largeFrame.getX() + GameConfig.spareSlotA, largeFrame.getY());
					largeBadge.setPosition(largeBadge.getX() + GameConfig.spareSlotA, largeBadge.getY());
					this.getTextLabel(3).setPosition(this.getTextLabel(3).getX() + GameConfig.spareSlotA, this.getTextLabel(3).getY());
				}

				smallBadge.setActive(false);
			}
		}
	}

	@Override
	public final void onComplete(Tween tween)
	{
		// Only the anchor tween's completion ends zooming and restores scale 1 with zero offsets.
		if (tween == this.anchorItem)
		{
			this.zooming = false;
			this.scale = 1.0F;
			this.setOffsetX(0);
			this.setOffsetY(0);
			this.getTextLabel(3).setActive(true);
		}
	}

	public final void setAutoAlign(boolean enabled)
	{
		this.autoAlign = enabled;
	}

	public final void setModal(boolean enabled)
	{
		this.modal = enabled;
	}

	@Override
	public final void resume()
	{
		// Closing also dispatches quest event 105.
		this.play(true);
		if (DeviceProfile.vignetteEnabled)
		{
			GeomUtil.logMessage("Hide dialog");
		}

		QuestManager.getInstance().dispatchEvent(105, 0, 0, 0, 0);
	}

	public final void showSlot(int index)
	{
		this.selectedIndex = index;
		this.layoutSlots();
		CityManager.getInstance().lockCount = 1;
		SlideMenuScreen.getInstance().slide(false, true);
	}

	@Override
	public final boolean onTouchDown(float x, float y)
	{
		// In a LevelState the dialog claims no touch and does not select its badges.
		if (StateManager.getInstance().currentState instanceof LevelState)
		{
			return false;
		} else
		{
			this.getChildAsJ(5).setSelected2(true);
			this.getChildAsJ(8).setSelected2(true);
			boolean handled;
			if (this.modal)
			{
				handled = true;
			} else
			{
				// A hit on the large frame or the first icon claims the touch and locks the camera
				// until update releases it.
				if (!this.touchBlocked && (this.getChildAsM(2).isHit(x, y) || this.getChildAsM(0).isHit(x, y)))
				{
					handled = true;
					CityManager.getInstance();
					CameraController.setLocked(true);
					return handled;
				}

				handled = false;
			}

			return handled;
		}
	}

	@Override
	public final boolean onTouchMove(float x, float y)
	{
		boolean handled;
		if (!this.modal)
		{
			if (StateManager.getInstance().currentState instanceof LevelState)
			{
				handled = false;
			} else if (!this.touchBlocked && (this.getChildAsM(2).isHit(x, y) || this.getChildAsM(0).isHit(x, y)))
			{
				handled = true;
			} else
			{
				handled = false;
			}
		} else
		{
			handled = true;
		}

		return handled;
	}

	@Override
	public final boolean onTouchUp(float x, float y)
	{
		this.getChildAsJ(5).setSelected2(false);
		this.getChildAsJ(8).setSelected2(false);
		// Label 7 is checked only when label 3 had nothing to finish. A touch that finishes typing
		// plays sound 86 unless colorGradingEnabled is set; a touch with nothing to finish
		// dispatches quest event 105.
		if (resetPressed(this.getTextLabel(3)) || resetPressed(this.getTextLabel(7)))
		{
			if (getInstance().running && !DeviceProfile.colorGradingEnabled)
			{
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
			}

			if (StateManager.getInstance().currentState instanceof LevelState)
			{
				return true;
			}
		} else
		{
			QuestManager.getInstance().dispatchEvent(105, 0, 0, 0, 0);
		}

		// Except for finished typing in a LevelState, the result is whether the dialog is modal.
		return this.modal;
	}

	@Override
	public final void update(int tick, int x, int y)
	{
		if (!this.touchBlocked && !InputManager.isActive() && !CityNewsMenu.getInstance().running && !ResultScreen.getInstance().running)
		{
			CityManager.getInstance();
			CameraController.setLocked(false);
		}

		if (this.zooming)
		{
			this.scale = this.zoomScale[0];
			// Recentres for the zoom: at scale 2 with a half width of 400, X becomes 400 / 2 - 400
			// = -200.
			this.setX(ViewportAnimator.halfScreenWidth / this.zoomScale[0] - ViewportAnimator.halfScreenWidth);
			this.setY(ViewportAnimator.halfScreenHeight / this.zoomScale[0] - ViewportAnimator.halfScreenHeight);
		}

		super.update(tick, x, y);
	}

	@Override
	public final void releaseFrames()
	{
		super.releaseFrames();
		this.layoutSlots();
	}

	@Override
	public final void lockInput()
	{
	}

	@Override
	public final void onSuspend()
	{
		// Suspension moves the dialog down by one screen height.
		this.setOffsetY(GLLib.getScreenHeight());
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public final void resetSelection()
	{
		this.selectedIndex = -1;
		// Clearing the index and the lock count undoes showSlot before the dialog closes.
		CityManager.getInstance().lockCount = 0;
		this.resume();
		ViewportAnimator.getInstance().applyTransform();
		SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
	}

	@Override
	public final boolean draw(float x, float y)
	{
		// Nothing is drawn while the map screen runs. With specularEnabled and an item slot screen
		// showing a target, the dialog is drawn lower by minFps.
		return MapScreen.getInstance().running ? false : (GameConfig.specularEnabled && ItemSlotScreen.getInstance().running && ItemSlotScreen.getInstance().target != null ? super.draw(x, GameConfig.minFps + y) : super.draw(x, y));
	}
}
