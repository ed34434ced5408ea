/*
 * Schedules local push notifications through PushNotifier and keeps the per-category switches that
 * decide which are scheduled. checkIfNotificationHasToBeAdded is the entry point: it cancels
 * everything pending, then walks the six types and, for each type whose category is enabled,
 * either schedules one notification with a fixed or computed delay or scans the city for running
 * contracts or timed scenes and schedules one per item. The type index is shared by
 * notificationTextIds, notificationNames and triggerTimes. Category setters recompute localEnabled
 * as the OR of all categories plus onlineEnabled and pass it to PushNotifier.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.notification.push.PushNotifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public final class NotificationManager {
    /**
     * Text ids for notification bodies, indexed by type in the same order as notificationNames.
     */
    private static int[] notificationTextIds = new int[]{71, 72, 73, 76, 74, 75};
    private static String[] notificationNames = new String[]{"THREE_DAYS_NO_PLAY", "SEVEN_DAYS_NO_PLAY", "FOURTEEN_DAYS_NO_PLAY", "MINIGAME_READY", "RESOURCES_READY", "BUILDING_READY"};
    private String registrationId = "";
    public String deviceToken = "";
    public String pushProvider = "fcm";
    /**
     * Absolute trigger time in milliseconds of the last notification scheduled per type; a later
     * one of the same type overwrites it.
     */
    private static long[] triggerTimes = new long[6];
    private static boolean muted = false;
    /**
     * Kept equal to the OR of the four categories and onlineEnabled by every setter of a category
     * or of onlineEnabled.
     */
    public static boolean localEnabled = true;
    public static boolean onlineEnabled = true;
    private static boolean dailyEnabled = true;
    private static boolean miniGameEnabled = true;
    private static boolean buildingEnabled = true;
    private static boolean resourceEnabled = true;
    /**
     * Set by checkIfNotificationHasToBeAdded; while set, the next call schedules nothing and
     * clears it instead, and resetCheck clears it too.
     */
    private static boolean checkInProgress = false;

    private static NotificationManager instance;

    private static void scheduleNotification(byte type, int seconds) {
        // Nothing is scheduled while the state manager reports loading; the request is dropped.
        if (!StateManager.getInstance().isLoading) {
            // Types outside 0..5 and delays of zero or less are refused; 0 is what
            // getSecondsForNotificationTypeToTrigger returns when it cannot compute a delay.
            if (type >= 0 && type < 6 && seconds > 0) {
                // Seconds become an absolute time: 3600 seconds scheduled at time T gives T +
                // 3,600,000 ms.
                triggerTimes[type] = GLLib.currentTimeMillis() + (long) seconds * 1000L;
                log("Notifications.AddNewNotificationOfType: ADDING NEW LOCAL PUSH NOTIFICATION OF TYPE " + notificationNames[type] + " TO BE TRIGGERED IN " + seconds + " seconds. On Date: " + new Date(triggerTimes[type]));
                Hashtable notification = new Hashtable<>();
                notification.put("subject", GeomUtil.getAppName());
                notification.put("type", "launch");
                notification.put("body", TextManager.getText(notificationTextIds[type]));
                notification.put("infopush", notificationNames[type]);
                notification.put("sound", "sfx_push_notification");
                notification.put("is_local", "1");
                // Only the three inactivity reminders, types 0 to 2, carry the limit_time flag.
                if (type == 0 || type == 1 || type == 2) {
                    notification.put("limit_time", "1");
                }

                // The delay is passed to PushNotifier as a decimal string.
                PushNotifier.schedule(notification, "" + seconds, "0", true);
            } else {
                log("Notifications.AddNewNotificationOfType: WARNING: Seconds to trigger (" + seconds + ") must be higher than 0  or Wrong Notification Type provided: " + notificationNames[type]);
            }
        }
    }

    public static void setAllCategories(boolean daily, boolean miniGame, boolean building, boolean resource) {
        dailyEnabled = daily;
        miniGameEnabled = miniGame;
        buildingEnabled = building;
        resourceEnabled = resource;
        // onlineEnabled also counts, so local notifications stay on while online ones are enabled,
        // even with every category off.
        boolean anyEnabled = dailyEnabled || miniGameEnabled || buildingEnabled || resourceEnabled || onlineEnabled;
        PushNotifier.setLocalEnabled(anyEnabled);
        localEnabled = anyEnabled;
        log("Notifications: Enabled Local? " + anyEnabled + " Daily? " + dailyEnabled + " MiniGame? " + miniGameEnabled + " Building? " + buildingEnabled + " Resource? " + resourceEnabled);
    }

    /**
     * Schedules one type 5 notification for each battle scene in the current city whose state is a
     * TimedScene with time left; remaining milliseconds are truncated to whole seconds, so 90,500
     * ms gives 90 and anything under 1000 ms is skipped.
     */
    private static void scheduleBuildingNotifications(byte type) {
        GameWorld world = CityManager.getInstance().currentCity;
        if (world != null) {
            ArrayList<BattleScene> factories = world.getBattleScenes();
            int count = factories.size();

            for (int i = 0; i < count; ++i) {
                BattleScene factory = factories.get(i);
                BaseActionState state = factory.getCurrentState();
                if (state instanceof TimedScene) {
                    TimedScene timed = (TimedScene) state;
                    int remainingSeconds = timed.remainingTime(timed.computeTimeLimit()) / 1000;
                    if (remainingSeconds > 0) {
                        scheduleNotification((byte) 5, remainingSeconds);
                    }
                }
            }
        }

    }

    public final void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        PushNotifier.setRegistrationId(this.registrationId);
    }

    public static void setMuted(boolean value) {
        muted = value;
    }

    public static void setDailyEnabled(boolean value) {
        dailyEnabled = value;
        refreshLocalState();
        log("Notifications: Enabled Daily? " + dailyEnabled);
    }

    public static void setMiniGameEnabled(boolean value) {
        miniGameEnabled = value;
        refreshLocalState();
        log("Notifications: Enabled MiniGame? " + miniGameEnabled);
    }

    public static void setBuildingEnabled(boolean value) {
        buildingEnabled = value;
        refreshLocalState();
        log("Notifications: Enabled Building? " + buildingEnabled);
    }

    public static void setResourceEnabled(boolean value) {
        resourceEnabled = value;
        refreshLocalState();
        log("Notifications: Enabled Resource? " + resourceEnabled);
    }

    public static void setOnlineEnabled(boolean value) {
        onlineEnabled = value;
        boolean anyEnabled = dailyEnabled || miniGameEnabled || buildingEnabled || resourceEnabled || onlineEnabled;
        PushNotifier.setLocalEnabled(anyEnabled);
        localEnabled = anyEnabled;
        log("Notifications: Enabled Online? " + value + " | Enabled Local? " + anyEnabled);
        PushNotifier.setOnlineEnabled(value);
    }

    /**
     * Messages are written only when DeviceProfile.antialiasEnabled is set.
     */
    public static void log(String message) {
        if (DeviceProfile.antialiasEnabled) {
            GeomUtil.logMessage(message);
        }
    }

    /**
     * Walks the home city's buildings, each of which must be a Unit, and schedules one type 4
     * notification per unfinished contract with more than 1800 seconds left.
     */
    private static void scheduleMiniGameNotifications(byte type) {
        GameWorld world = CityManager.getInstance().homeCity;
        if (world != null) {
            ArrayList<GameEntity> units = world.buildings;

            for (int i = 0; i < units.size(); ++i) {
                Unit unit = (Unit) units.get(i);
                Contract[] contracts = unit.contractManager.contracts;

                for (int j = 0; j < contracts.length; ++j) {
                    if (contracts[j] != null && !contracts[j].completed) {
                        int duration = contracts[j].durationMs;
                        // Elapsed time is capped at the duration so the remainder never goes
                        // negative; a 3,600,000 ms contract with 1,000,000 ms elapsed leaves 2600
                        // s and is scheduled, while 2,000,000 ms elapsed leaves 1600 s and is not.
                        long elapsed = Math.min(contracts[j].getElapsedTime(), (long) duration);
                        int remainingSeconds = (int) (((long) duration - elapsed) / 1000L);
                        if (remainingSeconds > 1800) {
                            scheduleNotification((byte) 4, remainingSeconds);
                        }
                    }
                }
            }
        }

    }

    /**
     * Online is set first so that setAllCategories recomputes localEnabled with the new online
     * value.
     */
    public static void setEnabled(boolean local, boolean online) {
        setOnlineEnabled(online);
        setAllCategories(local, local, local, local);
    }

    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }

        return instance;
    }

    public static boolean isOnlineEnabled() {
        return onlineEnabled;
    }

    public static boolean isMuted() {
        return muted;
    }

    public static boolean isDailyEnabled() {
        return dailyEnabled;
    }

    public static boolean isMiniGameEnabled() {
        return miniGameEnabled;
    }

    public static boolean isBuildingEnabled() {
        return buildingEnabled;
    }

    public static boolean isResourceEnabled() {
        return resourceEnabled;
    }

    /**
     * Shared by the single-category setters; unlike setOnlineEnabled it also re-sends the current
     * online flag to PushNotifier.
     */
    private static void refreshLocalState() {
        boolean anyEnabled = dailyEnabled || miniGameEnabled || buildingEnabled || resourceEnabled || onlineEnabled;
        log("Notifications: Enabled Local? " + anyEnabled);
        PushNotifier.setLocalEnabled(anyEnabled);
        localEnabled = anyEnabled;
        PushNotifier.setOnlineEnabled(onlineEnabled);
    }

    // Delay in seconds after which a notification of the given type fires; 0 when it cannot be computed
    private static int getSecondsForNotificationTypeToTrigger(byte type) {
        // Types 0 to 2 return three, seven and fourteen days in seconds; type 4 has no case and
        // falls to default, since checkIfNotificationHasToBeAdded schedules it through
        // scheduleMiniGameNotifications.
        switch (type) {
            case 0:
                return 259200;
            case 1:
                return 604800;
            case 2:
                return 1209600;
            case 3: {
                GameWorld world = CityManager.getInstance().homeCity;
                if (world != null && world.playerCharacter != null) {
                    // Remaining milliseconds of the player's skip model are truncated to seconds;
                    // when none remain, 0 is returned and scheduleNotification refuses it.
                    long remaining = world.playerCharacter.skipModel.getRemainingTime();
                    if (remaining > 0L) {
                        return (int) (remaining / 1000L);
                    }
                }
                return 0;
            }
            case 5:
                return 86400;
            default:
                log("Notifications.GetSecondsForNotificationTypeToTrigger: ERROR: Couldn't calculate seconds for Notification of type " + type);
                return 0;
        }
    }

    public static boolean checkIfNotificationHasToBeAdded() {
        boolean anyAdded = false;
        // Requires loaded text because bodies come from TextManager; if text is not loaded or a
        // check is already marked, nothing is scheduled and only the mark is cleared.
        if (TextManager.isTextLoaded() && !checkInProgress) {
            // Pending notifications are cancelled first so the set scheduled below replaces them
            // rather than adding to them.
            PushNotifier.cancelAll();
            checkInProgress = false;
            checkInProgress = true;
            // With localEnabled false, pending notifications stay cancelled, none are scheduled
            // and the result is false.
            if (localEnabled) {
                for (byte type = 0; type < 6; ++type) {
                    log("Notifications.checkIfNotificationHasToBeAdded: Checking " + type + ":" + notificationNames[type]);
                    boolean added = false;
                    switch (type) {
                        case 0:
                            if (dailyEnabled) {
                                scheduleNotification(type, getSecondsForNotificationTypeToTrigger(type));
                                // added reports that the category was enabled, not that a
                                // notification was scheduled; it stays true even when scheduling
                                // was skipped for loading or a zero delay.
                                added = true;
                            }
                            break;
                        case 1:
                            if (dailyEnabled) {
                                scheduleNotification(type, getSecondsForNotificationTypeToTrigger(type));
                                added = true;
                            }
                            break;
                        case 2:
                            if (dailyEnabled) {
                                scheduleNotification(type, getSecondsForNotificationTypeToTrigger(type));
                                added = true;
                            }
                            break;
                        case 3:
                            if (miniGameEnabled) {
                                scheduleNotification(type, getSecondsForNotificationTypeToTrigger(type));
                                added = true;
                            }
                            break;
                        case 4:
                            if (resourceEnabled) {
                                scheduleMiniGameNotifications((byte) 4);
                                added = true;
                            }
                            break;
                        case 5:
                            if (buildingEnabled) {
                                scheduleBuildingNotifications((byte) 5);
                                added = true;
                            }
                            break;
                        default:
                            log("Notifications.checkIfNotificationHasToBeAdded: ERROR: Couldn't recognize the type of Notification " + type);
                    }

                    anyAdded = anyAdded || added;
                }
            }
        } else {
            checkInProgress = false;
        }

        return anyAdded;
    }

    /**
     * Cancels pending notifications and clears the mark so the next
     * checkIfNotificationHasToBeAdded runs in full.
     */
    public static void resetCheck() {
        PushNotifier.cancelAll();
        checkInProgress = false;
    }
}
