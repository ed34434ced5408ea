/*
 * Builds a HUD in overlayStyle once, on the first select, and leaves it empty when the current
 * quest is completed. If the active element of the first objective uses template 152, it compares
 * the amount held of the resource in param 0 with the target in param 1, and adds one more sprite
 * when the target is met. Panel size and padding come from table lookups, and showMenu switches to
 * a ModeBehavior and resets the quest slots.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.scene.ModeBehavior;

/*
 * Quest objective panel actor.
 */
public final class StatusPanel extends BattleScene
{

	public boolean firstFrame = true;

	private void drawHud(boolean targetReached)
	{
		Quest quest = QuestManager.getInstance().getCurrentQuest();
		if (quest.completed) {
			clearHud();
		} else {
			ItemGroup items = overlayStyle;
			items.clear();

			// All sprites are anchored at the actor's screen position for its render mode.
			float[] position = toScreenCoords(getRenderMode());

			// frameWidth is the width of the first module of frame 184 in sprite 7; offsets use
			// three quarters of it, so 40 gives 30.
			int frameWidth = SpriteLoader.getSprite(7).getModuleWidth(SpriteLoader.getSprite(7).getModuleIdAt(184, 0));

			if (targetReached)
			{
				Sprite sprite = new Sprite(7, 535);
				// The reached sprite is shifted right by the offset, sprite 135 is shifted by
				// minus the offset in y, and the icon sits on the anchor.
				sprite.translate((int)position[0] + frameWidth * 3 / 4, (int)position[1], (int)position[2]);
				items.addItem(sprite, false, false);
			}

			Sprite sprite = new Sprite(7, 135);
			sprite.translate((int)position[0], (int)position[1] - frameWidth * 3 / 4, (int)position[2]);
			items.addItem(sprite, false, false);


			Sprite iconSprite = new Sprite(7, 184);
			iconSprite.translate((int)position[0], (int)position[1], (int)position[2]);
			items.addItem(iconSprite, false, false);


		}
	}

	private void clearHud()
	{
		ItemGroup items = overlayStyle;
		items.clear();
	}

	public static float getPanelWidth()
	{
		return OdsTables.getTableFloat(17);
	}

	public static float getPanelHeight()
	{
		return OdsTables.getTableFloat(16);
	}

	public static float getPanelPadding()
	{
		return OdsTables.getFloatValue(0, 65, 56);
	}

	@Override
	public final void select(int time)
	{
		super.select(time);
		// Because firstFrame is cleared, the HUD is built only once, and later resource changes do
		// not redraw it from here.
		if (firstFrame)
		{
			firstFrame = false;
			Quest quest = QuestManager.getInstance().getCurrentQuest();
			if (quest.getObjective(0).findActiveElement().getTemplateId() == 152)
			{
				int i = quest.getObjective(0).findActiveElement().getParam(1);
				int j = Resources2.getResourceAmount(quest.getObjective(0).findActiveElement().getParam(0));
				// Holding exactly the target counts as reached, for example 5 held against 5.
				if (j >= i)
					drawHud(true);
				else
					drawHud(false);
			}
			else
				drawHud(false);
			if (quest.completed)
				clearHud();
		}
	}

	@Override
	public final int getSaveType()
	{
		return 8;
	}

	@Override
	public final void showMenu()
	{
		changeState(new ModeBehavior(this));
		QuestManager.getInstance().resetQuestSlots();
	}
}
