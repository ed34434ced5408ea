/*
 * Carries platform input, lifecycle, social, CRM and ad callbacks into the game's managers, and
 * runs the per-frame update. The queue* methods wrap events in PendingCommand objects and add them
 * under the list's own lock, so they may be called from any thread. updateFrame drains the queue
 * once per frame through processCommands, after the state tick, statistics and input checks, so
 * command handlers run inside the frame loop. onSuspend sets a static flag that makes updateFrame
 * skip all game work until the in-game launcher has stopped. onPause and onResume pause and resume
 * sound, tracking, social polling and the current state, and onPause also finishes camera tweens
 * and saves.
 */
package com.solsatra.android.GAND.GloftLB2P;

import android.support.a.Utils;
import com.solsatra.sdk.tracking.TrackingSdk;
import com.solsatra.sdk.download.DownloadService;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.ContractRecord;
import com.solsatra.android.GAND.board.PendingCommand;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.AchievementsScreen;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.InterstitialScreen;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.StartScene;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.VisitFriendHud;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.android.GAND.sns.SocialNetworkManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.PauseScreen;
import com.solsatra.android.GAND.state.ScreenFactory;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.wrapper.NotificationDetector;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.crm.CrmManager;
import com.solsatra.gllib.crm.JsonKeys;
import com.solsatra.gllib.render.GLRenderer;
import com.solsatra.gllib.sound.SoundEngine;
import com.solsatra.igp.launch.IgpLauncher;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All bridge state is static, so every instance shares the command queue, the suspend flag and the
 * frame-rate samples.
 */
public final class GameEventBridge extends GLLib {

	/**
	 * Frame-rate figures drawn by the hapticEnabled overlay; they are reset each frame and at most
	 * one of them is nonzero.
	 */
	private static int idleLoad;
	private static int buildingLoad;
	private static int cameraLoad;
	/**
	 * Set by onSuspend and cleared by updateFrame once IgpLauncher is no longer running; while it
	 * is true, updateFrame does no game work.
	 */
	private static boolean suspended;
	/**
	 * A value of -1 means nothing is pending; applyLocalFlag stores a scene id here and onResume
	 * hands it to StatsReporter.setSceneId, then resets it to -1.
	 */
	private static int pendingLocalFlag = -1;
	/**
	 * Guarded by its own monitor in both enqueueCommand and processCommands; entries live here
	 * only until the next frame's drain.
	 */
	private static final ArrayList<PendingCommand> pendingCommands = new ArrayList<PendingCommand>();
	/**
	 * Makes updateFrame build the state machine once, on the first frame that is not suspended.
	 */
	private static boolean screenInitialized = false;
	private static int sampleIndex = 0;
	/**
	 * Ring buffer of the last 30 frame-rate samples; unused slots stay 0 and pull the average down
	 * until the buffer has filled once.
	 */
	private static int[] frameSamples = new int[30];
	private static int averageFrameTime = 0;

	public GameEventBridge(Object midlet, Object display) {
		super(midlet, display, new GLRenderer());
	}

	/**
	 * Takes the same lock as processCommands, so a command added during a drain waits until that
	 * drain has cleared the list and is then handled on the next frame.
	 */
	private static void enqueueCommand(PendingCommand cmd) {
		synchronized (pendingCommands) {
			pendingCommands.add(cmd);
		}
	}

	/**
	 * Type 5 is handled in processCommands: it first closes any open placement, achievement and
	 * store states, then opens the shop or purchase page named by the text; an unknown name only
	 * does the closing steps.
	 */
	public static void queuePageOpen(final String url) {
		PendingCommand cmd = new PendingCommand();
		cmd.type = 5;
		cmd.text = url;
		enqueueCommand(cmd);
	}

	/**
	 * sceneChanged is cleared at once on the calling thread, while the type 7 work (resuming the
	 * interstitial and closing the CRM popup named by the text) waits for the next frame.
	 */
	public static void queuePageReplace(final String url) {
		PendingCommand cmd = new PendingCommand();
		cmd.type = 7;
		cmd.text = url;
		enqueueCommand(cmd);
		ScreenManager.getInstance().sceneChanged = false;
	}

	public static void queueGotoLink(final String link) {
		// String.replace removes every occurrence of "goto:", not only a leading one;
		// "goto:shop_service" becomes "shop_service".
		queuePageOpen(link.startsWith("goto:") ? link.replace("goto:", "") : link);
	}

