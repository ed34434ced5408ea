/*
 * Holds the one shared city context: the home city, the city on screen, the camera and the
 * off-screen view, created lazily through getInstance. loadCityData builds a GameWorld from a
 * packed command resource, either applying point, rectangle and effect commands directly or
 * handing them to the level's script run. visitFriendCity uses it to build friend cities, and both
 * it and returnToHomeCity swap currentCity, tearing down the outgoing city's screen, spawns and
 * traffic before setting up the incoming one. tick and draw work on currentCity every frame, so it
 * and cityView must be set before either is called.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.tutorial.TutorialState;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.render.ImageRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.scene.HitTestState;
import com.solsatra.android.GAND.scene.ResultState;
import com.solsatra.android.GAND.scene.ScratchRewardState;
import com.solsatra.android.GAND.scene.VideoBubbleScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.social.CityLoader;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.SpriteData;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.pack.PackFacade;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

public final class CityManager
{
	/**
	 * Ticked first in tick; its currentCity.active flag decides whether draw adds the loading
	 * icon.
	 */
	public CityLoader friendManager = new CityLoader();
	
	public GameWorld homeCity = null;
	/**
	 * Equals homeCity while the player is at home and differs during a friend visit; that identity
	 * test chooses how the outgoing city is torn down.
	 */
	public GameWorld currentCity = null;
	
	public CameraController cityView = null;
	public OrthoCamera renderer = null;
	
	public ImageRenderer tileMapView;
	
	private static CityManager instance = null;

	/**
	 * Parses the command stream in two passes: the first only counts commands by skipping over
	 * each one, the second copies each command into its own short array that keeps the 4-short
	 * header and the count short. With applyCommands true, three command kinds are interpreted
	 * here by their position in the stream; with false the level runs its script instead.
	 */
	public static GameWorld loadCityData(boolean applyCommands, int resourceIndex)
	{
		GameWorld level = new GameWorld(applyCommands);
		PackFacade.openPack("/CITYDATA");
		byte[] rawData = PackFacade.manager.readResource(resourceIndex, null);
		// The last byte is excluded from the scan, so a single trailing byte cannot start another
		// command.
		int size = PackFacade.getResourceSize(resourceIndex) - 1;
		PackFacade.manager.close();
		ByteReader buffer = new ByteReader(rawData);
		int commandCount = 0;
		// Each command: 8-byte header, a short count, then that many shorts
		while (buffer.pos < size)
		{
			commandCount ++;
			// readShort moves past the count, then the payload of count shorts is skipped as
			// count*2 bytes; a count of 3 makes the whole command 8 + 2 + 6 = 16 bytes.
			buffer.skip(8);
			buffer.skip(buffer.readShort() << 1);
		}
		buffer.pos = 0;
		level.scriptCommands = new short[commandCount][];
		for (int i = 0; i < commandCount; ++ i)
		{
			// The count is peeked without moving pos; adding 5 covers the 4 header shorts and the
			// count itself, so a count of 3 gives an 8-short array.
			int cmdLength = buffer.peekShort(buffer.pos + 8);
			cmdLength += 5;
			
			level.scriptCommands[i] = new short[cmdLength];
			for (int j = 0; j < cmdLength; ++ j)
			{
				try
				{
					level.scriptCommands[i][j] = buffer.readShort();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
		if (applyCommands)
		{
			for (int i = 0; i < level.scriptCommands.length; ++ i)
			{
				short[] cmd = level.scriptCommands[i];
				// Commands are matched by their first value and then by their index i in the
				// stream, so reordering the resource changes what each command means.
				switch (cmd[0])
				{
					case 0x21:
						if (i == 0)
						{
							// The y value is doubled on load: cmd[2]=10 and cmd[3]=20 give
							// Point2(10, 40).
							level.keyPoints.add(0, new Point2(cmd[2], cmd[3] << 1));
						}
						else if (i == 1)
						{
							level.keyPoints.add(1, new Point2(cmd[2], cmd[3] << 1));
						}
						else if (i >= 0xbb && i <= 0xc4)
						{
							level.spawnPoints.add(new Point2(cmd[2], cmd[3] << 1));
						}
						else if (!GameWorld.parseAuroraCommand(i, cmd))
						{
							GLLib.debugLog("Point from aurora (id = " + i + ") isnt parsed!");
						}
						break;
					case 0x20:
						switch (i)
						{
							// Rectangle corners come from cmd[2],cmd[3] and cmd[5],cmd[6], with y
							// doubled; this index writes into the shared camera, so
							// getInstance().cityView must already exist when commands are applied.
							case 0x1ec:
								CityManager.getInstance().cityView.setViewport(cmd[2],
										cmd[3] << 1, cmd[5], cmd[6] << 1);
								break;
							case 0x1ed:
								level.setTileBounds(cmd[2], cmd[3] << 1, cmd[5],
										cmd[6] << 1);
						}
						break;
					case 0x22:
						// Indices 0xa6 through 0xba pass their own index and all others pass -1;
						// the last argument is true only for index 0xba.
						if (i >= 0xa6 && i <= 0xba)
						{
							GameWorld.applyAuroraEffect(cmd, i, true, i == 0xba);
						}
						else
						{
							GameWorld.applyAuroraEffect(cmd, -1, true, i == 0xba);
						}
						break;
				}
			}
		}
		else
		{
			level.runScript();			
		}
		return level;
	}
	
	/**
	 * Called by getInstance only when no instance exists yet.
	 */
	private static synchronized void createInstance()
	{
		instance = new CityManager();
	}
	
	public static final CityManager getInstance()
	{
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}

	/**
	 * Refreshes upgrade menu items 4, 3 and 6; both city switches finish with this call.
	 */
	private static void resetState()
	{
		UpgradeMenu2 menu = UpgradeMenu2.getInstance();
		menu.onItemChanged(4);
		menu.onItemChanged(3);
		menu.onItemChanged(6);
	}
	
	/**
	 * hasLock reports whether this is positive; resetLockCount sets it to zero in one step
	 * whatever its value.
	 */
	public int lockCount = 0;
	
	public final void resetLockCount()
	{
		lockCount = 0;
	}
	
	/**
	 * Loads five tile layers, 0 to 4, each from three consecutive resources starting at 3, so
	 * layer 2 takes resources 9, 10 and 11. The third resource is passed as null when fogEnabled
	 * is set, and every layer shares fixed texture 56; the pack is closed once after all five.
	 */
	public static void loadTileLayers()
	{
		PackFacade.openPack("/TILEMAPS");
		SpriteData.init(GLLib.getScreenWidth(), GLLib.getScreenHeight(), 128, 64);
		Sprite sprite = SpriteLoader.getFixedTexture(56);
		SpriteData.load(0, PackFacade.manager.readResource(3, null), PackFacade.manager.readResource(4, null), ((GameConfig.fogEnabled) ? null : (PackFacade.manager.readResource(5, null))), sprite, 16, 0, 0);
		SpriteData.load(1, PackFacade.manager.readResource(6, null), PackFacade.manager.readResource(7, null), ((GameConfig.fogEnabled) ? null : (PackFacade.manager.readResource(8, null))), sprite, 16, 0, 0);
		SpriteData.load(2, PackFacade.manager.readResource(9, null), PackFacade.manager.readResource(10, null), ((GameConfig.fogEnabled) ? null : (PackFacade.manager.readResource(11, null))), sprite, 16, 0, 0);
		SpriteData.load(3, PackFacade.manager.readResource(12, null), PackFacade.manager.readResource(13, null), ((GameConfig.fogEnabled) ? null : (PackFacade.manager.readResource(14, null))), sprite, 16, 0, 0);
		SpriteData.load(4, PackFacade.manager.readResource(15, null), PackFacade.manager.readResource(16, null), ((GameConfig.fogEnabled) ? null : (PackFacade.manager.readResource(17, null))), sprite, 16, 0, 0);
		PackFacade.manager.close();
	}
	
	/**
	 * The camera is updated, eased to the ground height and clamped before the city updates, so the city sees the
	 * final view for this frame. Saves are flushed last.
	 */
	public final void tick(int deltaTime)
	{
		friendManager.update(deltaTime);
		cityView.update(deltaTime);
		cityView.snapHeight(deltaTime);
		cityView.clampPan();
		// Tile updates are skipped while an overlay is enabled; the city itself still updates.
		if (!RenderLayers.isOverlayEnabled())
		{
			TileManager.updateAll();
		}
		currentCity.update(deltaTime);
		SaveManager.flushSaves();
	}
	
	/**
	 * Switches to a friend's city and returns true only when the switch happened; a null,
	 * non-local or unloadable entry is logged and leaves currentCity unchanged. Fake entries are
	 * built from resource 2 with commands applied, saved ones from resource 1 by running the
	 * script and then restoring the decoded save over it.
	 */
	public final boolean visitFriendCity(CityEntry entry, boolean giftFromCity)
	{
		boolean defaultCity = false;
		if (entry == null)
		{
			GLLib.debugLog("No Friend");
		}
		else if (!entry.isLocal())
		{
			GLLib.debugLog("No City Data");
		}
		else
		{
			if (entry.fake)
			{
				entry.city = getInstance().loadCityData(true, 2);
				entry.city.enterLevel(true, 2, false);
				entry.city.loadBuildingsFromScript(false);
				// The commands are dropped once buildings have been read from them; later steps
				// work on the built state.
				entry.city.scriptCommands = null;
				entry.city.refreshUpgrades(true);
				entry.city.drawHighlights();
			}
			else if (entry.citySave != null)
			{
				// Reset so an earlier failure does not block this attempt.
				entry.loadFailed = false;
				try
				{
					byte[] saveData = GLLib.decodeBytes(entry.citySave);
					// citySave is cleared before loading, so a failed decode is not retried with
					// the same data.
					entry.citySave = null;
					entry.city = getInstance().loadCityData(false, 1);
					entry.city.enterLevel(false, 0, false);
					ByteArrayInputStream dataInputStream = new ByteArrayInputStream(saveData);
					DataInputStream inputStream = new DataInputStream(dataInputStream);
					RecordStore libStore = new RecordStore();
					libStore.load(inputStream);
					entry.city.loadState(libStore, true);
					// Tile records sit under 44 consecutive ids, 28163 to 28206, one per tile in
					// TileManager order.
					for (int i = 0; i < 44; ++i)
					{
						TileManager.getTiles().get(i).load(libStore.get(28163 + i).getRecords(), entry.city, true);
					}
					entry.city.getTerrain().loadGems(libStore);
					entry.city.tileMap.refresh(entry.city);
					entry.city.loadCities(libStore, false);
					entry.city.drawHighlights();
				}
				catch (Exception e)
				{
					// Any exception while restoring marks the entry failed, so the switch below is
					// refused.
					entry.loadFailed = true;
					e.printStackTrace();
				}
			}
			if (entry.city == null || entry.loadFailed)
			{
				GLLib.debugLog("No City");
			}
			else
			{
				// Taken before currentCity changes, so it records whether the player is leaving
				// the home city; it selects the stats id below.
				int isHomeCity = (homeCity == currentCity) ? 1 : 0;
				if (currentCity != null && !GameConfig.sfxActive)
				{
					currentCity.setHighlights(false);
					SpawnManager.getInstance().started = false;
					TrafficManager.getInstance().stop();
					EventRewardDispatcher.getInstance();
					EventRewardDispatcher.clearFloatingItems();
					// The home city stays loaded and only gets a new screen, so returnToHomeCity
					// can reuse it; a friend city being left is exited, released and unloaded.
					if (homeCity == currentCity)
					{
						currentCity.setScreen(new HitTestState());
					}
					else
					{
						NoticeManager noticeMgr = NoticeManager.getInstance();
						TierEntry notice = new TierEntry();
						notice.label = TextManager.getText(6153);
						noticeMgr.dispatchTo(5, notice);
						currentCity.currentScreen.onExit();
						currentCity.releaseResources();
						currentCity.unload();
						TileManager.resetRenderers();
					}
				}
				currentCity = entry.city;
				currentCity.buildRoadDecor(entry.fake);
				int spawnPointId;
				int menuFlag;
				// A fake city with no home yet uses spawn point 0 and reports nothing; a fake city
				// with a home uses point 1; a saved friend city uses point 6. The last two report
				// the visit.
				if (entry.fake)
				{
					if (homeCity == null)
					{
						spawnPointId = 0;
						menuFlag = 0;
					}
					else
					{
						spawnPointId = 1;
						menuFlag = 1;
					}
				}
				else
				{
					spawnPointId = 6;
					menuFlag = 1;
				}
				if (menuFlag != 0)
				{
					StatsReporter.trackSectionEvent((isHomeCity != 0) ? 231680 : 247501, 247501);
				}
				Point2 spawnPt = currentCity.getSpawnPoint(spawnPointId);
				cityView.setPan(spawnPt.x, spawnPt.y);
				SpritePool.setGEnabled(false);
				ArrayList<GameEntity> buildings = currentCity.buildings;
				int buildingCount = buildings.size();
				GLLib.debugLog("DevDebug: Constructions Size = " + buildingCount);
				int randomIndex = -1;
				// Starts at a random building and, while its mask 26 value is 10 or 12, steps
				// forward with wraparound, giving up after buildingCount tries. With 5 buildings,
				// a start at 3 and buildings 3 and 4 excluded, it probes 4, wraps to 0 and picks
				// 0.
				if (giftFromCity && !entry.isGiftCollected() && buildingCount > 0)
				{
					randomIndex = GeomUtil.randomInt(0, buildingCount - 1);
					Unit building = (Unit)buildings.get(randomIndex);
					int tries = 0;
					while (building.computeMask(26) == 10 || building.computeMask(26) == 12)
					{
						if (++ tries >= buildingCount)
						{
							randomIndex = -1;
							break;
						}
						randomIndex ++;
						if (randomIndex >= buildingCount)
						{
							randomIndex = 0;
						}
						building = (Unit)buildings.get(randomIndex);
					}
				}
				// Every building becomes non-interactive; only the chosen one gets the scratch
				// reward state and the rest get the result state.
				for (int i = 0; i < buildingCount; ++ i)
				{
					Unit building = (Unit)buildings.get(i);
					building.setInteractive(false);
					if (i == randomIndex)
					{
						GLLib.debugLog("Gift above construction: " + building.computeMask(27));
						building.changeState(new ScratchRewardState(building, entry));
					}
					else
					{
						building.changeState(new ResultState(building));
					}
				}
				currentCity.refreshVisibility();
				SpawnManager.getInstance().refillOnce(currentCity, true);
				TrafficManager.getInstance().start();
				EventRewardDispatcher.getInstance().applyBonusesForItems(currentCity);
				// Entered here and left by returnToHomeCity.
				PointcutsManager.getInstance().changeSection("friend_city");
				resetState();
				defaultCity = true;
			}
		}
		return defaultCity;
	}
	
	public final void draw()
	{
		// The off-screen path replaces the normal screen draw, loading icon included; the tile
		// drawing after it runs on either path when motion blur is on.
		if (GameConfig.tutorialEnabled && currentCity.rendered && DeviceProfile.godRaysEnabled)
		{
			GameWorld.drawOffscreen();
		}
		else
		{
			CityLoader cityLoader = friendManager;
			if (cityLoader.currentCity.active)
			{
				RenderLayers.addDrawable(cityLoader.loadingIcon, 120);
			}
			currentCity.currentScreen.draw();
		}
		if (DeviceProfile.motionBlurEnabled)
		{
			TileManager.drawTiles();
		}
	}
	
	public final void centerOnCity(GameWorld city)
	{
		Point2 focus = city.getSpawnPoint(6);
		cityView.setPan(focus.x, focus.y);
	}
	
	/**
	 * Does nothing without a home city. Coming back from a friend city it repeats the teardown
	 * used by visitFriendCity, then reloads the home tile map, re-centres on spawn point 6 and
	 * restarts spawns, traffic, bonuses and tutorial bookkeeping; called while already home, it
	 * skips the teardown and reruns the setup.
	 */
	public final void returnToHomeCity()
	{
		if (homeCity != null)
		{
			if (currentCity != null && currentCity != homeCity)
			{
				NoticeManager noticeMgr = NoticeManager.getInstance();
				TierEntry notice = new TierEntry();
				notice.label = TextManager.getText(6153);
				noticeMgr.dispatchTo(5, notice);
				SpawnManager.getInstance().started = false;
				TrafficManager.getInstance().stop();
				EventRewardDispatcher.getInstance();
				EventRewardDispatcher.clearFloatingItems();
				currentCity.setHighlights(false);
				currentCity.currentScreen.onExit();
				currentCity.releaseResources();
				currentCity.unload();
				TileManager.resetRenderers();
			}
			currentCity = homeCity;
			TileManager.loadTileMap(currentCity, false, true);
			Point2 center = currentCity.getSpawnPoint(6);
			cityView.setPan(center.x, center.y);
			cityView.viewDirty = true;
			currentCity.setScreen(new VideoBubbleScreen());
			SpritePool.setGEnabled(true);
			currentCity.setHighlights(true);
			SpawnManager.getInstance().refillOnce(currentCity, true);
			TrafficManager.getInstance().start();
			EventRewardDispatcher.getInstance().applyBonusesForItems(currentCity);
			AccidentManager.getInstance().resumeBy(12);
			TutorialState.getInstance();
			TutorialState.markDirty();
			TutorialState.getInstance();
			TutorialState.clearPendingEntries();
			PointcutsManager.getInstance().exitSection("friend_city");
			GameScreen.setEnabled(true);
			resetState();
		}
	}
	
	/**
	 * Creates the off-screen view once: one branch allocates its own screenWidth × screenHeight
	 * pixel array, the other wraps Sprite's shared temp buffer. When soundEffectsLoop is set
	 * nothing is created, so tileMapView must already exist on that path.
	 */
	public final void ensureTileMapView()
	{
		if (!GameConfig.soundEffectsLoop)
		{
			if (tileMapView == null)
			{
				if (GameConfig.tutorialEnabled && GameConfig.cameraInvert)
				{
					tileMapView = new ImageRenderer(new Texture(new int[GameViewState.screenWidth * GameViewState.screenHeight], GameViewState.screenWidth, GameViewState.screenHeight));
				}
				else
				{
					int[] resolve = com.solsatra.gllib.anim.Sprite.getTempIntBuffer(null);
					tileMapView = new ImageRenderer(new Texture(resolve, GameViewState.screenWidth, GameViewState.screenHeight));
				}
				tileMapView.image.getFrameBuffer();
			}
		}
		else
		{
			tileMapView.image.getFrameBuffer();
		}
	}

	public final boolean hasLock()
	{
		return lockCount > 0;
	}
}
