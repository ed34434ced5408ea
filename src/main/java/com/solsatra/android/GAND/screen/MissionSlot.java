/*
 * A mission card in the offline store list, bound to one StateData. setMission fills the child
 * widgets from the mission, and the touch callbacks and update then let the player tap or drag the
 * card. A tap opens or closes the ItemSlotPanel for the mission, or resumes a paused city.
 * Dragging the card upward past the store's top sprite places a building scene in the current city
 * and switches the store into placing mode. draw works out once where the panel should sit from a
 * model bone, then keeps the panel next to the card while it is selected.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.PathMoveScene;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.economy.ResourceGoal;
import com.solsatra.android.GAND.listener.LifecycleListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.board.StateData;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

public final class MissionSlot extends GroupNode implements LifecycleListener
{
	/**
	 * Set by setMission; onTouchMove, onTouchUp, update and draw all read it, so setMission must
	 * run before the card takes input or is drawn.
	 */
	StateData mission;
	/**
	 * True while a tap has opened the ItemSlotPanel for this mission; while the panel runs, draw
	 * keeps moving the panel to this card.
	 */
	boolean selected = false;
	private boolean pressed = false;
	private boolean moved = false;
	/**
	 * The card's position when the press began; the drag limit is measured against its y, and
	 * resetTouchPoint moves the card back to it.
	 */
	private Vec3 touchPoint;
	/**
	 * Read at touch down and subtracted from the live pointer Y in update, so the card keeps the
	 * same distance from the finger while dragged.
	 */
	private int pressTime;
	/**
	 * Six values handed to the effect's setKeys; setMission rescales entries 3 and 4 to the
	 * current screen before each use.
	 */
	float[] bounds = { 0, 0, 0, 200, 200, 200 };
	/**
	 * Screen-space top left corner used by isTouchInside; update refreshes posY each frame and
	 * updateX sets posX before each hit test.
	 */
	private float posX, posY, baseY = 0;
	/**
	 * Stops draw from recomputing baseY once it has been projected for this mission.
	 */
	private boolean boundsReady = false;
	/**
	 * Set through setActive; when false, the touch callbacks return false, update and draw do
	 * nothing, and isVisible reports false.
	 */
	private boolean enabled = true;
	/**
	 * Cleared by onLeave and set by onEnter2; when false, a touch inside the card is reported as
	 * handled but nothing else happens.
	 */
	private boolean inputEnabled = true;
	
	/**
	 * How far sprites 5 and 8 were lifted by a selecting tap, either 10 or 0; cancelSelection adds
	 * it back and resets it to 0.
	 */
	private int dragOffset = 0;

	public MissionSlot(int id, short[][] data)
	{
		super(id, data);
	}

	/**
	 * Used only by setHighlighted to make a copy with the given highlight state.
	 */
	private MissionSlot(MissionSlot source, boolean highlighted)
	{
		super(source, highlighted);
	}

	/**
	 * For example, child 0 at x 30 inside a card at x 100 with an offset of 0 gives posX 130.
	 */
	private void updateX(float offset)
	{
		SizedView child = this.getSizedView(0);
		int x = this.getX();
		this.posX = child.getX() + x + offset;
	}

	private void resetTouchPoint()
	{
		this.setX(this.touchPoint.x);
		this.setY(this.touchPoint.y);
	}

	public static MissionSlot create()
	{
		return (MissionSlot) ScreenManager.getScreen(72);
	}

	/**
	 * The edges count as inside, so a pointer exactly on posX + width still hits.
	 */
	private boolean isTouchInside()
	{
		int mouseX = InputManager.getLastX();
		int mouseY = InputManager.getLastY();
		return this.posX <= mouseX && this.posY <= mouseY && this.posX + (float) this.getWidth() >= mouseX && this.posY + (float) this.getHeight() >= mouseY;
	}

	/**
	 * Adds the Y of view 12 of the OfflineStoreScreen to the Y of child 0 and the card's own Y.
	 */
	private float computeTopY()
	{
		SizedView child = this.getSizedView(0);
		float storeY = OfflineStoreScreen.getInstance().getSizedView(12).getY();
		int y = this.getY();
		return child.getY() + y + storeY;
	}

	@Override
	public final void setActive(boolean active)
	{
		this.enabled = active;
	}

	public final void setMission(StateData data, boolean bottomAnchored)
	{
		this.mission = data;
		EffectWidget effect = this.getChildEffect(2);
		effect.bottomAnchored = bottomAnchored;

		// scale the default bounds to the current screen size
		this.bounds[3] = 200.0F * (float) GameConfig.designWidth / (float) GLLib.getScreenWidth();
		this.bounds[4] = 200.0F * (float) GameConfig.designHeight / (float) GLLib.getScreenHeight();

		effect.setKeys(this.bounds);
		effect.renderTo(ModelCache.getModel(OdsTables.toShort(this.mission.lastStep)), this.mission.flipX, this.mission.prevIndex);
		if (this.mission.flipY)
		{
			effect.flagB = true;
		}

		effect.clearDepth = true;
		this.getChildAsSprite(1).setZoom(2.0F);
		this.getChildAsSprite(1).setActive(false);
		// updateStatus can set mission.paused, which is the same object as data, so it has to run
		// before the paused branch below.
		this.updateStatus();
		TextLabel typeLabel = (TextLabel) this.children[3];
		typeLabel.setIndexText(this.mission.typeId);
		typeLabel.setActive(true);
		if (data.paused)
		{
			this.getChildAsSprite(5).setActive(!this.mission.hidden);
			this.getChildEffect(2).setSelected(true);
			this.getChildAsSprite(8).setSelected(true);
			typeLabel.setSpacing(6);
		}
		else
		{
			this.getChildAsSprite(5).setActive(false);
		}

		// The card shows a shortfall badge only when the catalog item for the mission's label is
		// below its goal, and it marks the mission selected.
		ResourceGoal resource = CatalogIndex.getInstance().findItem(data.label);
		if (resource.isBelowGoal())
		{
			this.getChildAsSprite(9).setActive(true);
			this.getLabel(10).setActive(true);
			MessageBuilder message = TextManager.getTextHolder(16571).appendNumber(resource.getShortfallPercent(), 1);
			ArrayList<TextArg> parts = message.parts;
			String text = message.build();
			this.getLabel(10).setItemsAndText(16571, parts, text);
			data.selected = true;
		}
		else
		{
			this.getChildAsSprite(9).setActive(false);
			this.getLabel(10).setActive(false);
		}

		// Phases 0, 1 and 2 each choose an animation for sprite 8 and a material for the effect;
		// any other non-negative phase leaves both at -1, so nothing changes.
		if (this.mission.phase >= 0)
		{
			int animId = -1;
			int materialId = -1;
			switch (this.mission.phase)
			{
				case 0:
					animId = 586;
					materialId = 89;
					break;
				case 1:
					animId = 587;
					materialId = 90;
					break;
				case 2:
					animId = 588;
					materialId = 91;
					break;
				default:
					break;
			}

			if (animId >= 0)
			{
				this.getChildAsSprite(8).setAnimId(animId);
				this.getChildAsSprite(8).setActive(true);
			}

			if (materialId > 0)
			{
				this.getChildEffect(2).effect = MaterialTable.getMaterial(materialId);
			}
		}
	}

	@Override
	public final Widget setHighlighted(boolean highlighted)
	{
		return new MissionSlot(this, highlighted);
	}

	@Override
	public final boolean onTouchDown(float x, float y)
	{
		boolean handled = false;
		if (this.enabled)
		{
			if (this.pressed)
			{
				handled = true;
			}
			else
			{
				// The touch X is passed as the offset to updateX, so the hit test uses a freshly
				// computed posX.
				this.updateX(x);
				if (this.isTouchInside())
				{
					if (!this.inputEnabled)
					{
						handled = true;
					}
					else
					{
						this.pressed = true;
						this.pressTime = InputManager.getPrevPressY();
						CityManager.getInstance();
						// Locks the camera so the drag that may follow moves only the card.
						CameraController.setLocked(true);
						this.touchPoint = new Vec3(this.position.x, this.position.y);
						handled = true;
					}
				}
			}
		}

		return handled;
	}

	@Override
	public final boolean onTouchMove(float x, float y)
	{
		boolean handled = false;
		if (this.enabled)
		{
			if (this.mission.dirty)
			{
				handled = true;
			}
			else if (this.moved)
			{
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public final boolean onTouchUp(float x, float y)
	{
		boolean handled = false;
		if (this.enabled)
		{
			// Each release ends a drag, whichever branch follows.
			this.moved = false;
			if (!this.isTouchInside())
			{
				if (this.pressed)
				{
					this.resetTouchPoint();
					this.pressed = false;
				}
			}
			else if (!this.inputEnabled)
			{
				handled = true;
			}
			else if (InputManager.isTapped())
			{
				// A dirty mission that is not paused is resumed by the tap instead of opening the
				// panel.
				if (this.mission.dirty && !this.mission.paused)
				{
					this.resume();
					QuestManager.getInstance().dispatchEvent(107, 0, 0, 0, 0);
					CityManager.getInstance().currentCity.resumeFromPause(true);
					handled = true;
				}
				else
				{
					if (!ItemSlotPanel.getInstance().running)
					{
						ItemSlotPanel panel = ItemSlotPanel.getInstance();
						int shownTick = panel.item == null ? -1 : panel.item.tickCount;
						// tapping the mission already shown closes the panel
						if (shownTick == this.mission.tickCount && !panel.running)
						{
							panel.showItem((StateData) null);
						}
						else
						{
							this.selected = true;
							// Selecting lifts the effect by zOffset and sprites 5 and 8 by 10
							// units; cancelSelection undoes exactly this.
							this.dragOffset = 10;
							this.getChildEffect(2).zOffset = this.dragOffset;
							this.getChildAsSprite(5).setOffsetY(this.getChildAsSprite(5).getY() - this.dragOffset);
							this.getChildAsSprite(8).setOffsetY(this.getChildAsSprite(8).getY() - this.dragOffset);
							this.getChildAsSprite(1).setActive(true);
							panel.onBack();
							panel.showItem(this.mission);
						}
					}
					else
					{
						// A tap while the panel is already running closes the selection instead of
						// switching missions.
						this.cancelSelection();
					}

					handled = true;
				}
			}
			else if (this.pressed)
			{
				this.resetTouchPoint();
				this.pressed = false;
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public final void update(int time, int x, int y)
	{
		if (this.enabled)
		{
			// posY is refreshed before the hit test and again at the end, because the drag below
			// can move the card within the same frame.
			this.posY = this.computeTopY();
			super.update(time, x, y);
			if (this.pressed)
			{
				if (InputManager.isReleased())
				{
					this.resetTouchPoint();
					this.pressed = false;
				}
				else if (!this.mission.paused && InputManager.getLastY() - this.pressTime < this.touchPoint.y)
				{
					float previousY = this.position.y;
					this.setOffsetY(InputManager.getLastY() - this.pressTime);
					if (previousY != this.position.y && !this.moved)
					{
						this.moved = true;
						// The first real movement cancels any tap selection, so the panel is not
						// left open during a drag.
						this.cancelSelection();
					}

					// dragged up past the store's top row: start the mission
					if (this.computeTopY() + (float) this.getHeight() < OfflineStoreScreen.getInstance().getChildAsSprite(0).getY())
					{
						this.resetTouchPoint();
						this.moved = false;
						this.pressed = false;
						// Slot 0 missions whose table value is 3 get a PathMoveScene, and none of
						// the tutorial, hint or event steps in the other branch run for them.
						if (this.mission.slotIndex == 0 && OdsTables.getIntValue(this.mission.slotIndex, 26, this.mission.tickCount) == 3)
						{
							GameWorld city = CityManager.getInstance().currentCity;
							int tickCount = this.mission.tickCount;
							PathMoveScene scene = new PathMoveScene();
							scene.entityId = tickCount;
							city.placeBuilding(scene);
						}
						else
						{
							if (QuestManager.getTutorialMode())
							{
								OfflineStoreScreen.getInstance().resume();
								if (QuestManager.getInstance().getQuestById(11).completed)
								{
									PowerUpScene.getInstance().onBack();
								}
							}

							HintOverlay.getInstance().resume();
							if (this.mission.dirty)
							{
								QuestManager.getInstance().dispatchEvent(107, 0, 0, 0, 0);
								CityManager.getInstance().currentCity.resumeFromPause(true);
							}
							else
							{
								QuestManager.getInstance().dispatchEvent(107, 0, 0, 0, 0);
								GameWorld city = CityManager.getInstance().currentCity;
								int tickCount = this.mission.tickCount;
								BattleScene scene;
								// Mission tick count 56 uses a StatusPanel; every other count uses
								// a plain BattleScene.
								if (tickCount == 56)
								{
									scene = new StatusPanel();
								}
								else
								{
									scene = new BattleScene();
								}

								scene.entityId = tickCount;
								city.placeBuilding(scene);
								// Registers the card so that onOpen later refreshes its progress
								// label.
								ListenerScreen.getInstance().addListener((LifecycleListener) this);
							}
						}

						// Store placing mode is set up only for a fresh mission; a dirty one has
						// just been resumed instead.
						if (!this.mission.dirty)
						{
							OfflineStoreScreen store = OfflineStoreScreen.getInstance();
							store.getElement(7).setActive(false);
							store.getChildAsSprite(0).setActive(false);
							AnimatedSprite sprite = store.getChildAsSprite(4);
							sprite.setActive(true);
							TextItemSprite textItem = store.getChildAsTextItem(8);
							if (!QuestManager.getTutorialMode())
							{
								textItem.setUseAltImage(true);
								textItem.setSelected(false);
							}

							int spriteY = sprite.getY();
							// Centres the text item on the sprite; a sprite at y 100 and 40 high
							// with a text item 20 high gives 100 + 20 − 10 = 110.
							textItem.setOffsetY(sprite.getHeight() / 2 + spriteY - textItem.getHeight() / 2);
							TextLabel typeLabel = store.getLabel(5);
							typeLabel.setActive(true);
							typeLabel.setIndexText(CityManager.getInstance().currentCity.pendingBuilding.computeMask(27));
							TextLabel infoLabel = store.getLabel(6);
							infoLabel.setActive(true);
							infoLabel.setText("");
							Unit pending = CityManager.getInstance().currentCity.pendingBuilding;
							if (pending != null)
							{
								ResourceGoal resource = CatalogIndex.getInstance().findItem(pending.getItemKey());
								int amount = Unit.computeAmount(pending.computeMask(26), pending.entityId, (int) resource.progress);
								// A zero amount clears both cost labels instead of showing a zero.
								if (amount == 0)
								{
									store.getLabel(9).setText("");
									store.getLabel(13).setText("");
								}
								else
								{
									int headerId = TextManager.getHeaderId(resource.tier);
									MessageBuilder amountText = TextManager.getTextHolder(headerId).appendNumber(amount, 1);
									ArrayList<TextArg> amountParts = amountText.parts;
									String amountString = amountText.build();
									store.getLabel(9).setItemsAndText(headerId, amountParts, amountString);
									store.getLabel(13).setActive(resource.isBelowGoal());
									if (resource.isBelowGoal())
									{
										int goalHeaderId = TextManager.getHeaderId(resource.previousTier);
										MessageBuilder goalText = TextManager.getTextHolder(goalHeaderId)
												.appendNumber((int) resource.goal, 1);
										ArrayList<TextArg> goalParts = goalText.parts;
										String goalString = goalText.build();
										store.getLabel(13).setItemsAndText(goalHeaderId, goalParts, goalString);
									}
								}
							}

							// Hides eight sprite and label pairs: sprites 18, 20 and so on up to
							// 32, each with the label at the next index.
							for (int index = 18; index <= 32; index += 2)
							{
								store.getChildAsSprite(index).setActive(false);
								store.getLabel(index + 1).setActive(false);
							}

							if (ItemSlotPanel.getInstance().running)
							{
								ItemSlotPanel.getInstance().resume();
							}

							store.slideTabs(true);
							store.placingItem = true;
						}
					}
				}
			}

			this.posY = this.computeTopY();
		}
	}

	@Override
	public final boolean isVisible()
	{
		return this.enabled;
	}

	@Override
	public final void onEnter2()
	{
		this.inputEnabled = true;
	}

	@Override
	public final void onLeave()
	{
		this.inputEnabled = false;
	}

	/**
	 * The label is shown only when a step index exists and layer is negative. Reaching the step
	 * pauses the mission; for example, target 5 with step 5 sets paused and hidden, while target 0
	 * with step 0 sets only paused.
	 */
	public final void updateStatus()
	{
		TextLabel progressLabel = this.getLabel(7);
		if (this.mission.stepIndex >= 0 && this.mission.layer < 0)
		{
			TextManager.formatAndSend(this.mission.targetIndex, this.mission.stepIndex, progressLabel);
			if (this.mission.targetIndex >= this.mission.stepIndex)
			{
				if (this.mission.stepIndex > 0)
				{
					this.mission.hidden = true;
				}

				this.mission.paused = true;
			}

			progressLabel.setActive(true);
			if (this.mission.paused)
			{
				progressLabel.setSpacing(6);
			}
			else
			{
				progressLabel.setSpacing(1);
			}
		}
		else
		{
			progressLabel.setActive(false);
		}
	}

	/**
	 * Adding back dragOffset and then zeroing it means a second call moves nothing.
	 */
	public final void cancelSelection()
	{
		this.selected = false;
		this.getChildAsSprite(1).setActive(false);
		this.getChildEffect(2).zOffset = 0;
		this.getChildAsSprite(5).setOffsetY(this.getChildAsSprite(5).getY() + this.dragOffset);
		this.getChildAsSprite(8).setOffsetY(this.getChildAsSprite(8).getY() + this.dragOffset);
		this.dragOffset = 0;
		if (ItemSlotPanel.getInstance().running)
		{
			ItemSlotPanel panel = ItemSlotPanel.getInstance();
			panel.resume();
		}
	}

	@Override
	public final void onOpen()
	{
		this.updateStatus();
	}

	@Override
	public final void onClose()
	{
	}

	@Override
	public final void onReset()
	{
	}

	@Override
	public final String toString()
	{
		return this.mission != null ? this.mission.label : super.toString();
	}

	@Override
	public final boolean draw(float x, float y)
	{
		boolean result = true;
		if (!this.enabled)
		{
			result = false;
		}
		else
		{
			super.draw(x, y);
			// compute the panel's anchor height once from the model's bone
			if (!this.boundsReady && !this.mission.dirty)
			{
				SpriteView sprite = this.getChildEffect(2);
				Skeleton model = sprite.model;
				// The table value picks which bone pair to use, and flagB shifts the choice to the
				// next bone.
				boolean altModel = OdsTables.getIntValue(0, 16, this.mission.tickCount) == 1;
				Vector3 bone = model.getBoneOffset(altModel ? 2 : 1);
				if (sprite.flagB)
				{
					bone = model.getBoneOffset(altModel ? 3 : 2);
				}

				// Only the projected screen Y of the bone is kept; it becomes the panel's Y in
				// every frame while the card stays selected.
				this.baseY = EffectWidget.getSharedTransform().project(bone.values[0], bone.values[1], bone.values[2])[1];
				this.boundsReady = true;
			}

			int touchX = (int) x;
			if (this.selected && ItemSlotPanel.getInstance().running)
			{
				float panelY = this.baseY;
				ItemSlotPanel.getInstance().setY(panelY);
				this.updateX(touchX);
				// Centres the panel horizontally on the card.
				float panelX = this.posX + (float) (this.getWidth() / 2);
				ItemSlotPanel.getInstance().setX(panelX);
			}
		}

		return result;
	}
}
