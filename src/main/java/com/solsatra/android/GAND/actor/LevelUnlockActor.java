/*
 * A path-following actor for a LevelScreen that starts in a DragState at z -35. When onDeath runs,
 * it raises the screen's bonus count by one, enables two option buttons and label 15, and writes a
 * numbered message into that label. Each refresh submits its main layer, and requestDrag submits
 * the separate fade renderer. registerWith queues the actor for removal on the level, and
 * moveToCompleted moves it from the level's bullet list to its brick list.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.render.FadeRenderer;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.ui.state.DragState;
import com.solsatra.android.GAND.screen.OptionsMenu;

import java.util.ArrayList;

public final class LevelUnlockActor extends PathFollower
{
	private FadeRenderer dragHandler;

	public LevelUnlockActor(LevelScreen screen)
	{
		super(2, screen);
		this.dragHandler = new FadeRenderer(this);
		this.setZ(-35.0F);
		this.changeState(new DragState(this));
	}

	@Override
	protected final void onDeath()
	{
		LevelScreen level = this.level;
		int i = level.bonusEarned.getValue() + 1;
		level.setBonusEarned(i);
		OptionsMenu menu = OptionsMenu.getInstance();
		menu.getChildButton(14).setActive(true);
		menu.getChildButton(13).setActive(true);
		menu.getLabel(15).setActive(true);
		// appendNumber places the new count into text entry 16800; for example, a count of 2
		// becomes 3 and 3 is shown. The parts list and the built string both go to label 15.
		MessageBuilder message = TextManager.getTextHolder(16800).appendNumber(i, 1);
		ArrayList<TextArg> parts = message.parts;
		String text = message.build();
		menu.getLabel(15).setItemsAndText(16800, parts, text);
		// levelStats is static, so it counts these deaths per entityId across screens, and
		// entityId must be a valid index into it.
		LevelScreen.levelStats[this.entityId]++;
	}

	@Override
	public final void refreshVisual()
	{
		this.updateColor();
		NodeRenderer layer;
		// Copies the actor's alpha into the layer before submitting it; an alpha of 255 picks
		// layer 3, and any other alpha picks 108.
		RenderLayers.addDrawable(layer = this.mainLayer, (layer.alpha = this.alpha) == 255?3:108);
		this.updateItems();
	}

	public final void requestDrag()
	{
		RenderLayers.addDrawable(this.dragHandler, 3);
	}

	public final void registerWith()
	{
		LevelScreen level;
		(level = this.level).queueRemoval(this);
	}

	public final void moveToCompleted()
	{
		LevelScreen level;
		(level = this.level).activeBullets.remove(this);
		level.activeBricks.add(this);
	}
}
