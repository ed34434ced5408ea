/*
 * Keeps one shared manager that owns 26 stage objects, sets how likely each of seven accident
 * types is, and tracks the single accident that is running. Units enable stage indices from table
 * 37, and starting a stage moves its index from the enabled pool to a started list.
 * recomputePercents refills empty type pools, turns city moods and uncovered-building counts into
 * per-type percentages, drops types with nothing available and stores cumulative bounds. Pause
 * requests from 14 sources are tracked as flags, so only the first pause and the last resume act
 * on the accident. saveState and loadState write the cooldown and the running accident's drop
 * tables to fixed record keys.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.SwipeGameMode;
import com.solsatra.android.GAND.stage.TargetScreen;
import com.solsatra.android.GAND.stage.CollectStage;
import com.solsatra.android.GAND.stage.TimedRoundMode;
import com.solsatra.android.GAND.stage.GroupBattleScene;
import com.solsatra.android.GAND.stage.QueueLevel;
import com.solsatra.android.GAND.stage.BonusScene;
import com.solsatra.android.GAND.stage.ShuffleScreen;
import com.solsatra.android.GAND.stage.SpawnStage2;
import com.solsatra.android.GAND.stage.TargetLevel;
import com.solsatra.android.GAND.stage.SpawnLevel;
import com.solsatra.android.GAND.stage.TargetChaseScene;
import com.solsatra.android.GAND.stage.SwapMode;
import com.solsatra.android.GAND.stage.BonusMatchController;
import com.solsatra.android.GAND.stage.PulseScene;
import com.solsatra.android.GAND.stage.PopulateStage;
import com.solsatra.android.GAND.stage.TileRenderStage;
import com.solsatra.android.GAND.stage.SpawnStage;
import com.solsatra.android.GAND.stage.BoardScreen;
import com.solsatra.android.GAND.stage.BonusStage;
import com.solsatra.android.GAND.stage.CaptureMode;
import com.solsatra.android.GAND.stage.ChargeStage;
import com.solsatra.android.GAND.stage.PuzzleScreen;
import com.solsatra.android.GAND.stage.ItemListScreen;
import com.solsatra.android.GAND.stage.MatchStage;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.screen.ConfirmExitPanel;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.LevelScene;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.TimedRewardPanel;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AccidentManager
{
    /**
     * Log labels indexed by pauser id; the 14 entries line up with the 14 pauserFlags slots, so
     * pauseBy and resumeBy accept ids 0 to 13.
     */
    private static String pauserNames[] = {
        "ACHIEVEMENT_MENU_PAUSER", "CONTRACT_MENU_PAUSER", "DROP_ACCIDENT_POPUP_PAUSER", "IAP_MENU_PAUSER", "CGAME_PAUSER", "GAME_STATE_PAUSER", "IGP_FREEMIUM_PAUSER", "IGP_OFFLINE_PAUSER", "BOAT_CONTROL_MINIGAME_PAUSER", "CUSTOMER_SAVES_PAUSER", 
        "EDIT_MODE_PAUSER", "SHOP_PAUSER", "VISIT_FRIEND_PAUSER", "QUEST_PAUSER"
    };
    private static AccidentManager instance = null;
    /**
     * Log labels indexed by accident type 0 to 6, the same index used for percents, finalPercents
     * and emptyPoolFlags.
     */
    public static final String accidentTypeNames[] = {
        "ENTERTAINMENT_MOOD_UNBALANCE\t", "INDUSTRIAL_MOOD_UNBALANCE\t", "TECHNOLOGY_MOOD_UNBALANCE\t", "POLICE_OVERLOAD\t\t", "FIREDEPOT_OVERLOAD\t\t", "HOSPITAL_OVERLOAD\t\t", "GOOD_ACCIDENT\t\t\t"
    };
    /**
     * Null when no accident runs; hasAccident tests only this field.
     */
    public GameStage currentAccident;
    /**
     * Kept after clearCurrent, so the same-type streak and the exclusion of the previous stage
     * from candidates carry across accidents.
     */
    private GameStage lastAccident;
    /**
     * Drawn by reloadTimers between the configured minimum and maximum; ensureMinCooldown keeps
     * cooldownMs at least 15000 below it.
     */
    public int reloadTime;
    public int autosaveTimer;
    private boolean suspended;
    /**
     * Index of the last table-38 mood border passed, 0 to 2; left unchanged when the ratio passes
     * none.
     */
    public int moodLevel;
    /**
     * Levels from computeUncoveredLevel, -1 when no border was reached or a count is zero.
     */
    public int overloadLevel0;
    public int overloadLevel1;
    public int overloadLevel2;
    private int pendingCount;
    /**
     * Number of consecutive starts of the current accident's type, reset to 1 when the type
     * changes.
     */
    private int sameTypeStreak;
    public int cooldownMs;
    /**
     * Static so it can be raised without an instance; finishAccident consumes it once and queues
     * the timed reward panel.
     */
    private static boolean pendingReset;
    /**
     * One flag per pauser id; the manager stays paused while any flag is set.
     */
    private boolean pauserFlags[] = new boolean[14];
    /**
     * Filled by createAccidents so that list position equals stage index; enabledIndices stores
     * positions into this list.
     */
    public ArrayList<GameStage> allAccidents = new ArrayList<>();
    public ArrayList<Integer> enabledIndices = new ArrayList<>();
    public ArrayList<GameStage> candidates = new ArrayList<>();
    /**
     * Stages started from the enabled pool; refillEmptyPools moves a type's stages back when that
     * type has nothing enabled.
     */
    private ArrayList<GameStage> startedAccidents = new ArrayList<>();
    /**
     * Scratch for refillEmptyPools: true means the type has at least one enabled stage.
     */
    private boolean emptyPoolFlags[] = new boolean[7];
    public ArrayList<GameEntity> listeners = new ArrayList<>();
    public boolean paused = false;
    public boolean accidentsBlocked = false;
    public boolean active = true;
    /**
     * Set while accidents are blocked; releaseLocks does nothing while it is true.
     */
    private boolean holding = false;
    public ArrayList<Point2> touchEvents = new ArrayList<>();
    /**
     * Per-type percentages that recomputePercents turns into cumulative bounds; finalPercents
     * keeps the per-type values from just before that step.
     */
    public int percents[] = new int[7];
    public int finalPercents[] = new int[7];
    /**
     * These snapshots stay -1 until the first recomputePercents.
     */
    public int mood0 = -1;
    public int mood1 = -1;
    public int mood2 = -1;
    public float moodRatio = -1.0F;
    public int accidentCount2 = -1;
    public int accidentCount1 = -1;
    public int accidentCount0 = -1;
    public int goodCount = -1;
    public float savedLevel = com.solsatra.android.GAND.shader.DeviceProfile.defaultScale;

    private static void logDebug(String s)
    {
    	GLLib.debugLog("AccidentDebug: " + s);
    }

    /**
     * Gives a table-38 percentage to the strongest mood type, or splits it with the middle one;
     * recomputePercents calls it with the moods sorted so max_value >= mid_value >= min_value.
     */
    private void computeMoodPercents(int max_type, int max_value, int mid_type, int mid_value, int min_value)
    {
        float border = 0;
        int percent = -1;
        // With a zero min_value, Java float division gives Infinity, which passes every border
        // below; with both values zero it gives NaN, which passes none.
        moodRatio = (float)max_value / min_value;
        new StringBuilder("MUC = ").append(max_value).append(" / ").append(min_value).append(" = ").append(moodRatio);
        // Rows 0, 2 and 4 hold ascending borders and rows 1, 3 and 5 the percent for each; the
        // last border the ratio reaches wins, so a ratio below row 0 leaves percent at -1.
        for(int i = 0; i <= 4; i += 2)
        {
            border = OdsTables.getFloatValue(38, i, 0);
            if(!(moodRatio >= border))
            	break;
            percent = OdsTables.getIntValue(38, i + 1, 0);
            moodLevel = i / 2;
        }
        new StringBuilder("Border = ").append(border);
        new StringBuilder("Percents for mood = ").append(percent);
        // No border reached, or a zero percent: the mood slots stay as recomputePercents zeroed
        // them.
        if(percent <= 0) {
			return;
		}
        if(mid_value == min_value)
        {
            percents[max_type] = percent;
            new StringBuilder("Min mood = midle mood, all percents to max mood = ").append(percents[max_type]);
            return;
        } else
        {
            // Split in proportion to the two values, with the middle type taking the remainder so
            // nothing is lost to rounding: percent 30, max 60, mid 40 gives 30*60/100 = 18 and 12.
            percents[max_type] = (percent * max_value) / (max_value + mid_value);
            percents[mid_type] = percent - percents[max_type];
            new StringBuilder("Max mood percent = ").append(percents[max_type]);
            new StringBuilder("Mdl mood percent = ").append(percents[mid_type]);
            return;
        }
    }

    public static String describe(GameStage gameStage)
    {
        return TextManager.getText(gameStage.getNameText());
    }

    /**
     * Moves every started stage of the given type back into the enabled pool, walking backwards so
     * removing by position does not skip the next entry.
     */
    private void reenableByReason(int percent_index)
    {
        new StringBuilder("ReplaceStartedAccidentsToEnableByReason ").append(accidentTypeNames[percent_index]);
        int started_accidents_length = startedAccidents.size();
        for(int i = started_accidents_length - 1; i >= 0; i--)
        {
            GameStage accident = startedAccidents.get(i);
            if(accident.getType() == percent_index)
            {
                new StringBuilder("Added to enable pool ").append(TextManager.getText(accident.getNameText()));
                startedAccidents.remove(i);
                enabledIndices.add(Integer.valueOf(accident.getSceneId()));
            }
        }

    }

    /**
     * Maps overload stage types to mood slots: type 3 to 2, 4 to 1, 5 to 0; any other type gives
     * -1.
     */
    public static int mapToPercentIndex(GameStage gameStage)
    {
        int index = -1;
        switch(gameStage.getType())
        {
        case 3:
        	index = 2;
            break;

        case 4:
        	index = 1;
            break;

        case 5:
        	index = 0;
            break;
        }

        return index;
    }

    /**
     * Turns the share of uncovered buildings among good residential units into a part of the
     * points left after the mood percents, written to percents[level_index]. Zero counts return -1
     * before dividing and leave the slot at 0. Example: 5 uncovered of 50 gives 10; if column 1 of
     * table 38 gives 20 for that border and 40 points are left, the slot gets 20*40/100 = 8.
     */
    private int computeUncoveredLevel(int level_index, int uncovered_count, int good_count, int uncovered_percent)
    {
        int level = -1;
        if(good_count == 0 || uncovered_count == 0){ return level;}
        
        float per = uncovered_count * 100.0F / good_count;
        new StringBuilder("Uncovered residentials percents = ").append(per);
        int percent = -1;
        float border = 0;
        // Same border walk as the mood case but in column 1; the returned level is the row pair of
        // the last border reached.
        for(int i = 0; i <= 4; i += 2)
        {
            border = OdsTables.getFloatValue(38, i, 1);
            if(!(border <= per)) {
                break;
            }
            percent = OdsTables.getIntValue(38, i + 1, 1);
            level = i / 2;
        }

        if(percent > 0)
        {
            percents[level_index] = (percent * uncovered_percent) / 100;
            new StringBuilder("Border: ").append(border);
            new StringBuilder("Percents: ").append(percent);
            new StringBuilder("Value: ").append(percents[level_index]);
        }
        return level;
    }

    /**
     * Starts a stage only if its startPlay agrees; on refusal nothing here changes and false is
     * returned.
     */
    public boolean startAccident(GameStage gameStage)
    {
       boolean flag = true;
        if(!gameStage.startPlay())
        {
            flag = false;
        } else
        {
            currentAccident = gameStage;
            // redistributeUnavailable treats a type as unavailable once this streak reaches 3, or
            // 5 for type 6.
            if(lastAccident != null && currentAccident.getType() == lastAccident.getType())
            	sameTypeStreak++;
            else
            	sameTypeStreak = 1;
            lastAccident = gameStage;
            // Boxed so indexOf and remove match by value; remove with a plain int would remove by
            // position instead.
            Integer integer = new Integer(gameStage.getSceneId());
            int argInt = enabledIndices.indexOf(integer);
            // A stage whose index is not in the pool, which activate allows, is started but not
            // recorded in startedAccidents.
            if(argInt >= 0)
            {
            	enabledIndices.remove(integer);
                startedAccidents.add(gameStage);
            }
            // Each start redraws reloadTime and zeroes cooldownMs and autosaveTimer.
            reloadTimers();
            if(active)
            {
                // Level loading is skipped while the manager is inactive.
                LevelScene.getInstance().loadLevel(currentAccident);
            }
            holding = false;
        }
        return flag;
    }

    /**
     * Lowers cooldownMs so at least 15000 remain before reloadTime: reloadTime 40000 and
     * cooldownMs 30000 leave 10000, so cooldownMs becomes 25000. A reloadTime under 15000 makes
     * cooldownMs negative.
     */
    private void ensureMinCooldown()
    {
    	if(reloadTime - cooldownMs < 15000)
    		cooldownMs = reloadTime - 15000;
    }

    /**
     * After this, a type has no enabled stage only if startedAccidents also holds none of that
     * type.
     */
    private void refillEmptyPools()
    {
        for(int i = 0; i < 7;)
        {
        	emptyPoolFlags[i] = false;
            i++;
        }

        // getType indexes a 7-slot array, so stage types must lie in 0 to 6.
        int t = enabledIndices.size();
        for(int i = 0; i < t; i++)
        {
            int id = enabledIndices.get(i).intValue();
            GameStage accident = allAccidents.get(id);
            emptyPoolFlags[accident.getType()] = true;
        }

        for(int i = 0; i < 7; i++)
        {
        	if(!emptyPoolFlags[i])
        	{
        		new StringBuilder("Pool empty - ").append(accidentTypeNames[i]);
        		reenableByReason(i);
        	}
        }
    }

    /**
     * Drops each type with a nonzero percent that has no stage it could start, and scales the
     * remaining percents up to fill its share.
     */
    private void redistributeUnavailable()
    {
        for(int i = 0; i <= 6; i++)
        {
            if(percents[i] == 0)
                continue;
            boolean flag = false;
            // a type that just ran 3 times in a row (5 for good accidents) counts as unavailable
            if(lastAccident == null || i != lastAccident.getType() || !(i != 6 ? sameTypeStreak == 3 : sameTypeStreak == 5))
            {
                // Available means some enabled stage of this type other than the last one started.
                int t = enabledIndices.size();
                for(int j = 0; j < t; j++)
                {
                    int id = enabledIndices.get(j).intValue();
                    GameStage accident = allAccidents.get(id);
                    if(accident.getType() != i || accident == lastAccident)
                        continue;
                    flag = true;
                    break;
                }

            }
            if(flag){ continue;}
            new StringBuilder("No available accident in type = ").append(i).append(" => percent to redistribution = ").append(percents[i]);
            int p = percents[i];
            percents[i] = 0;
            // Scale factor for the others: removing 8 points gives 100/92, so 18, 12 and 62 become
            // 19, 13 and 67 after truncation; the total can fall short of 100.
            float factor = (float)100 / (float)(100 - p);
            // Later types in the outer loop see the already scaled values.
            for(int j = 0; j <= 6; j++)
                percents[j] = (int)(factor * (float)percents[j]);

        }

        // finalPercents keeps the per-type values before accumulatePercents rewrites percents.
        for(int i = 0; i < percents.length; i++)
        	finalPercents[i] = percents[i];
    }

    /**
     * Rewrites percents as running totals, so each slot is the upper bound of its type: 19, 13, 0,
     * 0, 0, 0, 67 becomes 19, 32, 32, 32, 32, 32, 99.
     */
    private void accumulatePercents()
    {
        int percent = percents[0];
        for(int i = 1; i < percents.length; i++)
        {
            percents[i] += percent;
            percent = percents[i];
        }

        // Forces the last bound to 100 to absorb truncation losses; it stays 0 only when every
        // percent was 0.
        if(percents[6] != 0)
            percents[6] = 100;
    }

    /**
     * True when any pauser flag is set; the scan stops at the first one.
     */
    private boolean isAnyPaused()
    {
        boolean flag = false;
        for(int i = 0; i < pauserFlags.length;)
        {
            if(!pauserFlags[i])
        	{
            	i++;
        	} else
        	{
        		flag = true;
        		break;
        	}
        }
        return flag;
    }
    
    
    public static void markPendingReset()
    {
    	pendingReset = true;
    }

    /**
     * Creates the single instance on the first call; all later calls return it.
     */
    public static AccidentManager getInstance()
    {
        if(instance == null)
            instance = new AccidentManager();
        return instance;
    }

    /**
     * Appends one stage per index 0 to 25, so list positions match the indices used by
     * enabledIndices, table 37 columns and getScreen; indices 4 and 11 get separate QueueLevel
     * objects. Positions match only when the list was empty before the call.
     */
    public final void createAccidents()
    {
        for(int i = 0; i < 26; i++)
        {
            switch(i)
            {
            default:
            	break;

            case 0:
            	allAccidents.add(new TargetScreen(i));
            	break;

            case 1:
            	allAccidents.add(new CollectStage(i));
            	break;

            case 2:
            	allAccidents.add(new TimedRoundMode(i));
            	break;

            case 3:
            	allAccidents.add(new GroupBattleScene(i));
            	break;

            case 4:
            case 11:
                allAccidents.add(new QueueLevel(i));
                break;

            case 25:
                allAccidents.add(new MatchStage(i));
                break;

            case 5:
            	allAccidents.add(new BonusScene(i));
            	break;

            case 6:
            	allAccidents.add(new ShuffleScreen(i));
            	break;

            case 7:
            	allAccidents.add(new SpawnStage2(i));
            	break;

            case 8:
            	allAccidents.add(new TargetLevel(i));
            	break;

            case 9:
            	allAccidents.add(new SpawnLevel(i));
            	break;

            case 10:
            	allAccidents.add(new TargetChaseScene(i));
            	break;

            case 12:
            	allAccidents.add(new SwapMode(i));
            	break;

            case 13:
            	allAccidents.add(new BonusMatchController(i));
            	break;

            case 14:
            	allAccidents.add(new PulseScene(i));
            	break;

            case 15:
            	allAccidents.add(new PopulateStage(i));
            	break;

            case 16:
            	allAccidents.add(new TileRenderStage(i));
            	break;

            case 17:
            	allAccidents.add(new SpawnStage(i));
            	break;

            case 18:
            	allAccidents.add(new SwipeGameMode(i));
            	break;

            case 19:
            	allAccidents.add(new BoardScreen(i));
            	break;

            case 20:
            	allAccidents.add(new BonusStage(i));
            	break;

            case 21:
            	allAccidents.add(new CaptureMode(i));
            	break;

            case 22:
            	allAccidents.add(new ChargeStage(i));
            	break;

            case 23:
            	allAccidents.add(new PuzzleScreen(i));
            	break;

            case 24:
            	allAccidents.add(new ItemListScreen(i));
                break;
            }
        }
        reloadTimers();
    }

    /**
     * Stops any running accident, then starts the stage at the given index with its level and
     * exitRequested set; the result of startAccident is dropped.
     */
    public final void activate(int gameStageIndex, boolean silent, int initialLevel)
    {
        if(hasAccident())
            stopAccident();
        // If startPlay refuses, no accident is running afterwards, because the previous one was
        // already stopped.
        GameStage gameStage = allAccidents.get(gameStageIndex);
        gameStage.setLevel(initialLevel);
        gameStage.exitRequested = silent;
        startAccident(gameStage);
        return;
    }

    /**
     * Pans only for pointer-mode stages that have not ended and only when asked; camera scale and
     * zoom are applied either way, and enterGameplay runs last. A null stage does nothing.
     */
    public final void applyAccidentEffects(GameStage gameStage, boolean shouldPan)
    {
        if(gameStage != null)
        {
            CameraController cameraController = CityManager.getInstance().cityView;
            if(gameStage.hasPointerMode() && shouldPan && !gameStage.isEnded())
            {
                Vector3 focusPoint = gameStage.getFocusPoint();
                float focusY = focusPoint.values[1];
                float focusX = focusPoint.values[0];
                cameraController.panTo(focusX, focusY, 500, 0, 0);
            }
            // The scale is recorded before the scale tween starts.
            savedLevel = cameraController.getScale();
            float cameraScale = gameStage.cameraScale;
            cameraController.tweenScale(cameraController.getScale(), cameraScale, 500, 0);
            int i = gameStage.cameraZoom;
            // -1 means the stage keeps the current zoom angle and maxZoom.
            if(i != -1)
            {
                cameraController.tweenZoom(cameraController.zoomAngle, i, 500, 0);
                cameraController.maxZoom = i;
            }
            gameStage.enterGameplay();
        }
    }

    /**
     * active is written last, so startAccident sees the new value only after the scene calls here
     * have run.
     */
    public final void setActive(boolean flag)
    {
        if(flag)
        {
            if(hasAccident())
			{
                GameHudScene.getInstance().onBack();
                currentAccident.activatePointer();
            }
        } else
        {
            GameHudScene.getInstance().resume();
            LevelScene.getInstance().resume();
            if(hasAccident() && currentAccident.interactive)
                currentAccident.leaveScene();
        }
        active = flag;
    }

    public final void setBlocked(boolean flag)
    {
        // Tutorial mode keeps accidents blocked whatever the argument.
        accidentsBlocked = flag || QuestManager.getTutorialMode();
        if(accidentsBlocked)
        {
            // holding is set before stopAccident so its releaseLocks call returns early and the
            // main menu is not sent back; stopAccident still resumes the HUD and level scenes.
            holding = true;
            stopAccident();
        } else
        {
            holding = false;
            // Leaving the blocked state keeps at least 15000 before the next reload.
            ensureMinCooldown();
        }
    }

    /**
     * The stored flag is what isCameraLocked returns and what canStartNext checks; clearCurrent
     * resets it.
     */
    public final void setSuspended(boolean flag)
    {
        GameWorld.getCamera();
        CameraController.setLocked(flag);
        suspended = flag;
    }

    public final GameStage getScreen(int i)
    {
        return allAccidents.get(i);
    }

    /**
     * Appends matching enabled stages without clearing candidates first, skipping the last stage
     * started.
     */
    public void collectCandidates(int percent_index)
    {
        int t = enabledIndices.size();
			for (int i = 0; i < t; i++) {
				int id = enabledIndices.get(i).intValue();
				GameStage accident = allAccidents.get(id);

				if (accident.getType() == percent_index && accident != lastAccident)
					candidates.add(accident);
			}
    }

    /**
     * Only the first pauser switches to paused, stops the spawn manager and pauses the accident;
     * later ones just set their flag. Ids outside 0 to 13 are logged and ignored.
     */
    public final void pauseBy(int i)
    {
        if(i < 0 || i >= pauserFlags.length)
        {
            logDebug("ERROR: wrong pauserId onPause = " + i);
            return;
        }
        pauserFlags[i] = true;
        logDebug("OnPause " + pauserNames[i]);
        if(!paused)
        {
            paused = true;
            if(hasAccident())
            {
                SpawnManager.getInstance().started = false;
                currentAccident.pause();
            }
            logDebug("AccManager OnPause");
        }
    }

    public final void resumeBy(int i)
    {
        if(i < 0 || i >= pauserFlags.length)
        {
            logDebug("ERROR: wrong pauserId onResume = " + i);
            return;
        }
        pauserFlags[i] = false;
        logDebug("OnResume " + pauserNames[i]);
        // The accident resumes only when the last pauser clears its flag.
        if(!paused || isAnyPaused())
        {
            return;
        }
        // While the exit confirmation runs, the accident and spawning stay stopped even though no
        // flag is set.
        if(hasAccident() && !ConfirmExitPanel.obtain().running)
        {
            SpawnManager.getInstance().started = true;
            currentAccident.resume();
        }
        // In tutorial mode paused stays true with no flag set, so a later pauseBy does not pause
        // the accident again and the cooldown gap is not enforced.
        paused = QuestManager.getTutorialMode();
        if(!paused)
            ensureMinCooldown();
        logDebug("AccManager OnResume");
    }

    /**
     * Key layout: 14095 cooldown, 14096 whether an accident runs, 14097 its sourceId, 15098 and
     * 16099 the gain and spend counts. Gains are stored from 14098 and spends from 15099, one key
     * each, so the count keys stay distinct only with at most 1000 entries per list.
     */
    public final void saveState(RecordStore recordStore)
    {
        recordStore.put(14095, new Variant(cooldownMs));
        boolean flag = hasAccident();
        recordStore.put(14096, new Variant(flag));
        if(flag)
        {
            GameStage gameStage = currentAccident;
            recordStore.put(14097, new Variant(gameStage.sourceId));
            ArrayList<DropTable> bonusGains = gameStage.bonusGains;
            int j = bonusGains.size();
            recordStore.put(15098, new Variant(j));
            for(int k = 0; k < j; k++)
            {
                DropTable dropTable = bonusGains.get(k);
                recordStore.put(k + 14098, new Variant(dropTable.saveState()));
            }

            ArrayList<DropTable> bonusSpends = gameStage.bonusSpends;
            int l = bonusSpends.size();
            recordStore.put(16099, new Variant(l));
            for(int k = 0; k < l; k++)
            {
                DropTable dropTable1 = bonusSpends.get(k);
                recordStore.put(k + 15099, new Variant(dropTable1.saveState()));
            }

        }
    }

    /**
     * Reads the keys saveState wrote and enforces the cooldown gap again; a saved accident is not
     * restarted, its sourceId and rebuilt drop tables go to StatsReporter instead.
     */
    public final void loadState(RecordStore recordStore)
    {
        cooldownMs = recordStore.get(Integer.valueOf(14095)).getInt(0);
        ensureMinCooldown();
        if(recordStore.get(Integer.valueOf(14096)).getBoolean(false))
        {
            int i = recordStore.get(Integer.valueOf(14097)).getInt(0);
            int gainsCount = recordStore.get(Integer.valueOf(15098)).getInt(0);
            ArrayList<DropTable> bonusGains = new ArrayList<>();
            for(int k = 0; k < gainsCount; k++)
            {
                DropTable table = new DropTable(0, 0);
                table.loadState(recordStore.get(Integer.valueOf(k + 14098)).getRecords());
                bonusGains.add(table);
            }

            int spendsCount = recordStore.get(Integer.valueOf(16099)).getInt(0);
            ArrayList<DropTable> bonusSpends = new ArrayList<>();
            for(int k = 0; k < spendsCount; k++)
            {
                DropTable table1 = new DropTable(0, 0);
                table1.loadState(recordStore.get(Integer.valueOf(k + 15099)).getRecords());
                bonusSpends.add(table1);
            }

            StatsReporter.setPendingItems(i, bonusGains, bonusSpends);
        }
    }

    /**
     * Always starts with exitRequested true and level 0.
     */
    public final void startAccident(int gameStageIndex, boolean flag)
    {
        activate(gameStageIndex, true, 0);
    }

    /**
     * Stops before pausing, so pauseBy finds no accident to pause.
     */
    public final void resetAndPause(int pauserId, boolean flag)
    {
        stopAccident();
        pauseBy(pauserId);
    }

    /**
     * Enables each not-yet-enabled index whose table-37 rows 3, 4 and 5 match the unit's entityId,
     * its computeMask(26) value and the player level; -1 in a row accepts anything.
     * Non-residential units enable nothing, and the contains check keeps indices unique.
     */
    public final void enableAccidentsFor(Unit unit)
    {
        if(unit.isResidential())
        {
            for(int i = 0; i < 26; i++)
            {
                if(!enabledIndices.contains(i))
                {
                    int kind = OdsTables.getIntValue(37, 3, i);
                    if(kind == -1 || kind == unit.entityId)
                    {
                        int attribute = OdsTables.getIntValue(37, 4, i);
                        if(attribute == -1 || attribute == unit.computeMask(26))
                        {
                            int minLevel = OdsTables.getIntValue(37, 5, i);
                            if(minLevel == -1 || Progression.getLevel() >= minLevel)
                                enabledIndices.add(Integer.valueOf(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the cumulative percents from the current city; it also refills empty pools and
     * resets pendingCount.
     */
    public void recomputePercents()
    {
        for(int i = 0; i < percents.length; i++)
            percents[i] = 0;
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        int moods[] = gameWorld.getMoods();
        mood0 = moods[0];
        mood1 = moods[1];
        mood2 = moods[2];
        // Sorts the moods into max, mid and min, with ties going to the lower index. Moods 30, 50,
        // 20 take the second branch and call computeMoodPercents(1, 50, 0, 30, 20).
        if(moods[0] >= moods[1] && moods[0] >= moods[2])
        {
            if(moods[1] >= moods[2])
                computeMoodPercents(0, moods[0], 1, moods[1], moods[2]);
            else
                computeMoodPercents(0, moods[0], 2, moods[2], moods[1]);
        } else if(moods[1] >= moods[0] && moods[1] >= moods[2])
        {
            if(moods[0] >= moods[2])
                computeMoodPercents(1, moods[1], 0, moods[0], moods[2]);
            else
                computeMoodPercents(1, moods[1], 2, moods[2], moods[0]);
        } else if(moods[1] >= moods[0])
        {
            computeMoodPercents(2, moods[2], 1, moods[1], moods[0]);
        } else
        {
            computeMoodPercents(2, moods[2], 0, moods[0], moods[1]);
        }
        // Uncovered list 2 feeds slot 3, list 1 slot 4 and list 0 slot 5, matching
        // mapToPercentIndex.
        accidentCount0 = gameWorld.getUncovered(0).size();
        accidentCount2 = gameWorld.getUncovered(2).size();
        accidentCount1 = gameWorld.getUncovered(1).size();
        int count = 0;
        int size = gameWorld.buildings.size();
        for(int i = 0; i < size; i++)
        {
            Unit unit = (Unit)gameWorld.buildings.get(i);
            // goodCount counts residential units whose computeMask(26) is 0.
            count = unit.isResidential() && unit.computeMask(26) == 0 ? count + 1 : count;
        }
        goodCount = count;
        // Each overload slot takes its share of the same remainder, not of what earlier slots
        // left.
        int left = 100 - (percents[0] + percents[1] + percents[2]);
        overloadLevel2 = computeUncoveredLevel(3, accidentCount2, goodCount, left);
        overloadLevel1 = computeUncoveredLevel(4, accidentCount1, goodCount, left);
        overloadLevel0 = computeUncoveredLevel(5, accidentCount0, goodCount, left);
        int total = 0;
        for(int i = 0; i < percents.length; i++)
            total += percents[i];
        // Whatever the six slots leave goes to type 6.
        percents[6] = 100 - total;
        new StringBuilder("Percents left for good accident = ").append(percents[6]);
        pendingCount = 0;
        // Refill runs first so the availability checks see the restored pool.
        refillEmptyPools();
        redistributeUnavailable();
        accumulatePercents();
    }

    public final boolean hasAccident()
    {
        return this.currentAccident != null;
    }

    public final boolean isCameraLocked()
    {
        return suspended;
    }

    public void clearCurrent()
    {
        currentAccident = null;
        suspended = false;
    }

    /**
     * Each reload bound comes from the accidents object of the runtime config when present,
     * otherwise from tables 34 and 35; reloadTime is then drawn between them.
     */
    public void reloadTimers()
    {
        cooldownMs = 0;
        autosaveTimer = 0;

        GameConfig gameConfig = GameConfig.getInstance();
        int defaultMin = OdsTables.getTableInt(34);
        int reloadMin = defaultMin;
        JSONObject accidents = gameConfig.config.optJSONObject("accidents");
        if(accidents != null){
        	reloadMin = accidents.optInt("reload_time_min", defaultMin);
        }
        
        GameConfig gameConfig2 = GameConfig.getInstance();
        int defaultMax = OdsTables.getTableInt(35);
        int reloadMax = defaultMax;
        JSONObject accidents2 = gameConfig2.config.optJSONObject("accidents");
        if(accidents2 != null){
        	reloadMax = accidents2.optInt("reload_time_max", defaultMax);
        }
        reloadTime = MathUtil.randomIntInRange(reloadMin, reloadMax);
    }

    /**
     * Recomputes first, with all the side effects of recomputePercents, then returns the type with
     * the highest finalPercents; ties and an all-zero array give the lowest index.
     */
    public final int pickMostLikelyType()
    {
        recomputePercents();
        int i = finalPercents[0];
        int j = 0;
        for(int k = 0; k < finalPercents.length; k++)
        {
            if(finalPercents[k] > i)
            {
                i = finalPercents[k];
                j = k;
            }
        }

        return j;
    }

    /**
     * True while the running accident has interactive set.
     */
    public final boolean isGoodAccidentActive()
    {
        return hasAccident() && currentAccident.interactive;
    }

    /**
     * True with no accident, or while the running one is neither finished nor suspended.
     */
    public final boolean canStartNext()
    {
        return !hasAccident() || (!currentAccident.finished && !suspended);
    }

    /**
     * Interactive accidents leave their scene; others resume the main menu and get camera effects
     * with panning.
     */
    public final void resolveCurrent()
    {
        if(!hasAccident()){  }
        else if(currentAccident.interactive)
        {
            MainMenu.getInstance().onBack();
            currentAccident.leaveScene();
        } else
        {
            MainMenu.getInstance().resume();
            applyAccidentEffects(currentAccident, true);
        }
    }

    /**
     * Does nothing while accidents are blocked.
     */
    public final void releaseLocks()
    {
        if(holding)	{ return; }
        GameHudScene.getInstance().resume();
        LevelScene.getInstance().resume();
        if(active)
            MainMenu.getInstance().onBack();
    }
    
    /**
     * A running accident not in phase 4 is reset against the current city and the timers are
     * redrawn; the current accident is cleared either way, then pendingReset is consumed once.
     */
    public final void finishAccident()
    {
		if (hasAccident() && currentAccident.phase != 4) {
			currentAccident.reset(CityManager.getInstance().currentCity);
			reloadTimers();
		}
		clearCurrent();

		if (pendingReset) {
			pendingReset = false;
			ScreenManager.getInstance().queueLaunch(TimedRewardPanel.obtain());
		}
    }
    
    public final void stopAccident()
    {
    	if(hasAccident()) {
            // The phase change comes first, so the phase check in finishAccident sees the phase
            // left by this call.
            currentAccident.enterPhase(232461, false);
    	}
    	
    	releaseLocks();
        finishAccident();
        // These resumes run even when releaseLocks returned early because holding was set.
        GameHudScene.getInstance().resume();
        LevelScene.getInstance().resume();
    }
    
    public final void removeListener(GameEntity gameEntity)
    {
        listeners.remove(gameEntity);
    }

}
