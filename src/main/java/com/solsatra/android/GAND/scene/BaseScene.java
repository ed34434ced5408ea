/*
 * Shared base for city scenes that runs two per-frame passes over the current city's GameWorld.
 * update ticks the sprite and particle pools and, only when bloom is enabled, ticks each entity
 * list, sorts buildings once by Y, slows emitters closing on each other and updates the dialog and
 * swipe panel. draw calls updateAll, which calls updateEntity across the lists and queues overlays
 * onto numbered render layers. onEnter and onExit add and schedule removal of the scene as an
 * input listener, but only while the current city is the home city.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.accident.TouchHandler;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.EffectLayers;
import com.solsatra.android.GAND.render.OverlayLayer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SequenceController;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.ui.state.BaseAction;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.particle.ParticlePool;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public abstract class BaseScene extends BaseScreenState implements TouchHandler {
	
	protected InputState camera;
	
	public static void queueAll() {
		
		// In offscreen mode nothing is queued. Otherwise OverlayLayer goes on layers 110 and 122,
		// followed by each pending event on 122 in list order.
		if (RenderLayers.isOffscreenMode())
			return;
		
		ArrayList<Collectable> pendingEvents = CityManager.getInstance().currentCity.pendingEvents;
		
		RenderLayers.addDrawable(OverlayLayer.getInstance(), 110);
		RenderLayers.addDrawable(OverlayLayer.getInstance(), 122);
		
		int i = 0;
		for (int size = pendingEvents.size(); i < size; ++i) {
		
			RenderLayers.addDrawable(pendingEvents.get(i), 122);
		}
	}
	
	private static void updateList(ArrayList<GameEntity> list) {

		// The size is read once before the loop, so entities appended during the pass are not
		// visited until the next call.
		int j = 0;
		for (int size = list.size(); j < size; ++j) {
			
			list.get(j).updateEntity();
		}
	}
	
	/**
	 * Reached through draw. Calls updateEntity on each entity list, then queues meshes, dialog,
	 * selection path, accident and board drawables onto their layers.
	 */
	public final void updateAll() {
		
		GameWorld world = CityManager.getInstance().currentCity;
		
		world.weatherFx.draw();
		GameWorld.renderEffectModels();
		
		updateList(world.characters);
		updateList(world.factories);
		updateList(world.cities);
		
		// Scaled, highlighted and special buildings, jobs, sprites, effects and annotations are
		// processed only outside offscreen mode; jobs are also skipped while the world is paused.
		if (!RenderLayers.isOffscreenMode()) {
			
			updateList(world.scaledBuildings);
			updateList(world.getHighlightList(false));
			updateList(world.specialBuildings);
			
			if (!world.paused) {

				updateList(world.jobs);
			}

			updateList(world.sprites);
			updateList(world.effects);
			updateList(world.annotations);
		}
		
		updateList(world.movingEntities);
		updateList(world.decorations);
		
		TileManager.drawTiles();
		
		int i = 0;
		for (int size = world.buildings.size(); i < size; ++i) {

			// The cast requires every entry of buildings to be a Unit; any other GameEntity would
			// throw ClassCastException.
			Unit unit = (Unit) world.buildings.get(i);
			
			// The pending building is skipped here and handled once, after all other buildings. In
			// offscreen mode every other building's alpha is first set to 255.
			if ((unit != world.pendingBuilding)) {
			
				if (RenderLayers.isOffscreenMode()) {

					unit.setAlphaValue(255);
				}
				unit.updateEntity();
			}
		}
		
		if (world.pendingBuilding != null) {

			world.pendingBuilding.updateEntity();
		}
		
		if (!RenderLayers.isOffscreenMode()) {

			queueAll();
		}

		RenderLayers.addDrawable(world.overlayMesh, 108);
		
		// The overlay mesh is always queued on 108, but the route mesh goes on 109 only while it
		// has a target.
		if (world.routeMesh.target != null) {
			
			RenderLayers.addDrawable(world.routeMesh, 109);
		}
		
		// The condition reduces to "tutorial off, or antialiasLevel above 0", so the dialog stays
		// off layer 115 only when the tutorial is on and antialiasLevel is 0.
		if ((GameConfig.tutorialEnabled && DeviceProfile.antialiasLevel > 0) || !GameConfig.tutorialEnabled) {
			
			if (world.dialog != null) {

				RenderLayers.addDrawable(world.dialog, 115);
			}
		}
		
		SequenceController selectionPath = world.selectionPath;
		// An active selection path queues its tween on 116; the timeline goes on 106 only if
		// autoRestart is also set.
		if (selectionPath.active) {
			
			RenderLayers.addDrawable(selectionPath.tween, 116);
		
			if (selectionPath.autoRestart) {

				RenderLayers.addDrawable(selectionPath.timeline, 106);
			}
		}
		
		// With the debug switch (motionBlurEnabled) on, the tile grid is queued twice, on layer 0x01
		// and again on 0x4F.
		if (DeviceProfile.motionBlurEnabled) {

			RenderLayers.addDrawable(world.cameraSettings, 0x01);
		}
		
		AccidentManager manager = AccidentManager.getInstance();
		if (manager.hasAccident()) {

			manager.currentAccident.draw();
		}
		
		BoardController board = world.getTerrain();
		
		// A frameIndex of -1 keeps the board effects off layer 0x02.
		if (board.effects.frameIndex != -1) {

			RenderLayers.addDrawable(board.effects, 0x02);
		} 
		
		if (board.swipePanel != null) {

			RenderLayers.addDrawable(board.swipePanel, 116);
		}
				
		if (DeviceProfile.motionBlurEnabled) {

			RenderLayers.addDrawable(world.cameraSettings, 0x4F);
		}
	}
	
	public final InputState getCamera() {

		return camera;
	}

	@Override
	public void update(int diff) {
		
		GameWorld world = CityManager.getInstance().currentCity;
		
		SpritePool.updateAll(diff);
		ParticlePool.updateAll(diff);
		// Everything past the two pool updates runs only when bloomEnabled is set.
		if (DeviceProfile.bloomEnabled) {
			
			// The phase is the frame counter modulo the flicker period; for example, counter 25
			// with period 10 gives 5.
			GameWorld.flickerPhase = (GLLib.frameCounter % GameWorld.flickerPeriod) % GameWorld.flickerPeriod;
			
			// Pending events are selected from last to first.
			for (int i = world.pendingEvents.size() - 1; i >= 0; --i) {
				
				world.pendingEvents.get(i).select(diff);
			}
			
			boolean trailEffects = GameConfig.trailEffects;
			
			GameWorld.tickList(world.buildings, diff);
			
			//sort the buildings by descending Y, only once
			if (!GameWorld.needsRedraw) {

				// The flag is set before sorting, so the sort runs only on frames that begin with
				// needsRedraw false.
				GameWorld.needsRedraw = true;
				ArrayList<GameEntity> buildings = world.buildings;
				
			    int size = buildings.size() - 1;
			    int i, j;
			    boolean hasSwap;
			    
			    // Loop through the whole array
			    for (i = 0; i < size; i++) {
			       hasSwap = false;
			       // Loop to the last item that has not been moved
			       // to its final position
			       for (j = 0; j < size-i; j++) {
			          // An adjacent pair is swapped when the later Y is larger, so larger Y moves
			          // to the front. Trace with Y values [1,3,2]: the first pass gives [3,1,2]
			          // and then [3,2,1], and the second pass makes no swap and exits. Equal Y
			          // values are never swapped, so ties keep their order. An empty or
			          // one-element list skips the loop.
			          if (buildings.get(j+1).getY() > buildings.get(j).getY()) {
			             Collections.swap(buildings, j, j+1);
			             hasSwap = true;
			          }
			       }

			       // Terminate the loop early if no changes were made
			       if (hasSwap == false) {
			          break;
			       }
			    }
			}
			
			GameWorld.tickList(world.characters, diff);
			GameWorld.tickList(world.cities, diff);
			
			TrafficManager manager = TrafficManager.getInstance();
			// Sprites are ticked only while TrafficManager is active, and jobs only when the world
			// is unpaused and SpawnManager has started.
			if (manager.active) {

				GameWorld.tickList(world.sprites, diff);
			}

			GameWorld.tickList(world.specialBuildings, diff);
			GameWorld.tickList(world.ornaments, diff);
			GameWorld.tickList(world.scaledBuildings, diff);
			
			if (!world.paused && SpawnManager.getInstance().started) {
				
				GameWorld.tickList(world.jobs, diff);
			}
			
			GameWorld.tickList(world.effects, diff);
			GameWorld.tickList(world.annotations, diff);

			GameWorld.tickList(world.factories, diff);
			GameWorld.tickList(world.decorations, diff);
			GameWorld.tickList(world.movingEntities, diff);
			
			if (world.pendingBuilding != null) {

				// The pending building additionally gets select(diff) after every list has been
				// ticked.
				world.pendingBuilding.select(diff);
			} 

			EffectLayers weatherFx = world.weatherFx;
			CameraController cameraController = CityManager.getInstance().cityView;
			
			for(int i = 0;(i < weatherFx.slots.length) ;i++) {
				// Each weather slot's enabled flag records whether its node collides with the city
				// view. This requires enabledFlags to be at least as long as slots.
				weatherFx.enabledFlags[i] = GeomUtil.checkCollisionIndexed(weatherFx.slots[i].node, cameraController, weatherFx.slots[i].nodeIndex);
			}
			
			// Prop visibility is refreshed only with antialiasing enabled; otherwise propVisible
			// keeps its earlier values.
			if(GameConfig.antialiasEnabled) {
			for(int i = 0;(i < weatherFx.props.length)  ; i++) {
				weatherFx.propVisible[i] = GeomUtil.checkCollision(weatherFx.props[i].node, cameraController);
			}
			}
										
			// The emitter pass runs unless water reflection is enabled and the camera is being
			// dragged at the same time.
			if (!DeviceProfile.waterReflectionEnabled || !CameraController.getDragging()) {

				PathRouter pathRouter = PathRouter.getInstance();
				int i = 0, j = 0;
				
				int size = pathRouter.emitters.size();
				// Each unordered pair is checked once with i < j, so 4 emitters give 6 checks.
				for (; i < size - 1; ++i) {

					for (j = i + 1; j < size; ++j) {

						ParticleEmitter move1 = pathRouter.emitters.get(i);
						ParticleEmitter move2 = pathRouter.emitters.get(j);
						
					    float collisionDistance = 1000;
						float distance = GeomUtil.distanceBetween(move1.getX(), move1.getY(), move2.getX(), move2.getY());
						
						if (distance < collisionDistance) {

							// Pairs closer than 1000 units are considered only when neither
							// emitter's current state is a BaseAction.
							if (!(move1.getCurrentState() instanceof BaseAction)
									&& !(move2.getCurrentState() instanceof BaseAction)) {

								// diff1 is the distance from move1's last position to move2 minus
								// the current distance. A positive value means move1 has moved
								// toward move2; diff2 is the same measure for move2.
								float diff1 = GeomUtil.distanceBetween(move1.lastX, move1.lastY, move2.getX(), move2.getY()) - distance;
								float diff2 = GeomUtil.distanceBetween(move2.lastX, move2.lastY, move1.getX(), move1.getY()) - distance;

								// When only one emitter is approaching, that one is slowed. The
								// scale is distance over 1000, so a distance of 250 gives 0.25.
								if (diff1 > 0 && diff2 < 0) {

									move1.setDurationScale(distance / collisionDistance);
								} else if (diff1 < 0 && diff2 > 0) {

									move2.setDurationScale(distance / collisionDistance);
								} else {

									// If neither is approaching, nothing changes. Otherwise an
									// already slowed move1 is scaled again. If move2 is already
									// slowed, move2 is scaled. When neither is slowed and both
									// approach, the faster one is scaled: diff1 30 and diff2 10 at
									// distance 500 set move1 to 0.5, and ties go to move2. If one
									// diff is 0 while the other is positive, neither emitter
									// changes.
									if (diff1 <= 0 && diff2 <= 0) {

										continue;
									} else if (move1.slowed) {

										move1.setDurationScale(distance / collisionDistance);
										continue;
									} else if (!move2.slowed) {

										if (diff1 > 0 && diff2 > 0) {

											if (diff1 > diff2) {

												move1.setDurationScale(distance / collisionDistance);
												continue;
											}
										} else {

											continue;
										}
									}

									move2.setDurationScale(distance / collisionDistance);
								}
							}
						}
					}
				}
				
				// Uses the same tutorial and antialias test as the dialog layer in updateAll.
				if (((GameConfig.tutorialEnabled && DeviceProfile.antialiasLevel > 0) || !GameConfig.tutorialEnabled) && world.dialog != null) {

					world.dialog.select(diff);
				}
				
				if ((!RenderLayers.isOverlayEnabled())) {

					BoardController board = world.getTerrain();
					// The swipe is cancelled while the city view is panning and InputManager is
					// not active.
					if (CityManager.getInstance().cityView.panning && !InputManager.isActive()) {

						board.cancelSwipe();
					}
					
					if (board.swipePanel != null) {

						board.swipePanel.update(diff);
						// The panel scale is set to the reciprocal of the view scale.
						board.swipePanel.setScale(1 / CityManager.getInstance().cityView.getScale());
					}
				} 
			}
		}
	}
	
	@Override
	public final void onMessage(GroupNode node) {
	}

	public final void setCamera(InputState camera) {

		this.camera = camera;
	}
	
	public void onLoadData(JSONObject json, int offset) {
	}

	@Override
	public boolean onTouchDown(float x, float y) {

		return false;
	}

	@Override
	public void draw() {
		
		// The draw pass for every subclass that keeps this method runs entirely through updateAll.
		updateAll();
	}

	@Override
	public boolean onTouchMove(float x, float y) {

		return false;
	}

	@Override
	public final void onGestureBegin(RecordStore store) {
	}
	
	@Override
	public boolean onTouchUp(float x, float y) {

		return false;
	}

	@Override
	public void onEnter() {

		CityManager manager = CityManager.getInstance(); 
		// Registration here and removal in onExit line up only if the current city is the home
		// city at both calls.
		if (manager.homeCity == manager.currentCity) {
			
			InputManager.addListenerAtFront(this);
		}
	}

	@Override
	public final void onGestureEnd(RecordStore store) {
	}

	@Override
	public void onExit() {
		
		CityManager manager = CityManager.getInstance(); 
		if (manager.homeCity == manager.currentCity) {
			
			InputManager.scheduleRemoval(this);
		}
	}

	@Override
	public String toString() {

		// Returns the runtime subclass's simple name, not "BaseScene".
		return this.getClass().getSimpleName();
	}
}
