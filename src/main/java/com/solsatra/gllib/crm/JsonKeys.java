/*
 * Central table of the JSON field names used to build and read CRM payloads, so code can refer to
 * a field by constant instead of repeating the literal. Each value is the wire name exactly as
 * spelled, including mixed case such as GroupName and IsAvailable_request_for_id, and it must
 * match what the other side sends or reads. The fields are static but not final, so an assignment
 * anywhere changes the name that every later reader sees.
 */
package com.solsatra.gllib.crm;

public final class JsonKeys {
	/**
	 * id and campaign_id are separate wire names, so a value stored under one is not found by a
	 * lookup under the other.
	 */
	public static String idKey                             = "id";
	public static String campaignIdKey                     = "campaign_id";
	public static String impressionsKey                    = "impressions";
	public static String priorityKey                       = "priority";
	public static String offlineKey                        = "offline";
	public static String fatigueGroupKey                   = "fatigue_group";
	public static String priorityGroupKey                  = "priority_group";
	public static String frequencyKey                      = "frequency";
	public static String pointcutsKey                      = "pointcuts";
	/**
	 * limit, max and interval equal the literals FatigueGroup reads from a group definition, but
	 * FatigueGroup spells them inline, so editing these constants does not change what it parses.
	 */
	public static String limitKey                          = "limit";
	public static String maxKey                            = "max";
	public static String intervalKey                       = "interval";
	/**
	 * type is the key under which BundleCallback and SuccessCallback store the numeric action code
	 * in the wrapper object they dispatch with code 15.
	 */
	public static String typeKey                           = "type";
	public static String categoryKey                       = "category";
	public static String popupKey                          = "popup";
	public static String showNotificationIconKey           = "show_notification_icon";
	public static String adNonGamePopupsKey                = "ad_non_game_popups";
	public static String ad3rdPartyKey                     = "ad_3rd_party";
	/**
	 * Each secured key differs from its plain key only by the _secured suffix, so a lookup with
	 * the plain key never finds a secured entry.
	 */
	public static String giveObjectKey                     = "give_object";
	public static String giveObjectSecuredKey              = "give_object_secured";
	public static String giveBundleKey                     = "give_bundle";
	public static String giveBundleSecuredKey              = "give_bundle_secured";
	public static String trackingKey                       = "tracking";
	public static String browserHistoryKey                 = "browser_history";
	public static String installedAppsKey                  = "installed_apps";
	public static String trackAdsFlowKey                   = "track_ads_flow";
	public static String enabledKey                        = "enabled";
	public static String gameKey                           = "game";
	public static String geolocationKey                    = "geolocation";
	public static String disabledEventsKey                 = "disabled_events";
	public static String adsKey                            = "ads";
	public static String notificationEndDateKey            = "notification_end_date";
	public static String notificationTextKey               = "notification_text";
	public static String iconKey                           = "icon";
	public static String redirectTypeKey                   = "redirect_type";
	public static String redirectContentKey                = "redirect_content";
	public static String isBannerKey                       = "is_banner";
	public static String showAdBannerKey                   = "show_ad_banner";
	public static String showAdKey                         = "show_ad";
	public static String showAdButtonKey                   = "show_ad_button";
	public static String showNativeAdKey                   = "show_native_ad";
	public static String actionArgsKey                     = "action_args";
	public static String displayTimeKey                    = "display_time";
	public static String cooldownKey                       = "cooldown";
	public static String adsLocationKey                    = "ads_location";
	public static String launchUrlKey                      = "launch_url";
	public static String launchStoreKey                    = "launch_store";
	public static String logEventKey                       = "log_event";
	public static String logKey                            = "log";
	public static String logNameKey                        = "log_name";
	public static String logStatsKey                       = "log_stats";
	public static String crmActionTypeKey                  = "crm_action_type";
	public static String popupIdKey                        = "popup_id";
	/**
	 * item and quantity are set to "bundle" and 1 by BundleCallback on status 200; SuccessCallback
	 * does not set either.
	 */
	public static String itemKey                           = "item";
	public static String descriptionKey                    = "description";
	public static String bundleKey                         = "bundle";
	public static String bundleStringKey                   = "bundle_string";
	public static String quantityKey                       = "quantity";
	public static String urlKey                            = "url";
	public static String tagsKey                           = "tags";
	/**
	 * trueKey holds the four-letter string true, not a boolean, so it can only be compared against
	 * string values.
	 */
	public static String trueKey                           = "true";
	public static String pointcutIdKey                     = "pointcut_id";
	/**
	 * fatigue_group_limit_Failed has a capital F, unlike the other snake_case names, and must keep
	 * that spelling to match.
	 */
	public static String fatigueGroupLimitFailedKey        = "fatigue_group_limit_Failed";
	public static String popupNotAvailableKey              = "popup_not_available";
	public static String popupCooldownNotReadyKey          = "popup_cooldown_not_ready";
	public static String pointcutArgumentsKey              = "pointcut_arguments";
	/**
	 * data is the key under which both callbacks nest the payload inside the dispatched action.
	 */
	public static String dataKey                           = "data";
	public static String rewardNameKey                     = "reward_name";
	public static String rewardAmountKey                   = "reward_amount";
	/**
	 * name equals the literal FatigueGroup requires before it parses any limits; without it the
	 * group is left unparsed.
	 */
	public static String nameKey                           = "name";
	public static String conditionsKey                     = "conditions";
	public static String requestShowPopupKey               = "request_show_popup";
	public static String requestShowPopupCompletedKey      = "request_show_popup_completed";
	public static String requestReturnedCompletedKey       = "request_returned_completed";
	/**
	 * IsAvailable_request_for_id mixes capitals with underscores, unlike is_available_request
	 * beside it, so the two cannot be derived from each other.
	 */
	public static String isAvailableRequestForIdKey        = "IsAvailable_request_for_id";
	public static String isAvailableRequestKey             = "is_available_request";
	public static String downloadRequestForIdKey           = "download_request_for_id";
	public static String downloadRequestKey                = "download_request";
	/**
	 * GroupName matches the key FatigueGroup writes in toJson and checks in loadImpressions.
	 * FatigueGroup uses its own literal there, so both spellings must be changed together.
	 */
	public static String groupNameKey                      = "GroupName";
	public static String campaignListKey                   = "campaign_list";
	public static String fatigueGroupsKey                  = "fatigue_groups";
	public static String pointcutActionsKey                = "pointcut_actions";
	public static String sectionKey                        = "section";
	public static String locationKey                       = "location";
	public static String actionTypeKey                     = "action_type";
	public static String actionKey                         = "action";
	/**
	 * Both callbacks put 0 here on status 200 and the status message string on any other status,
	 * so readers must accept either a number or a string under this key.
	 */
	public static String mercuryErrorKey                   = "mercury_error";
	/**
	 * Both callbacks store a numeric code here, one value on status 200 and another on any other
	 * status, letting readers tell the outcome apart without error_code.
	 */
	public static String mercuryActionKey                  = "mercury_action";
	public static String noPrioGroupKey                    = "no_prio_group";
	public static String defaultPrioGroupKey               = "default_prio_group";
	public static String placementIdsKey                   = "placement_ids";
	public static String priorityMapKey                    = "priority_map";
	public static String firstTimeKey                      = "first_time";
	public static String resumedKey                        = "resumed";
	public static String storeKey                          = "store";
	public static String levelKey                          = "level";
	public static String missionKey                        = "mission";
	public static String trophyKey                         = "trophy";
	public static String successKey                        = "success";
	public static String statsNameKey                      = "stats_name";
	/**
	 * pending_transactions and profile_inventory mirror the names of the two StorageKind constants
	 * in lower case.
	 */
	public static String pendingTransactionsKey            = "pending_transactions";
	public static String profileInventoryKey               = "profile_inventory";
}
