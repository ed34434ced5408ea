/*
 * Persists the game as one keyed record store made of 61 nested record stores, called files, and
 * restores it at startup. loadSave marks every file dirty and calls loadFromRms. loadFromRms opens
 * the save through SaveStore and rejects it unless the top-level format flag passes isValidFlag.
 * It then feeds each file, in index order, to the manager that owns it and finishes with restore.
 * Callers mark files through markDirty, markAllDirty or markPending, and flushSaves then
 * reserializes the dirty files, plus files 0 and 10, into the shared saveData store, writes it
 * under LBC and queues two cloud uploads.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.rewards.BonusRewardPanel;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.quest.QuestStep;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.stream.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SaveManager {

	private static boolean debugMode = false;
	/**
	 * Format flags that isValidFlag rejects; flushSaves writes 6, which is not in this list.
	 */
	private static int[] validFlags = { 0, 1, 2, 3, 4, 5 };
	// One dirty flag for each of the 61 save files
	private static boolean[] dirtyFlags = new boolean[61];
	/**
	 * Timestamp kept in file 10; loadSave sets it from TimerManager.getCurrentTime() when no save
	 * loads, and otherwise file 10 restores it.
	 */
	private static long savedTime;
	/**
	 * Top-level store holding each file's bytes at key index+30186, plus summary keys 29171 to
	 * 29175. It persists across flushes, so clean files keep their last bytes, and it is the lock
	 * that flushSaves holds.
	 */
	private static RecordStore saveData = new RecordStore();
	/**
	 * Set by markDirty, markAllDirty and markPending; flushSaves only reserializes while it is
	 * true, and a successful load or write clears it.
	 */
	private static boolean pendingSave = false;
	/**
	 * Cloud upload owed for slot 1; it stays true until canSyncSlot(1) allows the upload, so later
	 * flushSaves calls retry it even when nothing is pending.
	 */
	private static boolean levelReportPending = false;
	/**
	 * Cloud upload owed for slot 0, retried on each flushSaves call until canSyncSlot(0) allows
	 * it.
	 */
	private static boolean diamondReportPending = false;
	
	/**
	 * Set by resetStorage; nothing in this class clears it.
	 */
	public static boolean storageCleared = false;
	/**
	 * Set while loading file 0: true when the stored version string differs from
	 * GeomUtil.getAppVersion().
	 */
	public static boolean deviceChanged = false;
	
	/**
	 * When false, flushSaves returns at once, skipping both the local write and the cloud uploads.
	 */
	private static boolean saveEnabled = true;
	
	public static boolean checkKey(String key) {
		return(SaveStore.exists(key));
	}

	/**
	 * Returns whether a save loaded. Marking all 61 files dirty first means the first flush after
	 * something is marked rewrites every file into the static saveData, which loading leaves
	 * empty.
	 */
	public static boolean loadSave(String key) {
		// Mark all files as dirty
		for (int i = 0; i < SaveManager.dirtyFlags.length; i++) {
			SaveManager.dirtyFlags[i] = true;
		}
		
		if(loadFromRms(key)) {
			return(true);
		}
		
		// No save was loaded, so start the saved time from now
		savedTime = TimerManager.getCurrentTime();
		
		return(false);
	}

	/**
	 * Returns false on any open, read or close error or on a rejected format flag; it returns true
	 * even when a nested file throws partway, because the loop's catch lets restore still run.
	 */
	private static boolean loadFromRms(String key) {
		// Open the file
		int result = SaveStore.beginLoad(key);
		if(result != 0) {
			new StringBuilder( "SaveGameManager.BeginLoad error = " ).append( result );
			
			return(false);
		}
		
		
		byte[] data = null;
		
		// Load the data
		/* A save may still be under the old key, the MD5 of the stored device id:
		 * 	steps :: 1. Try to load savegame with old key first
		 * 			 2. If savegame not exist with old key, load with new key
		 * 			 3. If we have been able to load using old key, save device id 
		 * 				to new custom key 
		 */
		
		String keyMD5a = GLLib.getSaveKey();
		
		new StringBuilder("HOTFIX2 :: Load RMS with newKey == ")
		.append(GLLib.getSaveKey());
		
		// If old key is equal to new key, there is no old key save to check
		if (!keyMD5a.equals(getDeviceIdMd5(loadDeviceId()))) {
			// The old-key read runs only when the MD5 of the stored device id differs from
			// GLLib.getSaveKey(). saveDeviceId(true) runs whenever loadBufferWithKey returns
			// without throwing, and it overwrites the stored id with GLLib.getDeviceId().
			try {
				data = SaveStore.loadBufferWithKey(getDeviceIdMd5(loadDeviceId()));
				
				new StringBuilder("HOTFIX2 :: Load RMS with oldkey == ")
				.append(getDeviceIdMd5(loadDeviceId()));
				
				saveDeviceId(true);
			} catch (Exception e) {
				e.printStackTrace();
				data = null;
			}
		}
		
		// Falls back to the current key when the old-key read was skipped, returned null or threw.
		if (data == null) {
			try {
				data = SaveStore.loadBuffer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			new StringBuilder("HOTFIX2 :: Load RMS with newkey == ")
			.append(GLLib.getSaveKey());
		}		
		
		// getLoadError reports the outcome of whichever buffer read ran last.
		result = SaveStore.getLoadError();
		if(result != 0) {
			new StringBuilder( "SaveGameManager.LoadBuffer error = " ).append( result );
			
			return(false);
		}
		
		// Close the file
		result = SaveStore.endLoad();
		
		if(result != 0 && result != -18) {
			new StringBuilder("SaveGameManager.EndLoad error = ").append(result);
			
			return false;
		}
		
		// On -18 from endLoad the save is opened again with key and read once more through
		// loadBuffer; in this second pass any nonzero code from the read or the close fails the
		// load.
		if(result == -18) {
			// -18: open the save again and reload the data
			int errCode;
			result = SaveStore.beginLoad(key);
			if(result != 0) {
				new StringBuilder( "SaveGameManager.BeginLoad error = " ).append( result );
				
				return(false);
			}
			
			// Load the data
			try
			{
				data = SaveStore.loadBuffer();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				data = null;
			}
			errCode = SaveStore.getLoadError();
			if(errCode != 0)
			{
				new StringBuilder("SaveGameManager.LoadBuffer error = ").append(errCode);
				return false;
			}
			// Close the file again
			errCode = SaveStore.endLoad();
			if(errCode != 0)
			{
				new StringBuilder("SaveGameManager.EndLoad error = ").append(errCode);
				return false;
			}
		}
		// The data is stored inside a RecordStore
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		// This local store shadows the static saveData, so the loaded bytes are not kept for the
		// next flush.
		RecordStore saveData = new RecordStore();
		saveData.load(dis);
		
		// Key 29171 holds the format flag that flushSaves writes as 6; a stored value from 0 to 5
		// makes isValidFlag return false and the load fail.
		boolean validData = isValidFlag(saveData.get(29171).getInt(0));

		if(!validData) {
			return false;
		}
		
		// Files are applied in index order: file 0 (progress, timers, language, sound, state)
		// comes first, the 44 tile files 16 to 59 come next, and file 60 comes last.
		try {
			// Each file is stored as a nested RecordStore
			for(int i = 0; i < 61; i++) {
				
				// File i sits at key i+30186; for example, file 7 is read from key 30193.
				bis = new ByteArrayInputStream(saveData.get(i + 30186).getBytes());
				dis = new DataInputStream(bis);
				RecordStore saveChunk = new RecordStore();
				saveChunk.load(dis);

				switch(i) {
					case 0:
						// deviceChanged compares only the saved version string with the running
						// one.
						if (GeomUtil.getAppVersion().equals(saveChunk.get(30178).getString(""))) {
							deviceChanged = false;
						}
						else {
							deviceChanged = true;
						}
						Progression.setLevel(saveChunk.get(29172).getInt(0));
						Progression.setPopulationAndRefresh(saveChunk.get(30179).getInt(0));
						Progression.setFlags(saveChunk.get(30180).getInt(0));
						Progression.setStage(saveChunk.get(30181).getInt(0));
						Progression.setFacebookLoggedIn(saveChunk.get(30182).getBoolean(false));
						Progression.setGoogleLoggedIn(saveChunk.get(30183).getBoolean(false));
						Progression.getInstance().accumulated = saveChunk.get(29175).getLong(0);
						TimerManager.getInstance().load(saveChunk.get(30184).getRecords());
						// Language and cached screens are left alone while GameScreen2 is skipping
						// loading.
						if(!GameScreen2.getInstance().skipLoading) {
							TextManager.setLanguage(saveChunk.get(30185).getInt(0));
							ScreenManager.getInstance().refreshCached();
						}
						SoundManager.load(saveChunk);
						StateManager.getInstance();
						GameState.loadState(saveChunk);
						AnalyticsTracker.getInstance();
						AnalyticsTracker.onLevelComplete();
						break;
					case 1:
						OnlineManager.readTimestamps(saveChunk);
						break;
					case 2:
						loadItemData(saveChunk);
						break;
					case 3:
						ItemProgress.getInstance();
						ItemProgress.load(saveChunk);
						break;
					case 4:
						QuestManager.getInstance().loadState(saveChunk);
						break;
					case 5:
						AchievementTracker.getInstance().loadSlots(saveChunk);
						break;
					case 6:
						CityManager.getInstance();
						GameWorld.loadParticles(saveChunk);
						break;
					case 7:
						CityManager.getInstance().homeCity.loadRoutes(saveChunk);
						break;
					case 8:
						NoticeManager.getInstance().load(saveChunk);
						break;
					case 9:
						CityManager.getInstance().homeCity.getTerrain().loadGems(saveChunk);
						break;
					case 10:
						// File 10 also carries the cloud sync times, with slot 1 at key 17100 and
						// slot 0 at key 17101, matching the layout in flushSaves.
						savedTime = saveChunk.get(29176).getLong(0);
						CityManager.getInstance().homeCity.loadSpawnPoints(saveChunk);
						
						// This file is always saved, so we can store also the online states
						OnlineManager.readState(saveChunk);
						
						CloudSaveManager cloudSaves = CloudSaveManager.getInstance();
						cloudSaves.lastSyncTimes[1] = saveChunk.get(17100).getLong(0);
						cloudSaves.lastSyncTimes[0] = saveChunk.get(17101).getLong(0);
						break;
					case 11:
						OrderManager.loadState(saveChunk);
						break;
					case 12:
						TimedDiscount.load(saveChunk);
						break;
					case 13:
						MinigameController.getInstance();
						MinigameController.applyConfig(saveChunk);
						break;
					case 14:
						AccidentManager.getInstance().loadState(saveChunk);
						break;
					case 15:
						CityManager.getInstance().homeCity.loadCities(saveChunk, true);
						CityManager.getInstance().homeCity.drawHighlights();
						break;
					case 60:
						CityManager.getInstance().homeCity.loadState(saveChunk, false);
						
						CityManager.getInstance().homeCity.buildZoneDecor();
						CityManager.getInstance().homeCity.drawHighlights();
						break;
					default:
						// Files 16 to 59 map to tile categories 0 to 43; for example, file 20
						// loads TileManager tile 4.
						if (i >= 16 && i < 60) {
							TileManager.getTiles().get(i - 16).load(saveChunk, CityManager.getInstance().homeCity, false);
							break;
						}
						new StringBuilder("INCORRECT SAVE FILE FLAG!!! file = ").append(i);
						break;
				}
			}
		} catch (Exception e) {
			// Stop reading the remaining files, keep what was loaded so far
			e.printStackTrace();
		}

		// Refresh the world with the loaded data
		restore();
		
		// A successful load clears the pending flag, so nothing is written until something is
		// marked again.
		pendingSave = false;
		return true;
	}
	
	/**
	 * Brings the home city in line with the buildings it holds, whether they came from the save
	 * (loadFromRms) or, in a new game, from the level script (GameWorld.resetLevel): tile links,
	 * visibility and a first spawn refill.
	 */
	public static void restore() {
		GameWorld cont = CityManager.getInstance().homeCity;
		cont.tileMap.refresh(cont);
		cont.refreshVisibility();
		
		SpawnManager.getInstance().refillOnce(cont, true);
	}
	
	/**
	 * Returns the GLLib MD5 digest of the id, or the id itself unchanged if hashing throws
	 * UnsupportedEncodingException.
	 */
	private static String getDeviceIdMd5(String s_deviceId) {
		String md5 = s_deviceId;
		try {
		    // Create MD5 Hash
		    GLLib.md5Reset();
		    GLLib.md5Update(s_deviceId, null);
		    md5 = GLLib.md5Digest();
		} catch (UnsupportedEncodingException ex) {
			new StringBuilder("HOTFIX2 :: Exception GetDeviceIdMD5 s_deviceId ==  ").append(s_deviceId);
		}
		
		return md5;
	}
	
	public static void setSaveEnabled(boolean value) {
		saveEnabled = value;
	}
	
	public static void setDebugMode(boolean value) {
		debugMode = value;
	}

	/**
	 * Writes GLLib.getDeviceId() to preferences under saveDeviceID when no id is stored yet, when
	 * the stored id is empty, or when force is set.
	 */
	public static void saveDeviceId(boolean force) {
		if (loadDeviceId() == null || loadDeviceId().equals("") || force) {
			AppContext.putValue("saveDeviceID", GLLib.getDeviceId(), "LBC2_DIVICE_ID_RMS");
		}
	}

	/**
	 * Walks into subdirectories without deleting the directories themselves. It keeps any file
	 * whose name contains glot or equals device or File_marker, all case-insensitive.
	 */
	private static void deleteFilesRecursive(File file_sdcard_GLOT_dir) {
		File[] file = file_sdcard_GLOT_dir.listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
            	deleteFilesRecursive(file[i]);
            } else {
            	if(file[i].getName().toLowerCase().indexOf("glot") == -1 &&
                   !file[i].getName().equalsIgnoreCase("device") &&
                   !file[i].getName().equalsIgnoreCase("File_marker")){
            	    file[i].delete();
                }
            }
        }
	}

	/**
	 * Writes only while pendingSave is set; otherwise it just retries any cloud uploads still
	 * owed.
	 */
	public static void flushSaves() {
		if(!saveEnabled) {
			return;
		}

		int totalSize = 0;
		
		// Holding the saveData lock keeps serialization, the disk write and the upload hand-off of
		// one flush from interleaving with another flush.
		synchronized(saveData) {
			if(pendingSave) {
				for (int i = 0 ; i < 61 ; i++) {
                    // File 10 is saved every time
                    if (dirtyFlags[i] || i == 10) {
						long time = System.currentTimeMillis();
						
						dirtyFlags[i] = false;
						RecordStore saveChunk = new RecordStore();
						switch(i) {
							case 0:
								// Save the current game version
								saveChunk.put(30178, new Variant(GeomUtil.getAppVersion()));
								
								// Append also the level, happiness, stats here!
								saveChunk.put(29172, new Variant(Progression.getLevel()));
								saveChunk.put(30179, new Variant(Progression.getPopulation()));
								saveChunk.put(30180, new Variant(Progression.getFlags()));
								saveChunk.put(30181, new Variant(Progression.getStage()));
								saveChunk.put(30182, new Variant(Progression.isFacebookLoggedIn()));
								saveChunk.put(30183, new Variant(Progression.isGoogleLoggedIn()));
								saveChunk.put(29175, new Variant(Progression.getInstance().accumulated));
								saveChunk.put(30184, new Variant(TimerManager.getInstance().save()));
								saveChunk.put(30185, new Variant(TextManager.getCurrentLang()));
								
								// SoundManager and GameState add their own keys to this same
								// chunk, and loadFromRms hands file 0 back to them the same way.
								SoundManager.save(saveChunk);
								StateManager.getInstance();
								GameState.saveState(saveChunk);
								AnalyticsTracker.getInstance();
								AnalyticsTracker.onSessionEnd();
								
								// Keep this file dirty
								dirtyFlags[0] = true;
								break;
							case 1:
								OnlineManager.writeTimestamps(saveChunk);
								break;
							// Resource types 0 to 113, except type 2, go to key 29177+type; for
							// example, type 3 goes to 29180. loadItemData reads back this same
							// layout.
							case 2:
								// General saving
								for (int res_type = 0 ; res_type < 114 ; res_type++) {
									if (res_type != 2)
										saveChunk.put(29177 + res_type, new Variant(Resources2.getResourceAmount(res_type)));
								}
								saveChunk.put(30177, new Variant(Resources2.getSpecialCount()));
								break;
							case 3:
								ItemProgress.getInstance();
								ItemProgress.save(saveChunk);
								break;
							case 4:
							{
								final QuestManager questManager = QuestManager.getInstance();
								saveChunk.put(2013, new Variant(QuestManager.tutorialMode));
								saveChunk.put(2014, new Variant(QuestManager.bonusUnlocked));
								saveChunk.put(2015, new Variant(QuestManager.questsLocked));
								saveChunk.put(2016, new Variant(questManager.questIds));
								saveChunk.put(2017, new Variant(questManager.rewardIds));
								saveChunk.put(2018, new Variant(questManager.questStep));
								saveChunk.put(2019, new Variant(questManager.tableIndex));
								saveChunk.put(2020, new Variant(questManager.cycleDone));
								
								// Kept quests are packed from key 2022 with no gaps. If quest 0 is
								// started, quest 1 is untouched and quest 2 is completed, they
								// land at 2022 and 2023, and key 2021 holds 2.
								final int questCount = questManager.quests.size();
								int saveCount = 0;
								for (int j = 0 ; j < questCount ; j++) {
									Quest q = questManager.quests.get(j);
									// Skip quests that are neither repeatable, completed nor started
									if (!q.repeatable) {
										if (!q.completed) {
											if (q.started) {
												// Cool, save this one...
											}
											else {
												continue;
											}
										}
									}
									saveChunk.put(2022 + saveCount, new Variant(questManager.quests.get(j).save()));
									saveCount++;
								}
								saveChunk.put(2021, new Variant(saveCount));
								break;
							}
							case 5:
							{
								// One entry per achievement slot, at key 16100+index.
								AchievementTracker tracker = AchievementTracker.getInstance();
								final int n = tracker.slots.size();
								for (int j = 0 ; j < n ; j++) {
									saveChunk.put(16100 + j, new Variant(tracker.getSlot(j).saveState()));
								}
								break;
							}
							case 6:
							{
								GameWorld world = CityManager.getInstance().homeCity;
								// Decoration count goes to key 9042 and each decoration to
								// 8042+index; every entry is cast to BonusRewardPanel.
								int size = world.decorations.size();
								saveChunk.put(9042, new Variant(size));
								for (int j = 0 ; j < size ; j++) {
									BonusRewardPanel particle = (BonusRewardPanel) world.decorations.get(j);
									saveChunk.put(8042 + j, new Variant(particle.saveToTags()));
								}
								break;
							}
							case 7:
							{
								GameWorld world = CityManager.getInstance().homeCity;
								// Drop routes whose target id is already present
								ArrayList list = new ArrayList<>();
								// Keeps the first step for each quest id, in list order.
								// movingEntities is rewritten with these steps before saving, so
								// the live world loses the duplicates too; the count goes to key
								// 10043 and the steps to 9043+index.
								int size = world.movingEntities.size();
								for (int j = 0 ; j < size ; j++) {
									int uniqueCount = list.size();
									boolean unique = true;
									for (int k = 0 ; k < uniqueCount ; k++) {
										if (((QuestStep) world.movingEntities.get(j)).quest.questId == ((QuestStep) list.get(k)).quest.questId) {
											unique = false;
										}
									}
									if (unique) {
										list.add((QuestStep) world.movingEntities.get(j));
									}
								}
								world.movingEntities.clear();
								world.movingEntities.addAll(list);
								int routeCount = world.movingEntities.size();
								saveChunk.put(10043, new Variant(routeCount));
								for (int j = 0 ; j < routeCount ; j++) {
									QuestStep step = (QuestStep) world.movingEntities.get(j);
									saveChunk.put(9043 + j, new Variant(step.saveToTags()));
								}
								break;
							}
							case 8:
								NoticeManager.getInstance().save(saveChunk);
								break;
							case 9:
								CityManager.getInstance().homeCity.getTerrain().saveGems(saveChunk);
								break;
							case 10:
							{
								// This file is written on every flush that runs, whatever its
								// dirty flag, so the online state and both sync times are
								// refreshed each time.
								saveChunk.put(29176, new Variant(savedTime));
								
								GameWorld cont = CityManager.getInstance().homeCity;
								saveChunk.put(7040, new Variant(GameWorld.spawnCounts));
								saveChunk.put(7041, new Variant(cont.statusTracker.saveToTags()));
								
								// This file is always saved, so we can store also the online states
								OnlineManager.writeState(saveChunk);
								CloudSaveManager cloudSaves = CloudSaveManager.getInstance();
								saveChunk.put(17100, new Variant(cloudSaves.lastSyncTimes[1]));
								saveChunk.put(17101, new Variant(cloudSaves.lastSyncTimes[0]));
								break;
							}
							case 11:
								OrderManager.saveState(saveChunk);
								break;
							case 12:
								TimedDiscount.save(saveChunk);
								break;
							case 13:
							{
								// The secondary and tertiary boats are recorded only when a main
								// boat exists; each gets a presence flag and, if present, its
								// tags.
								boolean hasMainBoat;
								MinigameController minigames = MinigameController.getInstance();
								hasMainBoat = minigames.mainBoat != null;
								saveChunk.put(22119, new Variant(hasMainBoat));
								if (hasMainBoat) {
									saveChunk.put(22120, new Variant(minigames.mainBoat.saveToTags()));
									if (minigames.secondaryBoat == null) {
										saveChunk.put(22121, new Variant(false));
									}
									else {
										saveChunk.put(22121, new Variant(true));
										saveChunk.put(22122, new Variant(minigames.secondaryBoat.saveToTags()));
									}
									if (minigames.tertiaryBoat == null) {
										saveChunk.put(22123, new Variant(false));
									}
									else {
										saveChunk.put(22123, new Variant(true));
										saveChunk.put(22124, new Variant(minigames.tertiaryBoat.saveToTags()));
									}									
								}
								break;
							}
							case 14:
								AccidentManager.getInstance().saveState(saveChunk);
								break;
							case 15:
								CityManager.getInstance().homeCity.saveCities(saveChunk);
								break;
							case 60:
							{
								GameWorld world = CityManager.getInstance().homeCity;
								saveChunk.put(7038, new Variant(world.playerCharacter.saveToTags()));
								// Building 55 is stored next to the player character, under key
								// 7039.
								saveChunk.put(7039, new Variant(world.findBuildingById(55).saveToTags()));
								break;
							}
							default:
								// Saving takes tiles from TileManager.getCachedTiles(), while
								// loading uses getTiles().
								if (i >= 16 && i < 60) {
									Category entity = TileManager.getCachedTiles().get(i - 16);
									// A category with no saved positions has its pending restore cleared.
									// buildRecord then replaces the empty saveChunk.
									if (entity.savedPositions == null) {
										entity.restorePending = false;
									}
									saveChunk = entity.serialize(false);
									break;
								}
								new StringBuilder("INCORRECT SAVE FILE FLAG!!! file = ").append(i);
								break;
						}
						
						// Each chunk becomes a byte array at key i+30186 and takes the place of
						// the previous bytes there; files left clean keep the entry from an
						// earlier flush.
						ByteArrayOutputStream fos = new ByteArrayOutputStream(saveChunk.getByteSize());
						
						saveChunk.save(new DataOutputStream(fos));
						
						Integer key = Integer.valueOf(i + 30186);
						saveData.remove(key);
						saveData.put(key, new Variant(fos.toByteArray()));
						
						new StringBuilder("Time taken to serialize file ").append(i).append(" (").append(saveChunk.getByteSize()).append(" bytes) => ").append((System.currentTimeMillis() - time)).append("ms");
						totalSize += saveChunk.getByteSize();
					}
				}
				
				new StringBuilder("Total size ").append(totalSize);
				
				// The summary keys are cleared and then rewritten: format flag 6, level, resource
				// amounts 3 and 4, and accumulated.
				saveData.remove(29171);
				saveData.remove(29172);
				saveData.remove(29173);
				saveData.remove(29174);
				saveData.remove(29175);
				
				saveData.put(29171, new Variant(6));
				saveData.put(29172, new Variant(Progression.getLevel()));
				saveData.put(29173, new Variant(Resources2.getResourceAmount(3)));
				saveData.put(29174, new Variant(Resources2.getResourceAmount(4)));
				saveData.put(29175, new Variant(Progression.getInstance().accumulated));
				
				ByteArrayOutputStream fos = new ByteArrayOutputStream(saveData.getByteSize());
				DataOutputStream dos = new DataOutputStream(fos);
				saveData.save(dos);
				
				byte[] data = fos.toByteArray();
				// The whole store is written under LBC, with an empty checksum string.
				SaveStore.beginSave("LBC");
				SaveStore.saveBuffer(data, data.length);
				
				String checksumStr = "";
				SaveStore.endSave(checksumStr, false);
				
				pendingSave = false;
				
				// Both cloud uploads are pending after a flush
				levelReportPending = true;
				diamondReportPending = true;
			}
			
			// Upload the save to cloud slot 1
			if(levelReportPending) {
				CloudSaveManager cloudSavesMgr = CloudSaveManager.getInstance();
				if(cloudSavesMgr.canSyncSlot(1)) {
					// Builds a tag such as time_90_level_12_diamonds_40_cash_500_reason_x, with
					// the adjusted time in seconds (90500 ms gives 90); consumeResultReason(1) is
					// only called when the slot can sync.
					String xmlSave = new StringBuilder()
						.append("time_")
						.append(TimerManager.getAdjustedTime() / 1000L)
						.append("_level_")
						.append(Progression.getLevel())
						.append("_diamonds_")
						.append(Resources2.getResourceAmount(4))
						.append("_cash_")
						.append(Resources2.getResourceAmount(3))
						.append("_reason_")
						.append(cloudSavesMgr.consumeResultReason(1))
						.toString();
					cloudSavesMgr.startUpload(saveData, xmlSave, 1);
					levelReportPending = false;
				}
			}
			
			// Upload the save to cloud slot 0
			if(diamondReportPending) {
				CloudSaveManager cloudSavesMgr = CloudSaveManager.getInstance();
				if(cloudSavesMgr.canSyncSlot(0)) {
					String xmlSave = new StringBuilder()
						.append("time_")
						.append(TimerManager.getAdjustedTime() / 1000L)
						.append("_level_")
						.append(Progression.getLevel())
						.append("_diamonds_")
						.append(Resources2.getResourceAmount(4))
						.append("_cash_")
						.append(Resources2.getResourceAmount(3))
						.append("_reason_")
						.append(cloudSavesMgr.consumeResultReason(0))
						.toString();
					cloudSavesMgr.startUpload(saveData, xmlSave, 0);
					diamondReportPending = false;
				}
			}
		}
	}

	/**
	 * Returns true only when flag is absent from validFlags, so 6 passes and 0 to 5 fail.
	 */
	public static boolean isValidFlag(int flag) {
		for (int i = 0 ; i < validFlags.length ; i++) {
			if (flag == validFlags[i])
				return false;
		}
		
		return true;
	}

	/**
	 * Takes a file index from 0 to 60 and sets pendingSave, so the next flushSaves rewrites that
	 * file.
	 */
	public static void markDirty(int i) {
		dirtyFlags[i] = true;
		pendingSave = true;
	}
	
	/**
	 * Mirror of the file 2 layout in flushSaves: 113 amounts read from 29177+type, skipping type
	 * 2, then the special count from key 30177.
	 */
	private static void loadItemData(RecordStore r) {
		for (int i = 0 ; i < 114 ; i++) {
			if (i != 2)
				Resources2.setResourceAmount(i, r.get(29177 + i).getInt(0));
		}
		Resources2.setSpecialCount(r.get(30177).getInt(0));
	}

	/**
	 * Acts only when nothing is pending: it then marks all 61 files dirty, flushes them and
	 * commits storage through GLLib. If a save is already pending, it does nothing.
	 */
	public static void saveIfDirty() {
		if (!pendingSave)
		{
			markAllDirty();
			flushSaves();
			GLLib.commitStorage();
		}
	}
	
	public static void markPending() {
		pendingSave = true;
	}
	
	public static void markAllDirty() {
		for (int i = 0 ; i < dirtyFlags.length ; i++)
			dirtyFlags[i] = true;
		
		pendingSave = true;
	}

	public static boolean isSaveEnabled() {
		return saveEnabled;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Reads the stored device id from preferences; loadFromRms hashes this id to find the old save
	 * key.
	 */
	private static String loadDeviceId() {
		return AppContext.getStoredValue("saveDeviceID", "LBC2_DIVICE_ID_RMS");
	}

	/**
	 * Sets storageCleared, deletes the contents of the app files directory through
	 * deleteFilesRecursive, then calls CloudSaveManager.backupDedicatedSlot.
	 */
	public static void resetStorage() {
		storageCleared = true;
		
		// Delete the local files
		File file_sdcard_GLOT_dir = GLLib.activity.getApplicationContext().getFilesDir();
        
        deleteFilesRecursive(file_sdcard_GLOT_dir);
        
		CloudSaveManager.getInstance();
		CloudSaveManager.backupDedicatedSlot();
	}

	/**
	 * Rebuilds the RMSHeader store as a single 8-byte record: the packed version, then the packed
	 * game code, both big-endian as ByteBuffer writes them.
	 */
	public static void saveHeader() {
		GeomUtil.logWithTag("RMS", "Save header data...");
		int appVersion = 0;
	    
        String str = GLLib.getAppProperty("MIDlet-Version");
        if (str == null) {
        	appVersion = 0;
        }
        else {
        	// Version a.b.c packs as a<<16 | b<<8 | c; for example, 1.2.3 gives 65536+512+3 =
        	// 66051.
        	String[] vers = str.split("\\.");
	        appVersion  = appVersion |  Integer.parseInt(vers[0]) << 16;
	        appVersion  = appVersion |  Integer.parseInt(vers[1]) << 8;
	        appVersion  = appVersion |  Integer.parseInt(vers[2]);
        }
        
        int gameCode = 0;
	    
        str = GLLib.getAppProperty("GAME-IGP-CODE");
        if (str != null)
        {
	        // Packs up to four characters with the first one in the top byte, and short codes get
	        // zero low bytes; for example, AB gives 0x41420000.
	        for (int i = 0; i < 4; i++)
	        {
	        	gameCode <<= 8;
	        	if (str.length() > i)
	        		gameCode += str.charAt(i);
	        }
        }
        
        try {
        	// Deleting the store first leaves the new one holding only this record; the catch
        	// ignores a store that does not exist.
        	javax.microedition.rms.RecordStore.deleteRecordStore("RMSHeader");
        }
        catch(Exception dont_care) {}
        
        try {
			javax.microedition.rms.RecordStore rmsHeader = javax.microedition.rms.RecordStore.openRecordStore("RMSHeader",
			                          true);
			ByteBuffer bBuf = ByteBuffer.allocate(8);
			bBuf.putInt(appVersion);
			bBuf.putInt(gameCode);
			rmsHeader.addRecord(bBuf.array(), 0, bBuf.capacity());
			javax.microedition.rms.RecordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores AppContext.getHdidfv() only when no value is saved yet or the saved one is empty, so
	 * the first stored value is kept.
	 */
	public static void saveHdidfv() {
		if (loadHdidfv() == null || loadHdidfv().equals("")) {
			AppContext.putValue("DEVICE_HDIDFV_SDK27", AppContext.getHdidfv(), "LBC2_HDIDFV");
		}
	}
	
	private static String loadHdidfv() {
		return AppContext.getValue("DEVICE_HDIDFV_SDK27", "", "LBC2_HDIDFV");
	}
}