	/**
	 * Only status 4 takes action: it stops user reports and logs the social network out; every
	 * other value, including unknown ones, is only logged.
	 */
	public static void onLoginStatus(int status, String details) {
		GLLib.debugLog("Social - onLoginStatus error:" + status);
		GLLib.debugLog("Social - onLoginStatus desc:" + details);
		switch (status) {
			case 0:
				GLLib.debugLog("Social - onLoginStatus 0");
				break;
			case 1:
				GLLib.debugLog("Social - onLoginStatus 1");
				break;
			case 2:
				GLLib.debugLog("Social - onLoginStatus 2");
				break;
			case 3:
				GLLib.debugLog("Social - onLoginStatus 3");
				break;
			case 4:
				GLLib.debugLog("Social - onLoginStatus 4");
				StatsReporter.setSuppressUserReport(true);
				OnlineManager.getSnsManager().logout(1);
				break;
			case 5:
				GLLib.debugLog("Social - onLoginStatus 5");
				break;
			case 6:
				GLLib.debugLog("Social - onLoginStatus 6");
				break;
		}
	}

	public static void applyLocalFlag(Hashtable hashtable) {
		// equals is called on the stored Object, so only a String "1" counts as local; a missing
		// key or any other value selects the second id.
		boolean isLocal = hashtable.containsKey("is_local") && hashtable.get("is_local").equals("1");
		if (isLocal) {
			pendingLocalFlag = 52231;
		} else {
			pendingLocalFlag = 52230;
		}
	}

	/**
	 * pauseBy(6) is matched by resumeBy(6) in the suspended branch of updateFrame, which also
	 * resumes the faded sounds.
	 */
	public static void onSuspend() {
		suspended = true;
		SoundEngine.fadeOutAll();
		AccidentManager.getInstance().pauseBy(6);
	}

