package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;

import java.util.ArrayList;

/**
 * Runs a tween between two tiles and starts it again each time it completes
 * while the controller is active.
 */
public final class SequenceController implements TweenListener {
	// Whether the controller is currently active
	public boolean active = false;
	// Tween driving the position/acceleration values
	public MarkerSprite tween = new MarkerSprite();
	public PathHint timeline = new PathHint();
	// Nodes visited during the tween path
	public ArrayList<BoardTile> visitedNodes = new ArrayList<BoardTile>();
	// Start tile of the path
	public BoardTile startNode;
	// End tile of the path
	public BoardTile endNode;
	/**
	 * Recomputed from tileMap.quadrant(startNode, endNode) on every start of the tween.
	 */
	public int pathLength;
	public boolean autoRestart = true;
	
	@Override
	public void onComplete(Tween tween) {
		// Only active is checked here. Clearing it lets the running tween finish without starting
		// again.
		if (this.active) {
			// Restart the tween
			this.startTween();
		}
	}

	/**
	 * Resets the visited nodes to the start tile and starts the tween from the
	 * tween's start position.
	 */
	public final void startTween() {
		// Needs a current city, and startNode and endNode must be set before the first start.
		TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
		this.pathLength = tileMap.quadrant(this.startNode, this.endNode);
		this.visitedNodes.clear();
		this.visitedNodes.add(this.startNode);
		// Position is reset from velocity, so every loop starts from the same point.
		this.tween.position.copy(this.tween.velocity);
		// Passing this as the listener is what makes onComplete fire and repeat the loop.
		GeomUtil.startTweenObjects(this.tween.position, this.tween.acceleration,
				0, 0, 3000.0F, 0.0F, this);
	}
}
