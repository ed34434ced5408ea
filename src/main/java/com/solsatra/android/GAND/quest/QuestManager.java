/*
 * Keeps every quest loaded from the pack, decides which start, steps the running ones and runs a
 * five-step timed chain with rewards, as one instance created by init. Game events reach
 * triggerEvent, which marks trigger conditions on repeatable pending quests and activates those
 * that qualify. updateQuests then steps each active quest, removes finished ones and hands them to
 * onQuestCompleted, which feeds its own completion back into triggerEvent as event 213. The chain
 * keeps its order in questIds and its position in questStep; timer 3 calls setIndex, which either
 * advances the step or restarts the cycle. Static flags gate activation and rewards and are
 * restored with the chain state and per-quest progress by loadState, after which refreshQuests
 * rebuilds the active and chain lists and registers the timer listener.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.SlideMenuScreen;
import com.solsatra.android.GAND.screen.UpgradeScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.ItemProgress;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.pack.PackFacade;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks quests: activates, advances and finishes them, and runs
 * the rotating chain of timed quests and their rewards.
 */
public final class QuestManager implements IndexListener
{
    /**
     * Replaced on every init call; getInstance returns null until init has run.
     */
    private static QuestManager instance;
    /**
     * Every loaded quest in pack order; lookups by id scan this list.
     */
    public ArrayList<Quest> quests;
    /**
     * Quests stepped by updateQuests and given input by dispatchEvent; activateQuest appends to it
     * and updateQuests removes a quest once it is completed.
     */
    public ArrayList<Quest> activeQuests;
    /**
     * Repeatable quests whose triggers triggerEvent tests; filled from the repeatable flag in the
     * constructor and loadState, and edited by setQuestActive.
     */
    private ArrayList<Quest> pendingQuests;
    /**
     * Quests with templateId 3, gathered by refreshQuests; the chain picks its quest ids from
     * these.
     */
    public ArrayList<Quest> chainQuests;
    /**
     * When false, updateQuests does nothing.
     */
    public boolean enabled;
    /**
     * Index into questIds of the chain quest now offered; advanceQuestStep takes it from 0 up to 4
     * and then back to 0.
     */
    public int questStep;
    public int[] rewardIds;
    /**
     * Chain order: the entry at questStep names the current chain quest, and advanceQuestStep
     * rewrites entries 0 to 4 after each full cycle.
     */
    public int[] questIds;
    /**
     * Scale for each questStep used by the bonus reward amounts in assignRewards.
     */
    private float multipliers[] = {
        1F, 1.5F, 2.0F, 3F, 4F
    };
    /**
     * Each row gives five template ids, one per chain step; advanceQuestStep picks a row and fills
     * each step with a chain quest whose first objective uses that template.
     */
    private int rewardTable[][] = {
        {
            151, 152, 161, 128, 152
        }, {
            151, 128, 151, 161, 152
        }, {
            151, 161, 151, 152, 128
        }, {
            152, 128, 161, 151, 161
        }, {
            151, 128, 152, 151, 161
        }, {
            152, 128, 152, 151, 161
        }, {
            128, 152, 161, 151, 152
        }, {
            151, 128, 152, 161, 152
        }, {
            151, 161, 128, 152, 151
        }, {
            152, 151, 161, 128, 161
        }, {
            151, 152, 161, 151, 128
        }, {
            152, 161, 128, 151, 161
        }, {
            161, 152, 161, 151, 128
        }, {
            161, 152, 151, 161, 128
        }, {
            161, 152, 151, 128, 161
        }, {
            161, 152, 128, 151, 161
        }, {
            128, 152, 161, 151, 161
        }, {
            152, 161, 128, 151, 152
        }
    };
    /**
     * Row of rewardTable used for the current cycle, compared with the next draw so the same row
     * is not drawn twice in a row.
     */
    public int tableIndex;
    /**
     * Set once the chain has gone past step 4; saved and restored with the rest of the chain
     * state.
     */
    public boolean cycleDone;
    /**
     * While true, AccidentManager source 13 is paused, newly activated quests keep flagSent, and
     * updateQuests sends no menu refresh for done quests.
     */
    public static boolean tutorialMode = false;
    /**
     * Turns on the bonus reward parameters in assignRewards and the step-2 timer and notices in
     * updateQuests; only unlockBonus sets it and only loadState can clear it.
     */
    public static boolean bonusUnlocked = false;
    private static boolean blocked = false;
    /**
     * Set when a notify quest is activated; while set, triggerEvent activates nothing, and
     * onQuestCompleted clears it when no notify quest is left.
     */
    public static boolean questsLocked = false;
    /**
     * While true, triggerEvent activates no quest.
     */
    private static boolean rewardLocked = false;

