/*
 * Common state for a moving piece: input hooks report not handled, update advances the piece and
 * makes special pieces bob above their tile, and draw queues the piece's layers for rendering.
 * Subclasses reach the piece through getActor and its host stage through getAction, both by
 * casting owner.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.stage.GameStage;

public class ActorBehavior extends BaseActionState {
	public ActorBehavior(MovingPiece e) {
		super(e);
	}

	protected final GameStage getAction() {
		return ((MovingPiece) owner).getHost();
	}
	public final MovingPiece getActor() {
		return (MovingPiece) owner;
	}

	@Override
	public  boolean isPressed() {
		return false;
	}

	@Override
	public boolean isHeld() {
		return false;
	}

	@Override
	public  boolean isReleased() {
		return false;
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

    @Override
    public void update(int deltaMs) {
		// Base update must run each frame for the piece to advance; subclasses that skip
		// super.update also skip updateState.
		MovingPiece actor = (MovingPiece)owner;
		actor.updateState(deltaMs);
		if (actor.specialPiece) {
			// special pieces hover above their tile
			int offset = 70 * actor.playerIndex;
			float amplitude;
			// Amplitude grows with player index: index 0 gives 0 and no bob, index 1 gives 70,
			// index 2 gives 140 * 1.5 = 210.
			if (actor.playerIndex > 1)
				amplitude = offset * 1.5F;
			else
				amplitude = offset;
			float height = GeomUtil.oscillate(1500, amplitude,
					amplitude);
			// The bob is added on top of the tile height taken from coords[5].
			float baseZ = actor.currentPiece.coords[5];
			actor.setZ(height + baseZ);
		}
	}

	@Override
	public final void draw() {
		// Nothing is queued when the piece is hidden, normal maps are off or the piece is on a
		// track.
		if (owner.visible
				&& DeviceProfile.normalMapsEnabled
				&& !((MovingPiece) owner).onTrack) {
			// The second argument is 79 plus the entity id, so each piece gets a different value.
			RenderLayers.addDrawable(((MovingPiece) owner).mainLayer, 79 + owner.entityId);
			if (((MovingPiece) owner).specialPiece
					&& DeviceProfile.lightingEnabled) {
				RenderLayers.addDrawable(((MovingPiece) owner).shadowBox, 106);
			}
			if (((MovingPiece) owner).hasShadow) {
				RenderLayers.addDrawable(((MovingPiece) owner).shadowSprite, 3);
			}
		}
	}

	@Override
	public final void onUpdate() {
	}

	@Override
	public final void onMessage(GroupNode msg) {
	
	}
}
