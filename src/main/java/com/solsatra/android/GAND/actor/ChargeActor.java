package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.BoardFillState;
import com.solsatra.android.GAND.scene.PassiveActionState;
import com.solsatra.gllib.GLLib;

public final class ChargeActor extends BoardActor
{
	@Override
	public final void attach(GameWorld world, float x, float y, float z)
	{
		super.attach(world, x, y, z);
		registerTile();
	}

	@Override
	public final void setLevel(int level)
	{
		super.setLevel(level);
		// Every level change rebuilds the behavior.
		initComponents();
	}

	@Override
	public final void tickStyle(int time)
	{
		super.tickStyle(time);
	}

	@Override
	public final void initComponents()
	{
		BaseActionState behavior;
		// super.setLevel is used here because this class's setLevel calls initComponents again and
		// would recurse.
		if (computeMask(17) == 1)
			super.setLevel(1);
		// A level above 0 takes the actor out of the queue and makes it fill the board.
		// Otherwise it stays passive.
		if (GLLib.decodeInt(mode) > 0)
		{
			removeFromQueue();
			behavior = new BoardFillState(this);
		}
		else
			behavior = new PassiveActionState(this);
		changeState(behavior);
		enqueueState(behavior);
	}

	@Override
	public final int getSaveType()
	{
		return 5;
	}

	@Override
	protected final int getSpriteId()
	{
		// An occupied tile shows sprite 532.
		return !tile.isBusy() ? 532 : super.getSpriteId();
	}

	@Override
	public final void attachTo(BoardTile boardTile)
	{
		// The tile links back to this actor. A repeatable actor marks the tile special, and
		// otherwise captures it.
		boardTile.link = this;
		if (isRepeatable())
			boardTile.markSpecial();
		else
			boardTile.setCaptured();
	}
}