    /**
     * Only repeatable quests go into the pending list, so only they are tested by triggerEvent.
     */
    private QuestManager(ArrayList<Quest> list)
    {
        enabled = true;
        questStep = 0;
        rewardIds = new int[4];
        // Default chain order until loadState or advanceQuestStep replaces it.
        questIds = (new int[] {
            1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014
        });
        quests = list;
        activeQuests = new ArrayList<Quest>();
        pendingQuests = new ArrayList<Quest>();
        chainQuests = new ArrayList<Quest>();
        for(Quest quest : list)
            if(quest.repeatable)
                pendingQuests.add(quest);
    }

    /**
     * Reads the quest list from resource 0 of pack /QUESTS: quest records, each starting with tag
     * 200 (see Quest.read), until the data ends.
     */
    public static ArrayList<Quest> loadQuests()
    {
        ArrayList<Quest> list = new ArrayList<Quest>();
        PackFacade.openPack("/QUESTS");
        byte[] data = PackFacade.manager.readResource(0, null);
        // The pack is closed before parsing; the parse only uses the returned byte array.
        PackFacade.manager.close();
        if(data != null)
        {
            ByteReader reader = new ByteReader(data);
            // A record whose leading int is not 200 ends the list, with that int already consumed.
            while(reader.pos < reader.size && reader.readInt() == 200)
                list.add(Quest.read(reader));
        }
        return list;
    }

    /**
     * Reads one value per format character into five slots: b signed byte, B unsigned byte, s
     * signed short, S unsigned short, i int; any other character reads nothing and leaves 0. For
     * "bS", a byte 0xFF gives -1 in slot 0 and a short 0xFFFF gives 65535 in slot 1.
     */
    public static int[] parseTypes(String format, ByteReader reader)
    {
        int values[] = new int[5];
        for(int i = 0; i < format.length(); i++)
            switch(format.charAt(i))
            {
            case 98: // 'b'
                values[i] = reader.readByte();
                break;

            case 66: // 'B'
                values[i] = reader.readUnsignedByte();
                break;

            case 115: // 's'
                values[i] = reader.readShort();
                break;

            case 83: // 'S'
                // The mask turns a negative short such as -1 into 65535.
                values[i] = reader.readShort() & 65535;
                break;

            case 105: // 'i'
                values[i] = reader.readInt();
                break;

            default:
                break;
            }

        return values;
    }

    public static boolean getRewardLocked()
    {
        return rewardLocked;
    }

    public static QuestManager getInstance()
    {
        return instance;
    }

    public static boolean getTutorialMode()
    {
        return tutorialMode;
    }

    public static boolean getBonusUnlocked()
    {
        return bonusUnlocked;
    }

    public static boolean getBlocked()
    {
        return blocked;
    }

    public static boolean getQuestsLocked()
    {
        return questsLocked;
    }

    public static float getBoostTwoBonus()
    {
        // 0.35 while timer 2 still has time left, otherwise 0; updateQuests starts timer 2 when
        // the step-2 chain quest finishes with the bonus unlocked.
        return TimerManager.getInstance().getRemainingTime(2) <= 0L ? 0.0F : 0.35F;
    }

    public static boolean hasAnyBoost()
    {
        return hasBoostOne() || hasBoostTwo();
    }

    public static float getBoostOneBonus()
    {
        // 0.5 while timer 1 still has time left; updateQuests starts timer 1 when the step-4 chain
        // quest finishes.
        return TimerManager.getInstance().getRemainingTime(1) <= 0L ? 0.0F : 0.5F;
    }

    public static boolean hasBoostOne()
    {
        return TimerManager.getInstance().getRemainingTime(1) > 0L;
    }

    public static boolean hasBoostTwo()
    {
        return TimerManager.getInstance().getRemainingTime(2) > 0L;
    }

    public static void init(ArrayList<Quest> list)
    {
        // Applies the pause or resume for the current tutorialMode here, because setTutorialMode
        // only acts on a change.
        if(tutorialMode)
            AccidentManager.getInstance().resetAndPause(13, true);
        else
            AccidentManager.getInstance().resumeBy(13);
        instance = new QuestManager(list);
    }

    public static void setRewardLocked(boolean flag)
    {
        rewardLocked = flag;
    }