	/**
	 * Runs the queued commands in the order they were added, holding the lock for the whole pass.
	 * The loop re-reads size() each time and the lock is reentrant, so a handler that queues a
	 * command on this thread gets that command run in the same pass.
	 */
	private static void processCommands() {
		synchronized (pendingCommands) {
			for (int i = 0; i < pendingCommands.size(); i++) {
				PendingCommand pendingCommand = pendingCommands.get(i);
				switch (pendingCommand.type) {
					case 6:
						InterstitialScreen.getInstance().onBack();
						break;
					// A non-empty text marks the friend list as loaded from cache; null or ""
					// marks it as loaded fresh.
					case 10: {
						boolean isLocal;
						SocialNetworkManager snsManager1 = OnlineManager.getSnsManager();
						if ((pendingCommand.text != null) && (!pendingCommand.text.equals("")))
							isLocal = true;
						else
							isLocal = false;
						GLLib.debugLog("MiraDebug:Online:SNS: On Google Friend List Loaded");
						snsManager1.friendListFromCache = isLocal;
						snsManager1.friendListLoaded = true;
						break;
					}
					case 8:
						// subType 1 reports the login as signed in; any other subType reports it
						// as signed out.
						OnlineManager.getSnsManager().onGoogleLoginStatusChanged(pendingCommand.subType == 1);
						break;
					case 4: {
						AdsRewardManager.getInstance();
						AdsRewardManager.onToggle();
						break;
					}
					// For subType 1, the stored ad location must end with the current pointcut
					// section, for example "menu_shop" with section "shop". If ads are ready it
					// enables them; otherwise it marks a reward as pending, sets the screen
					// manager active and calls onEnter2 on each running entity. subType 2 undoes
					// this only while the manager is active, so repeated calls do nothing.
					case 0: {
						AdsRewardManager customAdsManager = AdsRewardManager.getInstance();
						switch (pendingCommand.subType) {
							case 1:
								String toUnescape = customAdsManager.pendingJson.optString("ads_location");

								boolean shouldSkip = true;
								PointcutsManager pointcutsManager = PointcutsManager.getInstance();
								String target = pointcutsManager.currentSection;

								// org.json's optString returns "" for a missing key, and "" never
								// ends with a non-empty section, so a missing location is skipped.
								if(toUnescape != null && !target.isEmpty()) {
									shouldSkip = !toUnescape.endsWith(target);
								}

								if(!shouldSkip){
									if(customAdsManager.adsReady) {
										customAdsManager.adsEnabled = true;
									} else {
										customAdsManager.pendingRewardAd = true;
										ScreenManager screenManager = ScreenManager.getInstance();
										screenManager.active = true;
										// Entities are walked from last to first, in the same
										// order as the leave loop for subType 2.
										for (int j = screenManager.entities.size() - 1; j >= 0; j--) {
											GroupNode element = screenManager.entities.get(j);
											if(element.running) element.onEnter2();
										}
									}
								}
								break;
							case 2:
								ScreenManager screenManager = ScreenManager.getInstance();
								if(screenManager.active) {
									screenManager.active = false;
									for(int j = screenManager.entities.size() - 1; j >= 0; j--) {
										GroupNode element = screenManager.entities.get(j);
										if(element.running) element.onLeave();
									}
								}
								break;
							default:
								break;
						}
						break;
					}
					case 1: {
						AdsRewardManager customAdsManager = AdsRewardManager.getInstance();
						switch (pendingCommand.subType) {
							// subTypes 0 and 1 both mark ads ready; 2 marks them not ready and
							// turns off adsEnabled; other values are ignored.
							case 0:
								customAdsManager.adsReady = true;
								break;
							case 1:
								customAdsManager.adsReady = true;
								break;
							case 2:
								customAdsManager.adsReady = false;
								if (customAdsManager.adsEnabled) {
									JSONObject pendingJson = customAdsManager.pendingJson;
									customAdsManager.adsEnabled = false;
								}
								break;
							default:
								break;
						}
						break;
					}
					case 2:
						AdsRewardManager.getInstance();
						AdsRewardManager.onPauseHook();
						break;
					// subType is used as the reward amount only when it is 0 to 2; anything else
					// becomes -1. The record for the tag is reused or created, its slot and
					// timestamp are updated and it is stored back. It is then read again through
					// getAdRecord, and that record's payload is sent to the scenes.
					case 3: {
						AdsRewardManager customAdsManager = AdsRewardManager.getInstance();
						String rewardTag = pendingCommand.text;
						int rewardAmount = pendingCommand.subType;
						switch (pendingCommand.subType) {
							case 0:
							case 1:
							case 2:
								break;
							default:
								rewardAmount = -1;
								break;
						}

						ContractRecord record;
						if (customAdsManager.adCache.containsKey(rewardTag)) {
							record = customAdsManager.adCache.get(rewardTag);
						} else {
							record = new ContractRecord();
						}

						record.slotIndex = rewardAmount;
						record.createdAt = TimerManager.getCurrentTime();

						customAdsManager.adCache.put(rewardTag, record);
						record = customAdsManager.getAdRecord(rewardTag);

						ScreenManager.getInstance().sendJsonToScenes(record.payload, rewardAmount);
						break;
					}
					case 5: {
						ScreenManager screenManager = ScreenManager.getInstance();
						String pageUrl = pendingCommand.text;
						CityManager cityManager = CityManager.getInstance();

						// Before switching pages, the code applies placement changes in a paused
						// city, closes visible achievements, cancels an item being placed and
						// resumes a running start scene with sound and state unpaused.
						if (cityManager.currentCity.paused)
							BoardPlacementScreen.getInstance().applyChanges(cityManager.currentCity);
						AchievementsScreen achievementsScreen = AchievementsScreen.getInstance();
						if (achievementsScreen.isVisible())
							achievementsScreen.onHit(3);
						OfflineStoreScreen offlineStoreScreen = OfflineStoreScreen.getInstance();
						if (offlineStoreScreen.placingItem) {
							offlineStoreScreen.clearPendingItem();
							offlineStoreScreen.resetView();
						}
						if (StartScene.getInstance().running) {
							StartScene.getInstance().play(true);
							SoundManager.muteChannel(0);
							StateManager.getInstance();
							GameState.setPaused(false);
						}
						ScreenManager.notifyDialog();
						// While skipModel is active, the upgrade menu is routed to page 13 and the
						// IAP tab is set. Otherwise the layer's onBack is called, and
						// "iap_page_bundles" sets tab 1 before that call.
						if (pageUrl.equals("iap_page_gems")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = UpgradeMenu2.getInstance();
								UpgradeMenu2.getInstance().selectPage(0, 13);
								IapMenuLayer.getInstance().currentTab = 0;
							} else {
								screenManager.updateVisible();
								IapMenuLayer.getInstance().onBack();
							}
						} else if (pageUrl.equals("shop_residential")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = MainMenu.getInstance();
								MainMenu.getInstance().selectPage(0, 1);
								OfflineStoreScreen.setMode(0);
							} else if (RenderLayers.isOverlayEnabled()) {
								MainMenu.getInstance().onHit(1);
								MainMenu.getInstance().selectPage(1, 0);
							} else {
								screenManager.updateVisible();
								CityManager cityManager1 = CityManager.getInstance();
								boolean flag = cityManager1.homeCity == cityManager1.currentCity;

								if (!flag) {
									VisitFriendHud visitFriendHud = VisitFriendHud.getInstance();
									visitFriendHud.returnToGame();
								}
								OfflineStoreScreen.getInstance().onOpen(0);
							}
						} else if (pageUrl.equals("shop_service")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = MainMenu.getInstance();
								MainMenu.getInstance().selectPage(0, 1);
								OfflineStoreScreen.setMode(1);
							} else if (RenderLayers.isOverlayEnabled()) {
								MainMenu.getInstance().onHit(1);
								MainMenu.getInstance().selectPage(1, 1);
							} else {
								screenManager.updateVisible();
								CityManager cityManager1 = CityManager.getInstance();
								boolean flag = cityManager1.homeCity == cityManager1.currentCity;

								if (!flag) {
									VisitFriendHud visitFriendHud = VisitFriendHud.getInstance();
									visitFriendHud.returnToGame();
								}
								OfflineStoreScreen.getInstance().onOpen(1);
							}
						} else if (pageUrl.equals("shop_infrastructure")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = MainMenu.getInstance();
								MainMenu.getInstance().selectPage(0, 1);
								OfflineStoreScreen.setMode(2);
							} else if (RenderLayers.isOverlayEnabled()) {
								MainMenu.getInstance().onHit(1);
								MainMenu.getInstance().selectPage(1, 2);
							} else {
								screenManager.updateVisible();
								CityManager cityManager1 = CityManager.getInstance();
								boolean flag = cityManager1.homeCity == cityManager1.currentCity;

								if (!flag) {
									VisitFriendHud visitFriendHud = VisitFriendHud.getInstance();
									visitFriendHud.returnToGame();
								}
								OfflineStoreScreen.getInstance().onOpen(2);
							}
						} else if (pageUrl.equals("shop_decorations")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = MainMenu.getInstance();
								MainMenu.getInstance().selectPage(0, 1);
								OfflineStoreScreen.setMode(3);
							} else if (RenderLayers.isOverlayEnabled()) {
								MainMenu.getInstance().onHit(1);
								MainMenu.getInstance().selectPage(1, 3);
							} else {
								screenManager.updateVisible();
								CityManager cityManager1 = CityManager.getInstance();
								boolean flag = cityManager1.homeCity == cityManager1.currentCity;

								if (!flag) {
									VisitFriendHud visitFriendHud = VisitFriendHud.getInstance();
									visitFriendHud.returnToGame();
								}
								OfflineStoreScreen.getInstance().onOpen(3);
							}
						} else if (pageUrl.equals("iap_page_bundles")) {
							if (CityManager.getInstance().homeCity.playerCharacter.skipModel.isActive()) {
								ScreenManager.getInstance().controller = UpgradeMenu2.getInstance();
								UpgradeMenu2.getInstance().selectPage(0, 13);
								IapMenuLayer.getInstance().currentTab = 1;
							} else {
								screenManager.updateVisible();
								IapMenuLayer.getInstance().currentTab = 1;
								IapMenuLayer.getInstance().onBack();
							}
						}
						break;
					}
					case 7: {
						InterstitialScreen.getInstance().resume();
						PointcutsManager pointcutsManager = PointcutsManager.getInstance();
						String pageTag = pendingCommand.text;
						pointcutsManager.resumeSent = false;
						pointcutsManager.closeCrmPopup(pageTag);
						break;
					}
					case 11:
						// Type 11 always reports the login as signed out, whatever the subType.
						OnlineManager.getSnsManager().onGoogleLoginStatusChanged(false);
						break;
					default:
						break;
				}
			}
			// Clearing after the loop means each command runs once; the list is emptied only while
			// the lock is still held.
			if(pendingCommands.size() > 0)
				pendingCommands.clear();
		}
	}

	/**
	 * The caller picks the raw type, so the type and subType numbers must match the cases in
	 * processCommands.
	 */
	public static void queueAdEvent(final int type, final String text, final int subType) {
		PendingCommand cmd = new PendingCommand();
		cmd.type = type;
		cmd.text = text;
		cmd.subType = subType;
		enqueueCommand(cmd);
	}

	/**
	 * The handler for type 4 calls AdsRewardManager.onToggle with no arguments; the name and state
	 * stored here are not read there.
	 */
	public static void queueToggle(final String name, final boolean state) {
		PendingCommand cmd = new PendingCommand();
		cmd.type = 4;
		cmd.text = name;
		cmd.subType = state ? 1 : 0;
		enqueueCommand(cmd);
	}

	// Stores the current frame rate and returns it averaged over the sample window.
	private static int sampleFrameTime() {
		int frameTime = GLLib.frameTime;
		if (frameTime == 0) {
			frameTime = 2;
		}
		// Converts a frame time in milliseconds to frames per second with rounding: 33 ms gives
		// (16 + 1000) / 33 = 30. A zero frame time is replaced by 2 to avoid dividing by zero,
		// which gives 500.
		int frameDuration = ((frameTime >> 1) + 1000) / frameTime;
		frameSamples[sampleIndex] = frameDuration;
		// The index wraps from 29 back to 0, so the oldest sample is overwritten.
		sampleIndex = ++sampleIndex % frameSamples.length;
		averageFrameTime = 0;
		for (int i = 0; i < frameSamples.length; i++) {
			averageFrameTime += frameSamples[i];
		}
		// Rounded mean over all 30 slots: a total of 900 gives (900 + 15) / 30 = 30.
		return averageFrameTime = (averageFrameTime + frameSamples.length / 2) / frameSamples.length;
	}

	/**
	 * Exceptions from the current state's onExit are dropped so the tracking shutdown still runs.
	 * The shutdown and the clearing of both the tracker and the static instance are skipped while
	 * GLLib is exiting.
	 */
	public static void releaseResources() {
		PointcutsManager.getInstance();
		PointcutsManager.suspend();
		StateManager stateManager = StateManager.getInstance();
		try {
			stateManager.currentState.onExit();
		} catch (Exception e) {
		}
		if (StatsReporter.getInstance() != null) {
			if (!GLLib.exiting) {
				StatsReporter statsReporter = StatsReporter.getInstance();
				TrackingSdk.shutdown();
				statsReporter.tracker = null;
				StatsReporter.instance = null;
			}
		}
	}

	/**
	 * These accessors only pass through to OnlineManager and InputManager; clearLocalUserName sets
	 * the pending text to an empty string.
	 */
	public static String getSocialId() {
		return OnlineManager.getFacebookUserId();
	}

	public static String getSocialName() {
		return OnlineManager.getCredential().name;
	}

	public static int getSocialState() {
		return OnlineManager.getAge();
	}

	public static String getLocalUserName() {
		return InputManager.getPendingText();
	}

	public static void clearLocalUserName() {
		InputManager.setPendingText("");
	}

	public static void noopHook() {
	}

	/**
	 * Runs directly rather than through the queue, and unlike command type 10 it leaves the cache
	 * flag unchanged.
	 */
	public static void onSocialDataLoaded() {
		SocialNetworkManager socialNet = OnlineManager.getSnsManager();
		GLLib.debugLog("MiraDebug:Online:SNS: On Social Data Loading Completed");
		socialNet.friendListLoaded = true;
	}

	/**
	 * Type 6 makes the interstitial go back on the next frame, while sceneChanged is set at once;
	 * queuePageReplace clears it instead.
	 */
	public static void queueFocusGained() {
		PendingCommand cmd = new PendingCommand();
		cmd.type = 6;
		enqueueCommand(cmd);
		ScreenManager.getInstance().sceneChanged = true;
	}

	@Override
	protected final void onKeyPressed(int keyCode) {
		// InputManager sees the key before GLLib's own handling.
		InputManager.handleKey(keyCode);
		super.onKeyPressed(keyCode);
	}

	@Override
	public final void onCrmCallback(boolean success, JSONObject data) {
		PointcutsManager pointcutsManager1 = PointcutsManager.getInstance();
		if(success) {
			try {
				int actionType = data.getInt(JsonKeys.crmActionTypeKey);

				if(PointcutsManager.handleKeyCode(actionType)) {
					switch (actionType) {
						case 6:
							GLLib.debugLog("[PointcutManager] 'CrmCallback` 'CRM_ACTION_POPUP'.");
							pointcutsManager1.resumeSent = true;

							CrmManager crmManager1 = CrmManager.getInstance();
							if ((data.has("popup_id")) && (Utils.isString(data, "popup_id"))) {
								if ((CrmManager.isOfflineWsAvailable(data.optString("popup_id"))) &&
										(!CrmManager.checkConnectivity(data.optBoolean(JsonKeys.isBannerKey)))) {
									CrmManager.launchAction(data);
								}
							}
							StatsReporter.trackJsonEvent(data);
							break;
						case 9:
							GLLib.debugLog("[PointcutManager] 'CrmCallback` 'CRM_ACTION_GIFT'.");
							pointcutsManager1.addResource(data);
							break;
						case 10:
							GLLib.debugLog("[PointcutManager] 'CrmCallback` 'CRM_ACTION_GIFT_SECURED'.");
							pointcutsManager1.addResource(data);
							break;
						case 20:
							if (Progression.getLevel() >= 6) {
								GLLib.debugLog("[PointcutsMgr] `CrmCallback` 'CRM_ACTION_GLADS_BANNER' handle: " + data.getString(JsonKeys.adsLocationKey));
								AdsRewardManager adsManager2 = AdsRewardManager.getInstance();
							}
							break;
						case 21:
							if (Progression.getLevel() >= 6) {
								GLLib.debugLog("[PointcutsMgr] `CrmCallback` 'CRM_ACTION_GLADS_INTERSTITIAL' handle: " + data.getString(JsonKeys.adsLocationKey));
								AdsRewardManager adsManager2 = AdsRewardManager.getInstance();
							}
							break;
						case 22:
							if (Progression.getLevel() >= 6) {
								GLLib.debugLog("[PointcutsMgr] `CrmCallback` 'CRM_ACTION_GLADS_INCENTIVIZED_VIDEO' handle: " + data.getString(JsonKeys.adsLocationKey));
								AdsRewardManager adsManager = AdsRewardManager.getInstance();
								adsManager.storeAdLocation(data);
							}
							break;
					}
				} else {
					GLLib.debugLog("[PointcutsMgr] `CrmCallback` unable to trigger crm action of this type");
				}
			} catch (JSONException e) {
				GLLib.debugLog("[PointcutsMgr] `CrmCallback` could not parse Json");
			}
		}
	}

	@Override
	public final void resetLaunchTimer() {
		super.resetLaunchTimer();
		PointcutsManager.getInstance();
		PointcutsManager.launchTime = 0L;
	}

	@Override
	public final void updateFrame() {
		if(!suspended) {

			int frameTime = GLLib.frameTime;

			if (!GameEventBridge.screenInitialized) {

				StateManager stateManager = StateManager.getInstance();
				stateManager.currentState = ScreenFactory.getInstance();
				stateManager.previousState = null;
				stateManager.stateTime = 0L;
				stateManager.stateHistory = new GameState[10];
				// A history count of -1 with a 10-slot array means the state history starts empty.
				stateManager.historyCount = -1;
				stateManager.currentState.onEnter();

				GameEventBridge.screenInitialized = true;

			}

			GeomUtil.updateEffects(frameTime);

			StateManager.getInstance().tick(frameTime);

			if ((StatsReporter.getInstance() != null) && (StatsReporter.getInstance().enabled)) {
				for (int i = 0; i < StatsReporter.trackedEventIds.size(); i++) {
					int eventId = StatsReporter.trackedEventIds.get(i).intValue();
					if ((StatsReporter.eventActive.get(eventId).booleanValue()) && (!StatsReporter.gameStarted)) {
						// Each active event's accumulated time grows by at most 1000 ms per frame,
						// so a 2500 ms stall adds 1000.
						int delta = frameTime > 1000 ? 1000 : frameTime;
						StatsReporter.eventStartTimes.put(eventId, delta + StatsReporter.eventStartTimes.get(eventId).longValue());
					}
				}
				// These one-shot flags are consumed here, so each reports at most once per frame
				// and is then reset.
				if (StatsReporter.sceneId != -1) {
					StatsReporter.setSceneId(-1);
				}
				if (StatsReporter.sourceId >= 0) {
					StatsReporter.trackListEvent(232448, 232461, StatsReporter.sourceId, StatsReporter.primaryItems, StatsReporter.secondaryItems);
					StatsReporter.sourceId = -1;
					StatsReporter.primaryItems = null;
					StatsReporter.secondaryItems = null;
				}
				if (StatsReporter.sendPending) {
					StatsReporter.trackPurchaseEvent(121026, IapMenuLayer.getInstance().isVisible() ? 111829 : 249105, new StringBuilder().append(0).toString());
					StatsReporter.resetSendPending(false);
				}
				if (StatsReporter.debugMode) {
					StatsReporter.trackListEventWithCount(232447, 232461, 232449, GeomUtil.getEmptyTargets(), GeomUtil.getEmptyTargets(), 0);
					StatsReporter.debugMode = false;
				}
				// Negative ids are skipped, and the list is emptied every frame whether or not
				// anything was reported.
				for (int i = 0; i < StatsReporter.seenIds.size(); i++) {
					if (StatsReporter.seenIds.get(i).intValue() >= 0) {
						StatsReporter.trackPairEvent(109573, StatsReporter.seenIds.get(i).intValue());
					}
				}
				StatsReporter.seenIds.clear();
				TrackingSdk.update();
			}

			if (InputManager.isMinimizeRequested()) {
				InputManager.handleBack();
			}
			if (InputManager.isBackPressed()) {
				InputManager.handleMenuKey();
			}

			processCommands();

			// Each frame's sample goes to one bucket only, by priority: camera panning first, then
			// a building being placed, otherwise idle. The rows are drawn at half the screen
			// height and 25 and 50 pixels below it.
			if (GameConfig.hapticEnabled) {
				BatchRenderer.setColorRgb(16777215);
				GLLib.currentFont = ScreenManager.createFont();
				cameraLoad = 0;
				buildingLoad = 0;
				idleLoad = 0;
				if (CameraController.panning) {
					cameraLoad = sampleFrameTime();
				} else if (CityManager.getInstance().currentCity.pendingBuilding != null) {
					buildingLoad = sampleFrameTime();
				} else {
					idleLoad = sampleFrameTime();
				}
				BatchRenderer.drawText(new StringBuilder().append("Idle :").append(idleLoad).toString(), 10, GLLib.getScreenHeight() / 2, 20, 1.0F, 1.0F);
				BatchRenderer.drawText(new StringBuilder().append("Camera Move :").append(cameraLoad).toString(), 10, (GLLib.getScreenHeight() / 2 + 25), 20, 1.0F, 1.0F);
				BatchRenderer.drawText(new StringBuilder().append("Building Move:").append(buildingLoad).toString(), 10, (GLLib.getScreenHeight() / 2 + 50), 20, 1.0F, 1.0F);
			}

			StringBuilder sbuilder1 = new StringBuilder().append("#Ken  timePostponeLaunch ");
			PointcutsManager pointcutsManager1 = PointcutsManager.getInstance();
			sbuilder1.append(PointcutsManager.launchTime);
			PointcutsManager pointcutsManager2 = PointcutsManager.getInstance();
			// A pending launch time is dropped once more than 30000 ms of TimerManager time has
			// passed since it was set.
			if (PointcutsManager.launchTime != 0L) {
				long now = TimerManager.getCurrentTime();
				PointcutsManager pointcutsManager3 = PointcutsManager.getInstance();
				if (now - PointcutsManager.launchTime > 30000L) {
					PointcutsManager pointcutsManager4 = PointcutsManager.getInstance();
					PointcutsManager.launchTime = 0L;
				}
			}
		} else if (!IgpLauncher.isRunning()) {
			suspended = false;
			SoundEngine.resumeAll(0);
			AccidentManager.getInstance().resumeBy(6);
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// If not suspended and the pause screen is active, this returns early and skips all the
		// tracking, social, ad and state resume steps below.
		if (!suspended) {
			if (PauseScreen.pauseActive) {
				return;
			}
			GameScreen.stopSoundsPending = true;
		}
		if (StatsReporter.getInstance() != null) {
			StatsReporter.getInstance();
			TrackingSdk.onResume();
			// Tracking gets the placeholder id "N/A" when no social user id is stored.
			if (OnlineManager.getSocialStorage().getUserId() == null) {
				TrackingSdk.setUserId("N/A");
			}
			boolean lockTracking = TrackingSdk.isLockTracking();
			StringBuilder sbuilder = new StringBuilder().append("--dana isLockTracking ").append(lockTracking);
			if (!lockTracking) {
				// The checkpoint is sent only when not in offline mode and either Wi-Fi or mobile
				// data is connected.
				if ((!OnlineManager.isOfflineMode()) && (GeomUtil.isWifiConnected() || GeomUtil.isMobileConnected())) {
					StatsReporter.sendCheckpoint(121025);
				}
				StatsReporter.resetProfileSent(false);
				StatsReporter.sendDeviceInfo();
			}
		}
		if (StatsReporter.syncNeeded) {
			NotificationDetector.onResume();
			GLLib.debugLog("NTV debug Notifications Detection >>> OnResume() - Resume");
		}
		CityManager cityManager = CityManager.getInstance();
		cityManager.friendManager.paused = false;
		PointcutsManager.getInstance();
		OnlineManager.pollSocial();

		// The resume trigger, the daily offer check and the online resume all run only after the
		// inherited isInitialized is set and only while ads are not marked ready.
		if((isInitialized) && (!AdsRewardManager.getInstance().adsReady)) {
			PointcutsManager.getInstance().triggerResume();
			if (StateManager.getInstance().currentState instanceof GameScreen) {
				CityManager cityManager2 = CityManager.getInstance();
				// The daily offer is checked only in the game screen and only in the player's own
				// city.
				if (cityManager2.homeCity == cityManager2.currentCity)
					TimedDiscount.checkDailyOffer();
			}
			OnlineManager.onResume();
		}
		NotificationManager.resetCheck();
		if (pendingLocalFlag != -1) {
			StatsReporter.setSceneId(pendingLocalFlag);
			pendingLocalFlag = -1;
		}
		// Matches pauseBy(4) in onPause.
		AccidentManager.getInstance().resumeBy(4);
		if (StateManager.getInstance().currentState != null) {
			StateManager.getInstance().currentState.onResume();
		}
		PointcutsManager pointcutsManager = PointcutsManager.getInstance();
		PointcutsManager.launchTime = 0L;
	}

	@Override
	protected final void onPause() {
		super.onPause();
		try {
			SoundEngine.pauseAll();
			OnlineManager.onPause();
			CityManager.getInstance().friendManager.paused = true;
			PointcutsManager.getInstance();
			PointcutsManager.pause();
			if ((StatsReporter.getInstance() != null) && (!GLLib.exiting)) {
				StatsReporter.getInstance();
				TrackingSdk.onPause();
			}
			NotificationManager.checkIfNotificationHasToBeAdded();
			AccidentManager.getInstance().pauseBy(4);
			// In the game or pause screen, excluding LevelState, each running camera tween is
			// jumped to its end value and completed, so the camera is left at its final values
			// before saveIfDirty runs.
			if (((StateManager.getInstance().currentState instanceof GameScreen)) || ((StateManager.getInstance().currentState instanceof PauseScreen))) {
				if (!(StateManager.getInstance().currentState instanceof LevelState)) {
					GameWorld gameWorld = CityManager.getInstance().homeCity;
					CameraController camera = GameWorld.getCamera();
					if (camera.panTween != null) {
						camera.setPan(camera.panEndX, camera.panEndY);
						camera.onComplete(camera.panTween);
					}
					if (camera.scaleTween != null) {
						camera.setScale(camera.scaleTargets[0]);
						camera.onComplete(camera.scaleTween);
					}
					if (camera.yawTween != null) {
						camera.setYaw(camera.yawTargets[0]);
						camera.onComplete(camera.yawTween);
					}
					if (camera.zoomTween != null) {
						camera.setZoom(camera.zoomTargets[0]);
						camera.onComplete(camera.zoomTween);
					}
					if (camera.distanceTween != null) {
						camera.setDistance(camera.distanceTargets[0]);
						camera.onComplete(camera.distanceTween);
					}

					if (gameWorld.playerCharacter.skipModel.isActive()) {
						gameWorld.playerCharacter.skipModel.setPaused(true);
					}
					SaveManager.saveIfDirty();
				}
			}
			if (StateManager.getInstance().currentState != null) {
				StateManager.getInstance().currentState.onPause();
			}
		} catch (Exception e) {
		}
		if (DownloadService.isRunning()) {
			DownloadService.stop();
		}
	}

	@Override
	public final void onPointerDown(int x, int y) {
		// Events with negative coordinates are dropped entirely. Camera motion is cancelled for
		// any pointer, but only the first pointer or the aux pointer records a press. Flags 3 are
		// set on down, 2 on drag and 4 on up.
		if (x >= 0 && y >= 0) {
			super.onPointerDown(x, y);
			CameraController camera = GameWorld.getCamera();
			if (camera != null) {
				camera.cancelMotion();
			}
			if (PointerInput.getCurrentPointer() == 0 || PointerInput.isAuxPointerActive()) {
				InputManager.lastPressTime = TimerManager.getCurrentTime();
				InputManager.queueEvent(x, y);
				InputManager.setPointerX(x);
				InputManager.setPointerY(y);
				InputManager.setPressX(x);
				InputManager.setPressY(y);
				InputManager.setMoveX(x);
				InputManager.setMoveY(y);
				InputManager.addFlags(3);
			}
		}
	}

	@Override
	public final void onPointerDrag(int x, int y) {
		if (x >= 0 && y >= 0) {
			super.onPointerDrag(x, y);
			if (PointerInput.getCurrentPointer() == 0 || PointerInput.isAuxPointerActive()) {
				InputManager.queueEvent(x, y);
				// The scroll delta is taken from InputManager's last position, read before the new
				// pointer position is stored.
				InputManager.setScrollX(x - InputManager.getLastX());
				InputManager.setScrollY(y - InputManager.getLastY());
				InputManager.setPointerX(x);
				InputManager.setPointerY(y);
				InputManager.setMoveX(x);
				InputManager.setMoveY(y);
				InputManager.addFlags(2);
			}
		}
	}

	@Override
	public final void onPointerUp(int x, int y) {
		if (x >= 0 && y >= 0) {
			super.onPointerUp(x, y);
			// Unlike down and drag, the release queues no event and instead records the tap
			// position.
			if (PointerInput.getCurrentPointer() == 0 || PointerInput.isAuxPointerActive()) {
				InputManager.setScrollX(x - InputManager.getLastX());
				InputManager.setScrollY(y - InputManager.getLastY());
				InputManager.setPointerX(x);
				InputManager.setPointerY(y);
				InputManager.setTapX(x);
				InputManager.setTapY(y);
				InputManager.addFlags(4);
			}
		}
	}
}
