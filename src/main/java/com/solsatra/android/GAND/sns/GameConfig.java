/*
 * Supplies tunable game values that default to OdsTables cells and may be overridden by the JSON
 * object in config. Instance getters read the table default first, then take the entity's name
 * from column 0 of the same table, lowercase it and use it as a key into a JSON section such as
 * accidents or resources. Missing keys leave the default. Static getters go through the lazily
 * created singleton and fall back to the table by catching any exception. Until config is
 * reassigned it is empty, so every getter returns its default.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OdsTables;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GameConfig {
    /**
     * Public, so it can be reassigned from outside; getters read it on each call, so a new object
     * takes effect at the next lookup.
     */
    public JSONObject config = new JSONObject();
    private static GameConfig instance = null;

    public final float getAccidentPunishmentIntensity(int id, int index) {
        // Table columns for punishment intensities sit two apart starting at 52, so index 0 reads
        // column 52 and index 2 reads column 56, while the JSON array uses index directly.
        int columnIndex = 52 + index * 2;
        float fallback = OdsTables.getFloatValue(37, columnIndex, id);
        JSONObject accidentsObj = this.config.optJSONObject("accidents");
        if (accidentsObj != null) {
            String nameIndex = OdsTables.getStringValue(37, 0, id);
            JSONObject accidentObj = accidentsObj.optJSONObject(nameIndex.toLowerCase());
            if (accidentObj != null) {
                JSONArray punishmentArray = accidentObj.optJSONArray("punishment_intensity");
                if (punishmentArray != null) {
                    // optDouble keeps the table value when index is past the array's end or the
                    // entry cannot be read as a number.
                    fallback = (float) punishmentArray.optDouble(index, (double) fallback);
                }
            }
        }
        return fallback;
    }

    /**
     * Type 0 reads xp from column 58 plus rewardIndex (rewardIndex 3 reads column 61), type 3
     * reads cash from column 62 whatever rewardIndex is, and any other type returns 0 without
     * consulting config.
     */
    public final float getAccidentReward(int id, int rewardIndex, int type) {
        int columnIndex = 58 + rewardIndex;
        String rewardKey;

        float fallback;
        if (type == 0) {
            fallback = OdsTables.getFloatValue(37, columnIndex, id);
            rewardKey = "xp";
        } else {
            if (type != 3) {
                return 0.0F;
            }

            fallback = OdsTables.getFloatValue(37, 62, id);
            rewardKey = "cash";
        }

        JSONObject accidentsObj = this.config.optJSONObject("accidents");
        if (accidentsObj != null) {
            String nameIndex = OdsTables.getStringValue(37, 0, id);
            JSONObject accidentObj = accidentsObj.optJSONObject(nameIndex.toLowerCase());
            if (accidentObj != null) {
                JSONObject rewardIntensityObj = accidentObj.optJSONObject("reward_intensity");
                if (rewardIntensityObj != null) {
                    Object rewardValue = rewardIntensityObj.opt(rewardKey);
                    // The xp or cash entry may be an array indexed by rewardIndex or a single
                    // number used for every rewardIndex.
                    if (rewardValue instanceof JSONArray) {
                        fallback = (float) ((JSONArray) rewardValue).optDouble(rewardIndex, (double) fallback);
                    } else {
                        fallback = (float) rewardIntensityObj.optDouble(rewardKey, (double) fallback);
                    }
                }
            }
        }
        return fallback;
    }

    public final int getResourceBuyPrice(int resourceIndex) {
        int fallback = OdsTables.getIntValue(44, 23, resourceIndex);
        JSONObject resourcesObj = this.config.optJSONObject("resources");
        if (resourcesObj != null) {
            String nameIndex = OdsTables.getStringValue(44, 0, resourceIndex);
            JSONObject resourceObj = resourcesObj.optJSONObject(nameIndex.toLowerCase());
            if (resourceObj != null) {
                fallback = resourceObj.optInt("buy_price", fallback);
            }
        }

        return fallback;
    }

    /**
     * No table backs this value: a missing section, array or level entry each give 1.0.
     */
    public final double getPopulationCapMultiplier(int level) {
        double fallback = 1.0D;
        JSONObject paramsObj = this.config.optJSONObject("building_params");
        if (paramsObj != null) {
            JSONArray multiplierArray = paramsObj.optJSONArray("population_cap_multiplier");
            if (multiplierArray != null) {
                fallback = multiplierArray.optDouble(level, 1.0D);
            }
        }
        return fallback;
    }

    public final int getStadiumPopulationToUnlock(int buildingId) {
        int fallback = OdsTables.getIntValue(0, 131, buildingId);
        // Only building id 56 can be overridden from config; other ids return the table value
        // directly.
        if (buildingId == 56) {
            JSONObject paramsObj = this.config.optJSONObject("building_params");
            if (paramsObj != null) {
                fallback = paramsObj.optInt("stadium_population_to_unlock", fallback);
            }
        }

        return fallback;
    }

    /**
     * Any failure along the chain, such as a missing levelup_rewards array, a level past its end
     * or a missing cash key, throws and is caught, giving column 4 of table 21.
     */
    public static int getLevelUpCash(int level) {
        int fallback;
        try {
            fallback = getInstance().config.getJSONArray("levelup_rewards")
                    .getJSONObject(level)
                    .getInt("cash");
        } catch (Exception ex) {
            fallback = OdsTables.getIntValue(21, 4, level);
        }
        return fallback;
    }

    public static int getLevelUpDiamonds(int level) {
        int fallback;
        try {
            fallback = getInstance().config.getJSONArray("levelup_rewards")
                    .getJSONObject(level)
                    .getInt("diamonds");
        } catch (Exception ex) {
            fallback = OdsTables.getIntValue(21, 2, level);
        }
        return fallback;
    }

    public static int getPoiConstructionReward(int poiId) {
        int fallback;
        String name = OdsTables.getStringValue(0, 0, poiId);
        try {
            // optJSONObject returns null for a missing section or name, so the next call throws a
            // NullPointerException, which the catch turns into the column 71 value.
            fallback = getInstance().config.optJSONObject("poi_bonus")
                    .optJSONObject(name.toLowerCase())
                    .getInt("poi_construction_reward");
        } catch (Exception ex) {
            fallback = OdsTables.getIntValue(0, 71, poiId);
        }
        return fallback;
    }

    /**
     * Defaults to true when the key is missing or cannot be read as a boolean.
     */
    public final boolean isSkipTimerOfflinePromoEnabled() {
        return this.config.optBoolean("enable_skip_timer_offline_promo", true);
    }

    public final int getWelcomeCash() {
        int fallback = OdsTables.getTableInt(18);
        JSONObject giftObj = this.config.optJSONObject("welcome_gift");
        return giftObj != null ? giftObj.optInt("cash", fallback) : fallback;
    }

    public final int getWelcomeDiamonds() {
        int fallback = OdsTables.getTableInt(19);
        JSONObject giftObj = this.config.optJSONObject("welcome_gift");
        return giftObj != null ? giftObj.optInt("diamonds", fallback) : fallback;
    }

    /**
     * Created on the first call with an empty config; later calls return the same object.
     */
    public static GameConfig getInstance() {
        if (instance == null) {
            instance = new GameConfig();
        }
        return instance;
    }
}