    public static void setBlocked(boolean flag)
    {
        blocked = flag;
    }

    public static void setQuestsLocked(boolean flag)
    {
        questsLocked = flag;
    }

    public static void setTutorialMode(boolean flag)
    {
        // Acts only on a change, so repeated calls do not pause or resume source 13 again.
        if(tutorialMode != flag)
        {
            tutorialMode = flag;
            if(tutorialMode)
                AccidentManager.getInstance().resetAndPause(13, true);
            else
                AccidentManager.getInstance().resumeBy(13);
        }
    }

    public static void unlockBonus(boolean flag)
    {
        bonusUnlocked = true;
    }

    /**
     * Called after updateQuests has removed the quest from activeQuests. It drops the quest from
     * pending, may clear questsLocked, then reports the quest twice: as event 213 to triggerEvent,
     * so quests whose 213 trigger names this id can start, and as input 109 to the remaining
     * active quests.
     */
    private void onQuestCompleted(Quest quest)
    {
        setQuestActive(quest.questId, false);
        SaveManager.markDirty(4);
        // Stays true unless a remaining active quest has notify, which keeps questsLocked set.
        boolean noOtherNotify = true;
        Iterator iterator = activeQuests.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            if(((Quest)iterator.next()).notify)
            {
                noOtherNotify = false;
                break;
            }
        } while(true);
        if(quest.notify && noOtherNotify)
            questsLocked = false;
        String s = "OnQuestCompleted " + quest.questId;
        if(DeviceProfile.vignetteEnabled)
            GeomUtil.logMessage(s);
        triggerEvent(213, quest.questId, -1);
        dispatchEvent(109, quest.questId, 0, 0, 0);
        MainMenu.getInstance().refreshButtons();
        SlideMenuScreen.getInstance().buildQuestIcons();
        SlideMenuScreen.getInstance().slide(false, true);
    }

    /**
     * Removes the first quest whose first objective's active element has the given template id and
     * returns its id, or -1 if none is left.
     */
    private static int removeFirstOfType(ArrayList<Quest> list, int kind)
    {
        int size = list.size();
        for(int k = 0; k < size; k++)
        {
            Quest quest = list.get(k);
            if(quest.getObjective(0).findActiveElement().getTemplateId() != kind)
                continue;
            list.remove(k);
            return quest.questId;
        }

        return -1;
    }

    /**
     * Types 2 and 4 map to string ids; any other type gives -1.
     */
    public static int getTypeStringId(int type)
    {
        switch(type)
        {
        case 2: // '\002'
            return 0x4169;

        case 4: // '\004'
            return 0x416a;
        }
        return -1;
    }

    /**
     * Offers one event to each pending quest that is neither completed nor started, marks matching
     * conditions, and activates the quest if its level rule passes, it is not already active and
     * no lock is set. Most event types compare target or amount with the condition args, and some
     * are met by any event of their type.
     */
    public final void triggerEvent(int eventType, int target, int amount)
    {
        for(int index = 0; index < pendingQuests.size();)
        {
            Quest quest = pendingQuests.get(index);
            boolean ready;
            // Started or completed quests are skipped, so their conditions are not touched.
            if(quest.completed || quest.started)
            {
                ready = false;
            } else
            {
                // level 2 settles on the first completed trigger, level 0 fails on the first open one
                boolean decided = false;
                boolean result = false;
                // A quest with no triggers is never made ready here.
                boolean allMet = quest.triggers.size() > 0;
                int t = 0;
                do
                {
                    if(t >= quest.triggers.size())
                        break;
                    QuestCondition condition = quest.triggers.get(t);
                    // Conditions met by an earlier event count again, so for level 2 a past match
                    // settles the quest on this call.
                    if(condition.completed)
                    {
                        if(quest.level == 2)
                        {
                            result = quest.requirementsMet();
                            decided = true;
                            break;
                        }
                    } else
                    {
                        if(condition.type == eventType)
                        {
                            // 213 and 226 need target equal to args[0]; 214, 234 and 228 pass once
                            // target reaches args[0], e.g. args[0] 5 with target 7.
                            if(eventType == 213 && target == condition.args[0])
                                condition.completed = true;
                            if(eventType == 226 && target == condition.args[0])
                                condition.completed = true;
                            if(eventType == 214 && condition.args[0] <= target)
                                condition.completed = true;
                            if(eventType == 234 && condition.args[0] <= target)
                                condition.completed = true;
                            if(eventType == 228 && condition.args[0] <= target)
                                condition.completed = true;
                            // 219 needs the id in args[0] and an amount of at least args[1].
                            if(eventType == 219 && condition.args[0] == target && amount >= condition.args[1])
                                condition.completed = true;
                            // 221 never passes for args[0] 0, 3 or 5, and compares amount with
                            // args[1] / 400 in integer division: args[1] 1000 needs an amount of
                            // 2.
                            if(eventType == 221 && condition.args[0] != 3 && condition.args[0] != 0 && condition.args[0] != 5 && amount >= condition.args[1] / 400)
                                condition.completed = true;
                            // These types pass on any event of their type, whatever the target and
                            // amount.
                            if(eventType == 217)
                                condition.completed = true;
                            if(eventType == 220)
                                condition.completed = true;
                            if(eventType == 224)
                                condition.completed = true;
                            if(eventType == 227)
                                condition.completed = true;
                            if(eventType == 233)
                                condition.completed = true;
                            if(eventType == 235)
                                condition.completed = true;
                            if(eventType == 218 && target == condition.args[0])
                                condition.completed = true;
                            // 222 passes for an exact target, for args[0] 0 whatever the target,
                            // or for args[0] -1 when the amount is 0.
                            if(eventType == 222 && (target == condition.args[0] || condition.args[0] == 0 || condition.args[0] == -1 && amount == 0))
                                condition.completed = true;
                            // 216 passes on an exact target or whenever args[0] is 0.
                            if(eventType == 216)
                            {
                                if(target == condition.args[0])
                                    condition.completed = true;
                                if(condition.args[0] == 0)
                                    condition.completed = true;
                            }
                            if(eventType == 232)
                            {
                                int args[] = condition.args;
                                // 232 ignores target and passes once resource 1 reaches the
                                // stadium population needed for args[0].
                                if(GameConfig.getInstance().getStadiumPopulationToUnlock(args[0]) <= Resources2.getResourceAmount(1))
                                    condition.completed = true;
                            }
                        }
                        // For level 0 the break also leaves later conditions unmarked by this
                        // event; other levels only clear allMet and go on marking.
                        if(!condition.completed)
                        {
                            if(quest.level == 0)
                            {
                                decided = true;
                                break;
                            }
                            allMet = false;
                        } else
                        if(quest.level == 2)
                        {
                            result = quest.requirementsMet();
                            decided = true;
                            break;
                        }
                    }
                    t++;
                } while(true);
                // For a level other than 0 and 2 with two conditions of which only the first is
                // met, allMet is false, so the quest is not ready even if requirementsMet holds.
                ready = decided ? result : allMet && quest.requirementsMet();
            }
            if(ready)
            {
                // k reaches count only when the quest is absent from activeQuests, which keeps it
                // from being activated twice.
                int count = activeQuests.size();
                int k = 0;
                do
                {
                    if(k >= count)
                        break;
                    if(activeQuests.get(k).questId == quest.questId)
                        break;
                    k++;
                } while(true);
                if(k == count && !quest.completed && !questsLocked && !rewardLocked)
                {
                    activateQuest(quest);
                    // Outside tutorial mode flagSent is cleared on activation; updateQuests checks
                    // it before refreshing the main menu.
                    if(!tutorialMode)
                        quest.flagSent = false;
                }
            }
            index++;
        }

    }

    /**
     * Marks active quests completed and not started, resets every quest, then empties both lists;
     * pending is not refilled here, so triggerEvent tests nothing until loadState or
     * setQuestActive adds quests back.
     */
    public final void reset()
    {
        for(Iterator iterator = activeQuests.iterator(); iterator.hasNext();)
        {
            Quest quest = (Quest)iterator.next();
            quest.completed = true;
            quest.started = false;
        }

        for(Iterator iterator = quests.iterator(); iterator.hasNext();)
            ((Quest)iterator.next()).reset();

        activeQuests.clear();
        pendingQuests.clear();
    }

    /**
     * Counts completed quests that have hideHud set and a reputation above 0.
     */
    public final int countReadyQuests()
    {
        int size = quests.size();
        int count = 0;
        for(int k = 0; k < size;)
        {
            Quest quest = quests.get(k);
            if(quest.completed && quest.hideHud && quest.reputation > 0)
                count++;
            k++;
        }

        return count;
    }

    /**
     * Scans from the end, so the result is in reverse order of activeQuests.
     */
    public final ArrayList<Quest> getVisibleQuests()
    {
        ArrayList<Quest> visible = new ArrayList<Quest>();
        for(int i = activeQuests.size() - 1; i >= 0;)
        {
            if(activeQuests.get(i).hideHud)
                visible.add(activeQuests.get(i));
            i--;
        }

        return visible;
    }

    /**
     * Rebuilds the runtime lists after loading: started quests missing from activeQuests are
     * activated again, except chain quests, which only go into chainQuests. Each active quest's
     * objectives are then updated.
     */
    public final void refreshQuests()
    {
        int size = quests.size();
        for(int j = 0; j < size; j++)
        {
            Quest quest = quests.get(j);
            if(quest.started && !activeQuests.contains(quest))
            {
                if(!tutorialMode)
                    quest.flagSent = false;
                if(quest.templateId != 3)
                    activateQuest(quest);
                // Runs once for each quest found started but not active.
                MainMenu.getInstance().refreshAll();
            }
            if(quest.templateId == 3)
                chainQuests.add(quest);
        }

        if(CityManager.getInstance().homeCity != null && CityManager.getInstance().homeCity.findHeadquarters() != null)
            // A Headquarters that the city holds, whose chain has not begun, starts it as a placed one does.
            if(getCurrentQuest().started || getCurrentQuest().completed)
                activeQuests.add(getCurrentQuest());
            else
                CityManager.getInstance().homeCity.findHeadquarters().showMenu();
        // Registration makes setIndex receive timer expiries.
        TimerManager.getInstance().addListener(this);
        int activeCount = activeQuests.size();
        for(int k = 0; k < activeCount; k++)
            activeQuests.get(k).updateObjectives(this);

    }

    public final boolean isRewardPhase()
    {
        // True at step 4, and at step 2 once bonusUnlocked is set, the same steps at which
        // updateQuests grants boost timers.
        return questStep == 4 || questStep == 2 && bonusUnlocked;
    }

    /**
     * Resets every chain quest except id 1004, returns to step 0 and offers that step again
     * through assignRewards.
     */
    public final void resetQuestSlots()
    {
        int size = chainQuests.size();
        for(int j = 0; j < size;)
        {
            Quest quest = chainQuests.get(j);
            if(quest.questId != 1004)
                quest.reset();
            j++;
        }

        questStep = 0;
        assignRewards();
    }

    /**
     * Starts the quest at questIds[questStep] when the current city has a Headquarters and that
     * quest has not started, restarts timer 3, and with bonusUnlocked rewrites the first
     * objective's parameters scaled by multipliers[questStep]. For an already started quest it
     * changes nothing.
     */
    public final void assignRewards()
    {
        if(CityManager.getInstance().currentCity.findHeadquarters() != null && !getQuestById(questIds[questStep]).started)
        {
            activateQuest(getQuestById(questIds[questStep]));
            TimerManager.getInstance().startTimer(3, 0x5265c00L);
            if(bonusUnlocked)
            {
                Quest quest = getCurrentQuest();
                int step = questStep;
                switch(quest.getObjective(0).findActiveElement().getTemplateId())
                {
                case 151: // '\227'
                    // With L = MathUtil.log2 of the level, step 2 (multiplier 2) gives ceil(0.24 *
                    // 0.24 * L) = ceil(0.0576 * L), so an L of 10 gives ceil(0.576) = 1; the max
                    // keeps the result at least 1.
                    int count = Math.max(1, (int)Math.ceil((0.12F * multipliers[step]) * (0.12F * multipliers[step] * MathUtil.log2(Progression.getLevel()))));
                    quest.getObjective(0).findActiveElement().setParam(0, count);
                    break;

                case 152: // '\230'
                    // Kind and count come from a random DropTable scaled by the step multiplier.
                    DropTable drop = DropTable.createRandom(multipliers[step]);
                    quest.getObjective(0).findActiveElement().setParam(0, drop.kind.getValue());
                    quest.getObjective(0).findActiveElement().setParam(1, drop.count.getValue());
                    break;

                case 161: // '\241'
                    // A random factor between 1 and 1.2, times the multiplier to the power 1.5,
                    // times L; at step 1 the power is about 1.84. The result is truncated and
                    // never below 1.
                    float value = Math.max(1.0F, MathUtil.randomFloatInRange(1.0F, 1.2F) * (float)Math.pow(multipliers[step], 1.5D) * MathUtil.log2(Progression.getLevel()));
                    int rounded = (int)value;
                    quest.getObjective(0).findActiveElement().setParam(0, rounded);
                    break;

                case 128: // '\200'
                    // Candidates are the rows below 74 with category 0 and a value other than -1
                    // whose item is not active, limited, expiring, time-ready or above the
                    // player's level.
                    ArrayList<Integer> candidates = new ArrayList<Integer>();
                    for(int j = 0; j < 74; j++)
                    {
                        int category = OdsTables.getIntValue(0, 26, j);
                        float baseValue = OdsTables.getFloatValue(0, 130, j);
                        if(category != 0 || baseValue == -1F)
                            continue;
                        boolean active = ItemProgress.getInstance().isActive(j);
                        boolean limited = ItemProgress.getInstance().hasLimit(j);
                        boolean expiring = ItemProgress.getInstance().hasExpiry(j);
                        boolean locked = ItemProgress.getTimeCost(j) > Progression.getLevel();
                        boolean timeReady = ItemProgress.getInstance().isTimeReady(j);
                        if(!active && !limited && !expiring && !locked && !timeReady)
                            candidates.add(Integer.valueOf(j));
                    }

                    int itemId = candidates.get(MathUtil.randomIntInRange(0, candidates.size())).intValue();
                    // Multiplier * 0.25 * L * 2 * the row value, at least 1: step 4 (4) with L 3
                    // and value 0.5 gives 1 * 3 * 1 = 3.
                    float rawAmount = multipliers[step] * 0.25F * (MathUtil.log2(Progression.getLevel()) * (2.0F * OdsTables.getFloatValue(0, 130, itemId)));
                    int itemAmount = (int)(1.0F > rawAmount ? 1.0F : rawAmount);
                    quest.getObjective(0).findActiveElement().setParam(0, itemId);
                    quest.getObjective(0).findActiveElement().setParam(1, itemAmount);
                    break;

                default:
                    break;
                }
            }
            CityManager.getInstance().homeCity.findHeadquarters().firstFrame = true;
            if(UpgradeScreen.getInstance().running)
                UpgradeScreen.getInstance().refreshView();
        }
    }

    /**
     * Below step 4 it increments the step and offers the next quest; at step 4 it draws a new
     * rewardTable row, refills questIds[0..4] and starts again from step 0.
     */
    public final void advanceQuestStep()
    {
        if(questStep == 4)
        {
            cycleDone = true;
            // With 18 rows, a current row of 5 and a new draw of 5, an offset of 3 moves to row 8.
            int pick = MathUtil.randomIntInRange(0, rewardTable.length);
            // never repeat the previous table row
            tableIndex = pick == tableIndex ? (pick + MathUtil.randomIntInRange(1, rewardTable.length)) % rewardTable.length : pick;
            // Works on a copy so chainQuests keeps every quest while each removal stops one quest
            // from filling two slots; a template with no quest left gives id -1.
            ArrayList<Quest> remaining = new ArrayList<Quest>(chainQuests);
            for(int j = 0; j <= 4; j++)
                questIds[j] = removeFirstOfType(remaining, rewardTable[tableIndex][j]);

            questStep = 0;
            resetQuestSlots();
            assignRewards();
        } else
        {
            questStep++;
            assignRewards();
        }
        UpgradeScreen upgradeScreen = UpgradeScreen.getInstance();
        if(upgradeScreen.running)
            upgradeScreen.refreshView();
    }

    /**
     * Searches chainQuests only, so it returns null before refreshQuests has filled that list or
     * when the id at questStep is -1.
     */
    public final Quest getCurrentQuest()
    {
        for(Iterator iterator = chainQuests.iterator(); iterator.hasNext();)
        {
            Quest quest = (Quest)iterator.next();
            if(quest.questId == questIds[questStep])
                return quest;
        }

        return null;
    }

    /**
     * Starts a fresh quest, reporting its reputation when above 10, or for a started autoStart
     * quest rewinds its start stage. The quest is appended to activeQuests without a duplicate
     * check, so the caller must keep it from being added twice.
     */
    public final void activateQuest(Quest quest)
    {
        // A notify quest blocks trigger-based activation until onQuestCompleted finds no notify
        // quest left.
        if(quest.notify)
            questsLocked = true;
        if(!quest.started)
        {
            quest.start();
            if(quest.reputation > 10)
                StatsReporter.addSeenId(quest.reputation);
        } else
        if(quest.autoStart)
        {
            quest.startStage.reset();
            quest.startStage.active = true;
        }
        String s = "Activete Quest " + quest.questId;
        if(DeviceProfile.vignetteEnabled)
            GeomUtil.logMessage(s);
        activeQuests.add(quest);
        if(quest.hideHud)
            SlideMenuScreen.getInstance().buildQuestIcons();
        SaveManager.markDirty(4);
    }

    @Override
    public final void setIndex(int timerId)
    {
        // When timer 3 ends, a completed current chain quest moves the chain on; otherwise the
        // cycle restarts at step 0. Other timer ids are ignored.
        switch(timerId)
        {
        case 3: // '\003'
            if(getQuestById(questIds[questStep]).completed)
                advanceQuestStep();
            else
                resetQuestSlots();
            break;
        }
    }

    public final void updateQuests()
    {
        if(enabled)
        {
            // Walks backward, so removing the current quest does not skip the next one.
            for(int i = activeQuests.size() - 1; i >= 0;)
            {
                Quest quest = activeQuests.get(i);
                quest.update(this);
                // Outside tutorial mode, a done quest with flagSent asks once for a menu refresh;
                // clearing the flag stops it repeating.
                if(quest.allObjectivesDone() && quest.flagSent && !tutorialMode)
                {
                    quest.flagSent = false;
                    MainMenu.getInstance().refreshPending = true;
                    MainMenu.getInstance().refreshAll();
                }
                if(quest.allObjectivesDone() && quest.templateId == 3)
                {
                    // Step 2 grants timer 2 and tier 1 only with the bonus unlocked; step 4 grants
                    // timer 1 and tier 2 in any case; other steps send tier 0 when the bonus is
                    // unlocked.
                    if(bonusUnlocked || questStep == 4)
                    {
                        int tier = 0;
                        switch(questStep)
                        {
                        default:
                            break;

                        case 2: // '\002'
                            TimerManager.getInstance().startTimer(2, 0x1b77400L);
                            tier = 1;
                            break;

                        case 4: // '\004'
                            TimerManager.getInstance().startTimer(1, 0x2932e00L);
                            tier = 2;
                            break;
                        }
                        NoticeManager noticeManager = NoticeManager.getInstance();
                        TierEntry entry = new TierEntry();
                        entry.tierValue = tier;
                        noticeManager.dispatchTo(6, entry);
                    }
                    // Without a Headquarters in the current city this block does not mark the
                    // chain quest completed.
                    if(CityManager.getInstance().currentCity.findHeadquarters() != null)
                    {
                        quest.completed = true;
                        quest.started = false;
                        int id = quest.questId;
                        // Quest 1004 gets no Headquarters refresh or result screen, and
                        // resetQuestSlots also leaves it alone.
                        if(id != 1004)
                        {
                            CityManager.getInstance().currentCity.findHeadquarters().firstFrame = true;
                            // The result screen opens only when the finished quest is the one at
                            // questStep.
                            if(questIds[questStep] == id)
                                ScreenManager.getInstance().openResultScreen(5, questStep);
                        }
                    }
                    quest.markFinishRequested();
                }
                if(quest.completed)
                {
                    GeomUtil.logMessage("Quest finished " + quest.questId);
                    activeQuests.remove(quest);
                    onQuestCompleted(quest);
                    // Finishing a quest with id 23 or above ends tutorial mode, which resumes
                    // source 13, and may reset the city view scale.
                    if(quest.questId >= 23)
                    {
                        setTutorialMode(false);
                        if(com.solsatra.android.GAND.core.GameConfig.scaleFactor != 0.4F && DeviceProfile.fieldOfView >= 19F)
                            CityManager.getInstance().cityView.setScale(DeviceProfile.defaultScale);
                        GeomUtil.logMessage("Quest finished tutorial");
                    }
                }
                i--;
            }

        }
    }

    public final void dispatchEvent(int eventType, int first, int second, int third, int fourth)
    {
        // The size is read again on each pass, so quests appended during the loop also get the
        // input.
        for(int index = 0; index < activeQuests.size(); index++)
        {
            Quest quest = activeQuests.get(index);
            if(!quest.completed)
                quest.dispatchInput(eventType, first, second, third, fourth);
        }

    }

    /**
     * Returns the first quest with the id, or null.
     */
    public final Quest getQuestById(int id)
    {
        int j = 0;
        do
        {
            if(j >= quests.size())
                break;
            Quest quest = quests.get(j);
            if(quest.questId == id)
                return quest;
            j++;
        } while(true);
        return null;
    }

    /**
     * Returns the first active quest with hideHud set whose param3 equals type, or null.
     */
    public final Quest getActiveQuestByType(int type)
    {
        int size = activeQuests.size();
        for(int k = 0; k < size;)
        {
            Quest quest = activeQuests.get(k);
            if(quest.hideHud && quest.param3 == type)
                return quest;
            k++;
        }

        return null;
    }

    /**
     * Restores the static flags and chain state from keys 2013 to 2020, then the count at 2021 of
     * saved quests, each under 2022 + k and matched to a loaded quest by the id at key 5.
     */
    public final void loadState(RecordStore store)
    {
        // Sets tutorialMode directly, so unlike setTutorialMode this does not pause or resume
        // source 13.
        tutorialMode = store.get(Integer.valueOf(2013)).getBoolean(false);
        bonusUnlocked = store.get(Integer.valueOf(2014)).getBoolean(false);
        questsLocked = store.get(Integer.valueOf(2015)).getBoolean(false);
        // The saved arrays replace questIds and rewardIds whole, whatever their length.
        questIds = store.get(Integer.valueOf(2016)).getIntArray();
        rewardIds = store.get(Integer.valueOf(2017)).getIntArray();
        questStep = store.get(Integer.valueOf(2018)).getInt(0);
        tableIndex = store.get(Integer.valueOf(2019)).getInt(0);
        cycleDone = store.get(Integer.valueOf(2020)).getBoolean(false);
        int savedCount = store.get(Integer.valueOf(2021)).getInt(0);
        int count = quests.size();
        for(int k = 0; k < savedCount; k++)
        {
            RecordStore entry = store.get(Integer.valueOf(2022 + k)).getRecords();
            int id = entry.get(Integer.valueOf(5)).getInt(0);
            int q = 0;
            // A saved id that matches no loaded quest is skipped.
            do
            {
                if(q >= count)
                    break;
                Quest quest = quests.get(q);
                if(quest.questId == id)
                {
                    // A quest saved as completed skips the rest of its record.
                    if(entry.get(Integer.valueOf(6)).getBoolean(false))
                    {
                        quest.completed = true;
                        break;
                    }
                    quest.setRepeatable(entry.get(Integer.valueOf(7)).getBoolean(false));
                    quest.completed = false;
                    // Condition flags are restored by position, so the saved count must not exceed
                    // the quest's trigger list.
                    short conditionCount = entry.get(Integer.valueOf(8)).getShort();
                    for(int c = 0; c < conditionCount; c++)
                        quest.triggers.get(c).completed = entry.get(Integer.valueOf(9 + c)).getBoolean(false);

                    // If key 1009 is false, the quest is left not started and its stages and
                    // objectives are not loaded.
                    if(!entry.get(Integer.valueOf(1009)).getBoolean(true))
                    {
                        quest.started = false;
                        break;
                    }
                    quest.started = true;
                    // Stages and objectives come from nested records: 1010 for the start stage,
                    // 1011 for the reward stage, 1012 + o for objective o.
                    quest.startStage.load(entry.get(Integer.valueOf(1010)).getRecords());
                    quest.rewardStage.load(entry.get(Integer.valueOf(1011)).getRecords());
                    int objectiveCount = quest.objectives.size();
                    for(int o = 0; o < objectiveCount; o++)
                        quest.objectives.get(o).load(entry.get(Integer.valueOf(1012 + o)).getRecords());

                    quest.flagSent = entry.get(Integer.valueOf(2012)).getBoolean(false);
                    quest.completed = false;
                    quest.started = entry.get(Integer.valueOf(1009)).getBoolean(false);
                    break;
                }
                q++;
            } while(true);
        }

        // Rebuilt after all records because setRepeatable may have changed which quests are
        // repeatable.
        pendingQuests.clear();
        int total = quests.size();
        for(int k = 0; k < total; k++)
        {
            Quest quest = quests.get(k);
            if(quest.repeatable)
                pendingQuests.add(quest);
        }

    }

    /**
     * Sets the quest's repeatable flag and updates pendingQuests to match: false removes the first
     * pending entry with the id, true appends it even if already present. An unknown id does
     * nothing.
     */
    public final void setQuestActive(int id, boolean active)
    {
        Quest quest = getQuestById(id);
        if(quest != null)
        {
            quest.setRepeatable(active);
            if(!active)
            {
                Iterator iterator = pendingQuests.iterator();
                while(iterator.hasNext()) 
                {
                    Quest pending = (Quest)iterator.next();
                    if(pending.questId == id)
                    {
                        pendingQuests.remove(pending);
                        return;
                    }
                }
            } else
            {
                pendingQuests.add(quest);
            }
            SaveManager.markDirty(4);
        }
    }
}
