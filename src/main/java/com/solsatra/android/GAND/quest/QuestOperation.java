/*
 * Runs one scripted quest step against the game's shared singletons: the city and its camera, the
 * hint overlay, menus, stores, orders and the quest manager. create picks a parameter layout from
 * the numeric operation id and reads those values from a ByteReader into params. Later, execute
 * hands the stored id to runOperation, whose large switch performs the step. runOperation returns
 * false while certain screens are active; execute then leaves the owning stage's index where it
 * is, so the stage stays on this step. Every instance shares the static selectedEntity and
 * portraits, so a unit chosen or a position stored by one step is seen by later ones.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.actor.SwitchableActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.ByteReader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ItemProgress;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.rewards.BonusRewardPanel;
import com.solsatra.android.GAND.order.PendingOrder;
import com.solsatra.android.GAND.rewards.ResultPanel;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.scene.BoardState;
import com.solsatra.android.GAND.scene.OverlayBehavior;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.AchievementsScreen2;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.MainMenuScreen;
import com.solsatra.android.GAND.screen.ChapterSelectScreen;
import com.solsatra.android.GAND.screen.ConnectScreen;
import com.solsatra.android.GAND.screen.ContainerWidget;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.DialogScreen;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.HermesGiftDialog;
import com.solsatra.android.GAND.screen.HermesGiftingPopup;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.IapLoadingScreen;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemGridScreen;
import com.solsatra.android.GAND.screen.ItemInfoScreen;
import com.solsatra.android.GAND.screen.ItemListScreen;
import com.solsatra.android.GAND.screen.ItemSlotScreen;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.LinearLayout;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.MissionSlot;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.OptionsScreen2;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.android.GAND.screen.PurchaseScreen;
import com.solsatra.android.GAND.screen.QuestScreen;
import com.solsatra.android.GAND.screen.RadarHud;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.RewardPanel;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.SelectorScene;
import com.solsatra.android.GAND.screen.ShopHud;
import com.solsatra.android.GAND.screen.SlideMenuScreen;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.stage.TargetScreen;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

/**
 * The templateId set in create drives two switches. The first chooses how many params are read and
 * in what layout. The second, in runOperation, decides what those params mean. When an id is added
 * or changed, both switches must agree on the params' positions.
 */
public final class QuestOperation extends QuestElement
{
    /**
     * The owning stage. It supplies the fallback quest in resolveTarget, the step index that
     * execute advances (cases 54 and 68 also advance it), and the active element that cases 68 and
     * 81 write to.
     */
    private QuestStage  questContext;
    /**
     * Duration argument for most camera pans below. Case 82 passes a literal 500 instead.
     */
    private int         moveDuration    = 500;
    /**
     * Height added to the z of most hint-overlay positions so the arrow sits above the unit's bone
     * offset. Cases 5 and 73 double it, and case 74 subtracts it.
     */
    private int         heightOffset    = 100;
    /**
     * When params[0] of case 29 equals this value, the production screen is closed instead of
     * being opened for a building.
     */
    private int         sentinelId      = 255;
    /**
     * Four shared map positions. Cases 43, 44 and 83 index into them directly, so an index must
     * lie in 0..3 and its slot must be assigned before those cases run, because the array starts
     * with null slots.
     */
    public  static Point2[] portraits = new Point2[4];
    /**
     * The unit currently singled out by quest steps. It is written only through setSelectedEntity,
     * so its dimming stays consistent, and case 7 pans to it when params[0] is -1.
     */
    private static Unit selectedEntity;

    // Highest resource amount among groups 1..5, scaled down to 75% (rounded up)
    private static DropTable findPeakStat()
    {
        // Starting from kind 0 and count 0 means only a positive amount can replace the entry. If
        // no qualifying resource is above zero, the result stays kind 0 with count 0.
        DropTable best = new DropTable(0, 0);
        // Rows 6 through 113 inclusive are scanned. The row number also serves as the resource id
        // passed to getResourceAmount, so the table rows and resource ids must line up.
        for (int r = 6; r < 114; r++)
        {
            // Column 10 of table 44 holds the row's group number. Rows whose group falls outside
            // 1..5 are skipped entirely.
            int grp = OdsTables.getIntValue(44, 10, r);
            if (grp == 1 || grp == 2 || grp == 3 || grp == 4 || grp == 5)
            {
                int v = Resources2.getResourceAmount(r);
                // The comparison is strict, so when two resources tie, the earlier row keeps the
                // entry.
                if (v > best.count.getValue())
                    best.init(r, v);
            }
        }
        // Adding 0.999 before truncation rounds up any fractional part. For example, 10 gives 7.5
        // + 0.999 = 8.499, which becomes 8; 4 gives exactly 3.0 + 0.999 = 3.999, which stays 3; 1
        // gives 1.749, which becomes 1; 0 stays 0.
        best.setCount((int)(best.count.getValue() * 0.75f + 0.999f));
        return best;
    }
    
    /**
     * A questId of -1, or an id the manager does not return, falls back to the stage's own quest.
     * The stage must therefore hold a quest whenever cases 4, 5 or 6 run.
     */
    private Quest resolveTarget(int questId, QuestManager qm)
    {
        Quest q = null;
        if (questId != -1)
            q = qm.getQuestById(questId);
        return q == null ? questContext.getQuest() : q;
    }

    /**
     * Builds an operation and fills its params from the reader. Ids with no matching case below
     * read nothing, so the reader position is left for whatever follows. A format string read here
     * fixes how many bytes the stream must supply for that id, so changing it changes the layout
     * of the stored quest data.
     */
    public static QuestOperation create(int opId, ByteReader reader, QuestStage context)
    {
        QuestOperation op = new QuestOperation();
        op.templateId = opId;
        op.questContext = context;
        // Ids such as 3, 10, 19, 20, 31, 36, 45, 49, 62, 70, 73, 74, 79, 81 and 83 are handled in
        // runOperation but have no case here, so they take no params from the stream.
        switch (opId)
        {
            // For id 2: dialog index, open flag, then continue flag, matching params[0], params[1]
            // and params[2] in runOperation.
            case 2:
                op.loadParams("iBB", reader);
                break;
            case 4:
            case 5:
            case 65:
            case 77:
            case 88:
                op.loadParams("s", reader);
                break;
            case 6:
            case 8:
            case 9:
            case 13:
            case 23:
            case 29:
            case 39:
            case 43:
            case 55:
            case 61:
            case 84:
                // Two values. Most of these ids use params[0] as a building or quest id and
                // params[1] as a mode or flag.
                op.loadParams("BB", reader);
                break;
            case 7:
            case 44:
                op.loadParams("bssB", reader);
                break;
            case 11:
                op.loadParams("Biii", reader);
                break;
            case 15:
                op.loadParams("BBSSB", reader);
                break;
            case 16:
            case 17:
                op.loadParams("Bib", reader);
                break;
            case 18:
            case 21:
            case 22:
            case 37:
            case 40:
            case 50:
            case 52:
            case 54:
            case 57:
            case 59:
            case 60:
            case 66:
            case 68:
            case 76:
            case 78:
            case 80:
            case 85:
            case 86:
            case 87:
            case 89:
            case 90:
                // Single-value ids. In runOperation most of them treat params[0] as a flag that is
                // compared with 0 or 1, or as an index into a sub-switch.
                op.loadParams("B", reader);
                break;
            case 25:
                op.loadParams("BiB", reader);
            default:
                new StringBuilder().append("!WARN: THERE IS NO ELEMENTS FOR THIS OPERATION ").append(opId);
                break;
            case 27:
                op.loadParams("i", reader);
                break;
            case 41:
                op.loadParams("iiiiB", reader);
                break;
            case 53:
            case 82:
                op.loadParams("Bi", reader);
                break;
            case 56:
            case 58:
                op.loadParams("Bs", reader);
                break;
            case 63:
                op.loadParams("BBB", reader);
                break;
            case 67:
                op.loadParams("sss", reader);
                break;
            case 71:
            case 72:
                op.loadParams("iB", reader);
                break;
            case 91:
                op.loadParams("iiii", reader);
                break;
        }
        return op;
    }

    /**
     * Returns false only from the two blocking checks at the top. Any other path returns true,
     * including ids with no case and searches that find no unit, so execute moves on in those
     * cases.
     */
    private boolean runOperation(QuestManager qm)
    {
        // The debug log names the quest id when the stage has a quest. Otherwise the operation is
        // reported as running in GOTO.
        if (questContext != null && questContext.getQuest() != null)
        {
            String msg = new StringBuilder().append("Getting operation ").append(templateId).append(" in quest ").append(questContext.getQuest().getQuestId()).toString();
            if (DeviceProfile.vignetteEnabled)
                GeomUtil.logMessage(msg);
        } else
        {
            String msg = new StringBuilder().append("Getting operation ").append(templateId).append(" in GOTO").toString();
            if (DeviceProfile.vignetteEnabled)
                GeomUtil.logMessage(msg);
        }
        // Operations wait while a blocking screen is shown
        if (DailyBonusPanel.obtain().isActive() || QuestManager.getRewardLocked() || ConnectScreen.getInstance().isActive() || DailyBonusPanel.obtain().isActive())
            return false;
        // A second gate, per id. Id 2 waits for a set of store, reward, gift and result popups.
        // Ids 6, 17 and 29 wait for a city lock, an active good accident, or the options,
        // purchase-menu or shop screens. Id 80 waits on the hero.
        switch (templateId)
        {
            // A dialog is not opened while a purchase or reward popup covers the screen. Returning
            // false keeps the step pending.
            case 2:
                if (DailyBonusPanel.obtain().isActive() || PurchaseScreen.getInstance().isActive() || RewardPanel.obtain().isActive() || HermesGiftingPopup.getInstance().isActive() || ShopHud.getInstance().isActive() || IapLoadingScreen.getIapLoadingScreen().isActive() || ResultPopup.getInstance().isActive())
                    return false;
                break;
            case 6:
            case 17:
            case 29:
                if (CityManager.getInstance().hasLock() || AccidentManager.getInstance().isGoodAccidentActive() || OptionsScreen2.getInstance().isActive() || IapMenuLayer.getInstance().isActive() || ShopHud.getInstance().isActive())
                    return false;
                break;
            case 80:
                // The hero's state is its harbour round (skipModel), busy while the round is open.
                if (CityManager.getInstance().currentCity.getHero().skipModel.isActive())
                    return false;
                break;
            default:
                break;
        }
        switch (templateId)
        {
            // Shows a dialog slot. params[0] is the slot, params[1] controls auto-align and item
            // 5, and params[2] controls modality.
            case 2:
                if (DeviceProfile.vignetteEnabled)
                {
                    String msg1 = new StringBuilder().append("QUEST_OPER_SHOWCHARACTERDIALOG ").toString();
                    GeomUtil.logMessage(msg1);
                }
                if (params[0] != -1)
                {
                    if (DeviceProfile.vignetteEnabled)
                    {
                        String string2 = new StringBuilder().append("QUEST_OPER_SHOWCHARACTERDIALOG ").append("m_params[0] != -1").toString();
                        GeomUtil.logMessage(string2);
                    }
                    // params[0] was already checked against -1 above, so this second check always
                    // passes once reached.
                    int indexOfDialog = params[0];
                    if (indexOfDialog != -1)
                    {
                        String string1 = new StringBuilder().append("QUEST_OPER_SHOWCHARACTERDIALOG ").append("GUILayer_QuestSingle.Get().IsActive()").append(indexOfDialog).toString();
                        if (DeviceProfile.vignetteEnabled)
                            GeomUtil.logMessage(string1);
                        boolean continueDialog = params[2] == 1;
                        boolean bOpen = params[1] == 1;
                        // Hides every main-menu item before the dialog takes the screen. Case 3
                        // shows them again.
                        MainMenu.getInstance().setAllVisible(false);
                        HermesGiftDialog.getInstance().setAutoAlign(bOpen);
                        HermesGiftDialog.getInstance().setModal(continueDialog);
                        // When the dialog is active, the step only logs. When it is not, onBack is
                        // called on it before a slot is chosen.
                        if (HermesGiftDialog.getInstance().isActive())
                        {
                            String string = new StringBuilder().append("QUEST_OPER_SHOWCHARACTERDIALOG ").append("GUILayer_QuestSingle.Get().IsActive()").append(" ShowPopupByPriority").append(indexOfDialog).toString();
                            if (DeviceProfile.vignetteEnabled)
                                GeomUtil.logMessage(string);
                        } else
                        {
                            HermesGiftDialog.getInstance().onBack();
                        }
                        // When a different slot is requested, that slot is shown. When the same
                        // slot is already selected, the only change is setting item 5 active per
                        // the open flag.
                        if (HermesGiftDialog.getInstance().getSelectedIndex() != indexOfDialog)
                            HermesGiftDialog.getInstance().showSlot(indexOfDialog);
                        else
                            HermesGiftDialog.getInstance().getItem(5).setActive(bOpen);
                        // An item slot screen that is active and has a target is resumed after the
                        // dialog change.
                        if (ItemSlotScreen.getInstance().isActive() && ItemSlotScreen.getInstance().getTarget() != null)
                            ItemSlotScreen.getInstance().resume();
                    }
                }
                break;

            // Clears the dialog's selection. Main-menu items are restored and refreshed only
            // outside tutorial mode, so a tutorial keeps the menu hidden after case 2.
            case 3:
                HermesGiftDialog.getInstance().resetSelection();
                if (!QuestManager.getTutorialMode())
                {
                    MainMenu.getInstance().setAllVisible(true);
                    MainMenu.getInstance().refreshAll();
                }
                break;

            case 4:
            {
                Quest qforcomplete = resolveTarget(params[0], qm);
                // A quest already started has all its objectives completed. One never started is
                // only flagged completed, so its objectives are not run.
                if (qforcomplete.isStarted())
                    qforcomplete.completeAll();
                else
                    qforcomplete.setCompleted(true);
                // The finish request is marked in both branches, whichever way completion was
                // reached.
                qforcomplete.markFinishRequested();
                // Quests with the notify flag release the quest manager's block once they are
                // completed here.
                if (qforcomplete.isNotify())
                    QuestManager.setBlocked(false);
                break;
            }

            case 5:
            {
                Quest qforstart = resolveTarget(params[0], qm);
                // The guard keeps a quest that is already running from being started or activated
                // a second time.
                if (!qforstart.isStarted())
                {
                    qforstart.start();
                    QuestManager.getInstance().activateQuest(qforstart);
                }
                break;
            }

            // Closes out a quest on the quest screen. Depending on the quest, some of its
            // objectives are first jumped to their end.
            case 6:
            {
                Quest q6 = resolveTarget(params[0], qm);
                // In tutorial mode, or for quest 23, objective 0 is finished and the slide menu is
                // closed. For quest 24 the next check also runs, so objective 0 may be skipped
                // twice and the slide called twice.
                if (QuestManager.getTutorialMode() || q6.getQuestId() == 23)
                {
                    q6.getObjective(0).skipToEnd();
                    SlideMenuScreen.getInstance().slide(false, false);
                }
                // Quest 24 must have at least three objectives, because objectives 0, 1 and 2 are
                // fetched without a size check.
                if (q6.getQuestId() == 24)
                {
                    q6.getObjective(0).skipToEnd();
                    q6.getObjective(1).skipToEnd();
                    q6.getObjective(2).skipToEnd();
                    SlideMenuScreen.getInstance().slide(false, false);
                }
                // The quest screen is told the quest has expired and then backed out of, in that
                // order.
                QuestScreen.getInstance().onExpired(q6);
                QuestScreen.getInstance().onBack();
                StatsReporter.trackSectionEvent(231680, 111827);
                break;
            }

            // Pans the camera to a unit. params[0] is the building id, params[1] the duration, and
            // params[2] and params[3] are extra pan arguments.
            case 7:
            {
                Unit shh = null;
                // While quest 23 is started, a ready battle scene with the id is preferred, with
                // any building of that id as fallback. Otherwise -1 means the unit picked earlier
                // by case 8 or case 50.
                if (QuestManager.getInstance().getQuestById(23).isStarted())
                {
                    shh = CityManager.getInstance().currentCity.findReadyBattleScene(params[0]);
                    if (shh == null)
                        shh = CityManager.getInstance().currentCity.findBuildingById(params[0]);
                } else
                if (params[0] == -1)
                    shh = selectedEntity;
                else
                    shh = CityManager.getInstance().currentCity.findBuildingById(params[0]);
                // The pan target is normally half the unit's height above its y. For example, y
                // 1000 and height 200 give 900.
                if (shh != null)
                {
                    // params[3] equal to 255 shifts x by -450, uses the unit's own y, and zeroes
                    // the last two pan arguments. Type 55 at field of view 13 adds 76 to x and 400
                    // to the lifted y.
                    if (params[3] == 255)
                        CityManager.getInstance().cityView.panTo(shh.getX() + -450F, shh.getY(), params[1], 0, 0);
                    else
                    if (shh.getTypeId() == 55 && DeviceProfile.fieldOfView == 13F)
                        CityManager.getInstance().cityView.panTo(shh.getX() + 76F, (shh.getY() - shh.getHeight() / 2.0F) + 400F, params[1], params[2], params[3]);
                    else
                        CityManager.getInstance().cityView.panTo(shh.getX(), shh.getY() - shh.getHeight() / 2.0F, params[1], params[2], params[3]);
                }
                break;
            }

            // Chooses which unit becomes selectedEntity. params[0] is a building id; params[1] is
            // a tier, or -1 for no tier match.
            case 8:
            {
                Unit target = null;
                // With a tier given, battle scenes with that id are scanned from the end of the
                // list. The first one whose controller is incomplete and whose tier equals
                // params[1] is taken.
                if (params[1] != -1)
                {
                    ArrayList<Unit> candidates = CityManager.getInstance().currentCity.findBuildingsById(params[0]);
                    for (int i = candidates.size() - 1; i >= 0; i--)
                    {
                        if (candidates.get(i) instanceof BattleScene)
                        {
                            BattleScene scene = (BattleScene) candidates.get(i);
                            if (scene.hasController() && !scene.getController().isComplete() && scene.getController().getTier() == params[1])
                            {
                                target = scene;
                                break;
                            }
                        }
                    }
                }
                // With no tier match, or no tier given, any building with the id is used. If none
                // exists the target stays null.
                if (target == null)
                    target = CityManager.getInstance().currentCity.findBuildingById(params[0]);
                // The camera moves only for quest 21 with focus enabled. In other quests the
                // selection changes without a pan.
                if (questContext.getQuest().getQuestId() == 21 && GameConfig.focusEnabled && target != null)
                    CityManager.getInstance().cityView.panTo(target.getX(), target.getY() - target.getHeight() / 2.0F, moveDuration, 0, 0);
                // A null target still clears the selection, and the previously selected unit is
                // dimmed.
                setSelectedEntity(target);
                break;
            }

            // Presses the state of one building chosen by params[0] and a mode in params[1].
            case 9:
            {
                Unit o = null;
                // Each loop keeps the last match in list order. Modes 0 and 3 take the last
                // building with the id. Modes 1 and 2 take the last one whose state is a
                // TimedScene. Any other mode leaves o null, so nothing is pressed.
                switch (params[1])
                {
                default:
                    break;

                case 0:
                    for (Unit bulding : CityManager.getInstance().currentCity.findBuildingsById(params[0]))
                        o = bulding;
                    break;

                case 1:
                    for (Unit bulding : CityManager.getInstance().currentCity.findBuildingsById(params[0]))
                    {
                        if (bulding.getCurrentState() instanceof TimedScene)
                            o = bulding;
                    }
                    break;

                case 2:
                    for (Unit bulding : CityManager.getInstance().currentCity.findBuildingsById(params[0]))
                    {
                        if (bulding.getCurrentState() instanceof TimedScene)
                            o = bulding;
                    }
                    break;

                case 3:
                    for (Unit bulding : CityManager.getInstance().currentCity.findBuildingsById(params[0]))
                        o = bulding;
                    break;
                }
                // isPressed is called on the chosen unit's current state.
                if (o != null)
                    o.getCurrentState().isPressed();
                break;
            }

            // Creates a bonus reward panel from params[0] at the position given by params[1..3],
            // then marks save section 6 dirty.
            case 11:
                BonusRewardPanel bp = new BonusRewardPanel();
                bp.initWith(params[0], new Vec3(params[1], params[2], params[3]));
                SaveManager.markDirty(6);
            // Case 11 has no break, so after creating its panel it also runs this step and closes
            // an open offline store.
            case 10:
                if (OfflineStoreScreen.getInstance().isActive())
                    OfflineStoreScreen.getInstance().close();
                break;

            // Points the hint arrow at a building's bone. params[0] is the building id; params[1]
            // is 1 to show the arrow.
            case 13:
            {
                Unit actor_f = null;
                // The arrow first follows tutorial mode. If a unit is found, that setting is
                // replaced by params[1] after positioning, so it holds only when no unit matches.
                HintOverlay.getInstance().setArrowVisible(QuestManager.getTutorialMode());
                // While quest 18 is started, only ready battle scenes with the id are considered.
                // Otherwise any building with the id is used.
                if (QuestManager.getInstance().getQuestById(18).isStarted())
                    actor_f = CityManager.getInstance().currentCity.findReadyBattleScene(params[0]);
                else
                    actor_f = CityManager.getInstance().currentCity.findBuildingById(params[0]);
                if (actor_f != null)
                {
                    Vector3 bone = actor_f.mainLayer.node.getBoneOffset(actor_f.getRenderMode());
                    HintOverlay.getInstance().showAtPosition(bone.getX(), bone.getY(), bone.getZ() + heightOffset);
                    HintOverlay.getInstance().setArrowVisible(params[1] == 1);
                }
                break;
            }

            // Zooms the city camera. params[0] is the zoom in percent, with 0 meaning the device's
            // default scale. params[2..4] are passed to zoomTo unchanged.
            case 15:
            {
                CameraController cvv = CityManager.getInstance().cityView;
                float zoo = 0.0F;
                // A percentage becomes a factor, so 150 gives 1.5 and 75 gives 0.75.
                if (params[0] == 0)
                    zoo = DeviceProfile.defaultScale;
                else
                    zoo = (float) params[0] / 100F;
                // The zoom speed is params[1] in percent. At a field of view of 19 or more, when
                // the configured damping differs from 0.4, that damping value is used instead.
                if (GameConfig.dampingCoefficient != 0.4F && DeviceProfile.fieldOfView >= 19F)
                    cvv.zoomTo(zoo, GameConfig.dampingCoefficient, params[2], params[3], params[4]);
                else
                    cvv.zoomTo(zoo, (float) params[1] / 100F, params[2], params[3], params[4]);
                break;
            }

            // Opens the offline store on an item. params[0] is the item, params[2] is a nonzero
            // dispose flag, and params[1] is an optional text index, with -1 meaning none.
            case 16:
            {
                int bindex = params[0];
                boolean disDispose = params[2] != 0;
                OfflineStoreScreen offlineStore = OfflineStoreScreen.getInstance();
                // Item 54 is selected first and then opened on tab 2.
                if (bindex != 54){
                offlineStore.openWithItem(bindex, disDispose);
                }else{
                	offlineStore.selectDefault(54);
                	offlineStore.openSecondTab(disDispose);
                }
                // With a text index, sprite 10 and label 11 are activated and the label shows that
                // text next to the sprite.
                if (params[1] != -1)
                {
                    AnimatedSprite effect = offlineStore.getSprite(10);
                    effect.setActive(true);
                    offlineStore.getLabel(11).setActive(true);
                    offlineStore.getLabel(11).setTextIndex(params[1], effect);
                }
                break;
            }

            case 17:
            {
                int bindex2 = params[0];
                boolean disDispose2 = params[2] != 0;
                OfflineStoreScreen offlineStore2 = OfflineStoreScreen.getInstance();
                // Same as case 16, but the item is opened on the store's third tab and item 54
                // gets no special handling.
                offlineStore2.openThirdTab(bindex2, disDispose2);
                if (params[1] != -1)
                {
                    AnimatedSprite effect2 = offlineStore2.getSprite(10);
                    effect2.setActive(true);
                    offlineStore2.getLabel(11).setActive(true);
                    offlineStore2.getLabel(11).setTextIndex(params[1], effect2);
                }
                break;
            }

            // Places the hint overlay on a UI element or map object chosen by params[0]. Values
            // outside 0..14 show nothing.
            case 18:
            {
                HintOverlay hint = HintOverlay.getInstance();
                switch (params[0])
                {
                case 0:
                {
                    MainMenu menu = MainMenu.getInstance();
                    TextItemSprite ui = menu.getItem(1);
                    // The arrow is put on side 2 only while the gift dialog is open. Otherwise its
                    // previous side is kept.
                    if (HermesGiftDialog.getInstance().isActive())
                        hint.setArrowSide(2);
                    hint.showFor(menu, ui, null);
                    ui.setHighlighted(true);
                    break;
                }

                case 1:
                {
                    MainMenu menu = MainMenu.getInstance();
                    TextItemSprite ui = menu.getItem(0);
                    hint.showFor(menu, ui, null);
                    ui.setHighlighted(true);
                    break;
                }

                case 2:
                {
                    TextItemSprite ui = OfflineStoreScreen.getInstance().getItem(16);
                    hint.showFor(OfflineStoreScreen.getInstance(), ui, null);
                    hint.setArrowVisible(false);
                    break;
                }

                // Points at the current accident's focused element. The height is the terrain
                // height under it plus 50, rather than the element's own z.
                case 3:
                {
                    Vec3 pos = AccidentManager.getInstance().currentAccident.getFocusedElement().getPositionVec();
                    float groundHeight = CityManager.getInstance().cityView.getHeightAt(pos.x, pos.y) + 50F;
                    hint.showAtPosition(pos.x, pos.y, groundHeight);
                    break;
                }

                case 4:
                {
                    LinearLayout ll = OfflineStoreScreen.getInstance().getItemList();
                    // The store's item list must have at least one child, and that child must be a
                    // MissionSlot, because it is fetched and cast without a check.
                    hint.show(ll.getChild(0), ((MissionSlot)ll.getChild(0)).getSprite(5), ll, 3);
                    break;
                }

                case 5:
                {
                    BoosterGem boost = MinigameController.getActiveBoat();
                    // Nothing is shown when no boat is active. Otherwise the hint sits two
                    // heightOffsets below the boat in y and one heightOffset above it in z.
                    if (boost != null)
                        hint.showAtPosition(boost.getX(), boost.getY() - heightOffset * 2, boost.getZ() + heightOffset);
                    break;
                }

                case 6:
                {
                    TextItemSprite ui = DialogScreen.getInstance().getItem(5);
                    hint.showFor(DialogScreen.getInstance(), ui, null);
                    break;
                }

                case 7:
                {
                    TextItemSprite ui = DialogScreen.getInstance().getItem(2);
                    hint.setArrowSide(0);
                    hint.showFor(DialogScreen.getInstance(), ui, null);
                    break;
                }

                case 8:
                {
                    BoosterGem boost = MinigameController.getActiveBoat();
                    if (boost != null)
                    {
                        hint.setArrowVisible(QuestManager.getTutorialMode());
                        Vector3 pos2 = boost.mainLayer.node.getBoneOffset(boost.getRenderMode());
                        hint.showAtPosition(pos2.getX(), pos2.getY(), pos2.getZ() + heightOffset);
                    }
                    break;
                }

                case 9:
                {
                    QuestScreen qs = QuestScreen.getInstance();
                    hint.showFor(qs, qs.getItem(7), null);
                    hint.setArrowSide(2);
                    qs.getItem(7).setHighlighted(true);
                    break;
                }

                case 10:
                {
                    LayoutContainer lc = QuestScreen.getInstance().getLayout(5);
                    // The quest screen's layout 5 must hold an ItemInfoScreen as its first child.
                    ItemInfoScreen iis = (ItemInfoScreen)lc.getChildren().get(0);
                    hint.showAnchored(lc, iis, iis.getItem(7));
                    break;
                }

                case 11:
                {
                    LayoutContainer lc3 = SlideMenuScreen.getInstance().getLayout(2);
                    // The hint is shown only when the slide menu's layout 2 has a child. Main-menu
                    // item 0 is selected and activated in either case.
                    if (lc3.getChildren().size() > 0)
                    {
                        ChapterSelectScreen css = (ChapterSelectScreen)lc3.getChildren().get(0);
                        hint.showAnchored(lc3, css, css.getItem(2));
                        hint.setArrowVisible(false);
                    }
                    MainMenu.getInstance().getItem(0).setSelected(true);
                    MainMenu.getInstance().getItem(0).setActive(true);
                    break;
                }

                case 12:
                {
                    ItemListScreen ils = ItemListScreen.getInstance();
                    TextItemSprite ui = ils.getItem(8);
                    hint.setArrowSide(0);
                    hint.show(ils, ui, null, 0);
                    ui.setHighlighted(true);
                    break;
                }

                case 13:
                {
                    ItemGridScreen igs = ItemGridScreen.getItemGridScreen();
                    TextItemSprite ui = igs.getItem(3);
                    hint.setArrowSide(0);
                    hint.show(igs, ui, null, 0);
                    break;
                }

                case 14:
                {
                    UpgradeMenu2 upMenu2 = UpgradeMenu2.getInstance();
                    // The upgrade menu is brought in and section 4 enabled before the hint
                    // attaches, so item 14 exists and is visible when it is targeted.
                    upMenu2.transition(true, false);
                    upMenu2.setSectionEnabled(Integer.valueOf(4), true);
                    TextItemSprite ui = upMenu2.getItem(14);
                    hint.setArrowSide(2);
                    hint.show(upMenu2, ui, null, 2);
                    break;
                }

                default:
                    break;
                }
                break;
            }

            // Locks main-menu input and opens the upgrade menu in a reset, locked state. Case 20
            // is the matching unlock.
            case 19:
                MainMenu.getInstance().lockInput();
                MainMenu.getInstance().onBack();
                UpgradeMenu2.getInstance().resetState(0);
                UpgradeMenu2.getInstance().setLocked(true);
                UpgradeMenu2.getInstance().transition(true, false);
                break;

            case 20:
                MainMenu.getInstance().unlockInput();
                break;

            case 21:
                ItemProgress.getInstance().setActive(params[0]);
                break;

            case 22:
                ItemProgress.getInstance().setInactive(params[0]);
                break;

            // Toggles a main-menu group. params[0] equal to 1 shows it and any other value hides
            // it. params[1] picks the main group (0) or the extras group (1); other values change
            // nothing.
            case 23:
            {
                MainMenu menu = MainMenu.getInstance();
                // An inactive menu is brought back with onBack before its group visibility is set.
                if (!menu.isActive())
                    menu.onBack();
                boolean visible = params[0] == 1;
                switch (params[1])
                {
                case 0:
                    menu.setShowMain(visible);
                    break;
                case 1:
                    menu.setShowExtras(visible);
                    break;
                default:
                    break;
                }
                break;
            }

            // Grants params[1] of resource params[0]. params[2] equal to 0 applies the gain at
            // once; any other value spawns a collectable instead.
            case 25:
                if (params[2] == 0)
                {
                    Resources2.applyResourceGain(params[0], params[1]);
                    UpgradeMenu2.getInstance().refreshAllItems();
                } else
                {
                    // Shifting right by one halves each screen size, so the collectable appears at
                    // the centre. A width of 1280 gives x 640.
                    Collectable.spawn(params[0], params[1], GLLib.getScreenWidth() >> 1, GLLib.getScreenHeight() >> 1, true);
                }
                break;

            // Sets the building flag at index params[0] in the current city. Nothing here clears
            // it.
            case 27:
                CityManager.getInstance().currentCity.buildingFlags.set(params[0], true);
                break;

            // Opens the production screen for building params[0] and selects params[1] in it. The
            // sentinel id closes the screen instead.
            case 29:
            {
                Unit selActor = CityManager.getInstance().currentCity.findBuildingById(params[0]);
                if (params[0] == sentinelId)
                {
                    if (ProductionScreen.getInstance().isActive())
                        ProductionScreen.getInstance().close();
                } else
                if (selActor != null)
                {
                    // A building that exists but is still under construction, or a production
                    // screen that is already open, leaves things unchanged. Only a missing
                    // building closes the screen.
                    if (!ProductionScreen.getInstance().isActive() && !selActor.isUnderConstruction())
                    {
                        // An open gift dialog is closed and the city lock count is reset before
                        // production opens, so the two screens are not shown together.
                        if (HermesGiftDialog.getInstance().isActive())
                        {
                            HermesGiftDialog.getInstance().close();
                            CityManager.getInstance().resetLockCount();
                        }
                        ProductionScreen.getInstance().openItem(selActor);
                        ProductionScreen.getInstance().setSelectedId(params[1]);
                        // During a tutorial the production screen opens with its input disabled.
                        ProductionScreen.getInstance().setInputEnabled(!QuestManager.getTutorialMode());
                    }
                } else
                {
                    ProductionScreen.getInstance().close();
                }
                break;
            }

            case 31:
                HintOverlay.getInstance().close();
                break;

            // Builds a one-sprite frame for the active boat at frame slot 0 of layer 0, then shows
            // layer 0.
            case 36:
                LayerManager.getInstance().setFrame(0, new RadarHud[] {
                    LayerManager.getInstance().createSpriteAt(0, MinigameController.getActiveBoat())
                });
                LayerManager.getInstance().showLayer(0, false);
                break;

            // The arrow is shown in tutorial mode, and also for building 54 outside it, before the
            // city focuses that building.
            case 37:
                HintOverlay.getInstance().setArrowVisible(QuestManager.getTutorialMode() || params[0] == 54);
                CityManager.getInstance().currentCity.focusBuilding(params[0]);
                break;

            case 39:
            {
                Unit puzzle = CityManager.getInstance().currentCity.getHero();
                // setCursorTileAt leaves its result in the static pixelX and pixelY. They
                // must be read right after, before any other call can overwrite them.
                GameWorld.setCursorTileAt(params[0], params[1]);
                // The hero is placed at the pixel position of tile (params[0], params[1]).
                puzzle.setPositionXY(GameWorld.pixelX, GameWorld.pixelY);
                // A new BoardState replaces the hero's current state.
                puzzle.changeState(new BoardState(puzzle));
                CameraController cameraController = CityManager.getInstance().cityView;
                // Camera motion already in progress is cancelled before the pan to the hero is
                // issued.
                cameraController.cancelMotion();
                cameraController.panTo(puzzle.getX(), puzzle.getY(), moveDuration, -1, 0);
                break;
            }

            // Calls pickOrMove on the last board in the current city whose type equals params[0].
            case 40:
            {
                BoardScreen accident = null;
                // Each board is cast to BoardScreen, so every entry returned by getBoards must be
                // one.
                for (GameEntity aobject : CityManager.getInstance().currentCity.getBoards())
                {
                    BoardScreen ac = (BoardScreen)aobject;
                    if (ac.getTypeId() == params[0])
                        accident = ac;
                }
                if (accident != null)
                    accident.pickOrMove();
                break;
            }

            // Launches a particle emitter from (params[0], params[1]) toward (params[2],
            // params[3]); params[4] goes to its constructor.
            case 41:
            {
                ParticleEmitter parts = new ParticleEmitter(params[4]);
                parts.setPositionXY(params[0], params[1]);
                // Converts the angle between the two points from radians to degrees. An angle of
                // piApprox / 2 gives 90.
                parts.setRotationZ((180F * GeomUtil.angleBetween(params[0], params[1], params[2], params[3])) / MathUtil.piApprox);
                parts.start(params[2], params[3], params[2], params[3]);
                // QuestMoveAction receives this operation and the emitter, so the emitter's
                // movement is driven as part of this quest step.
                parts.changeState(new QuestMoveAction(this, parts));
                break;
            }

            // Shows the hint at portrait params[1], which must be 0..3. params[0] is passed as the
            // last argument.
            case 43:
                HintOverlay.getInstance().showAtPoint(portraits[params[1]].getX(), portraits[params[1]].getY(), 0.0F, params[0]);
                break;

            case 44:
                // Index 4 is past the portrait array and stands for the current accident's focused
                // element. Indexes 0..3 use portraits. params[1..3] are the pan arguments.
                if (params[0] == 4)
                {
                    GameEntity o2 = AccidentManager.getInstance().currentAccident.getFocusedElement();
                    CityManager.getInstance().cityView.panTo(o2.getX(), o2.getY(), params[1], params[2], params[3]);
                } else
                {
                    CityManager.getInstance().cityView.panTo(portraits[params[0]].getX(), portraits[params[0]].getY(), params[1], params[2], params[3]);
                }
                break;

            // Closes the slide menu, then opens it again in the same step.
            case 45:
                SlideMenuScreen.getInstance().slide(false, false);
                SlideMenuScreen.getInstance().slide(true, true);
                break;

            // Event 132 is dispatched only while the radar HUD is inactive.
            case 49:
                if (!RadarHud.instance().isActive())
                    QuestManager.getInstance().dispatchEvent(132, 0, 0, 0, 0);
                break;

            // Selects the first unit with id params[0], in list order, whose state is a
            // TimedScene. When none matches, the earlier selection is kept.
            case 50:
            {
                ArrayList<Unit> factories = CityManager.getInstance().currentCity.findBuildingsById(params[0]);
                for (int fit = 0; fit < factories.size(); fit++)
                {
                    Unit unit = factories.get(fit);
                    if (unit.getCurrentState() instanceof TimedScene)
                    {
                        setSelectedEntity(unit);
                        break;
                    }
                }
                break;
            }

            // Dispatches event 131 with params[0] as its first value.
            case 52:
                QuestManager.getInstance().dispatchEvent(131, params[0], 0, 0, 0);
                break;

            case 53:
                // params[1] and params[0] are passed to both calls in that order. An order that
                // cannot be placed now is kept as a pending order rather than dropped.
                if (!OrderManager.tryPlaceOrder(params[1], params[0]))
                {
                    OrderManager.addPending(new PendingOrder(params[1], params[0]));
                }
                break;

            // For each finished building with id params[0], the stage index advances once and
            // event 141 is sent with the building's type.
            case 54:
                for (Unit building : CityManager.getInstance().currentCity.findBuildingsById(params[0]))
                {
                    if (!building.isUnderConstruction())
                    {
                        // This advance is in addition to the one execute makes afterwards. For
                        // example, two finished buildings move the stage three steps in total.
                        questContext.index++;
                        QuestManager.getInstance().dispatchEvent(141, building.getTypeId(), 0, 0, 0);
                        // For ids 42, 43 and 44, a finished building in a TimedScene or
                        // OverlayBehavior state also sends event 145.
                        if ((params[0] == 43 || params[0] == 42 || params[0] == 44)
                                && (building.getCurrentState() instanceof TimedScene || building.getCurrentState() instanceof OverlayBehavior))
                            QuestManager.getInstance().dispatchEvent(145, 0, 0, 0, 0);
                    }
                }
                break;

            // params[0] equal to 1 turns camera following on, but only while the accident manager
            // has the camera locked. params[1] equal to 1 turns city edit mode on whatever the
            // lock state.
            case 55:
            {
                boolean emptyStore = params[0] == 1;
                boolean goodAccident = params[1] == 1;
                if (AccidentManager.getInstance().isCameraLocked())
                {
                    GameWorld.getCamera();
                    CameraController.setFollowEnabled(emptyStore);
                }
                CityManager.getInstance().currentCity.setEditMode(goodAccident);
                break;
            }

            case 56:
                OrderManager.placeFirstOrder(params[0], params[1]);
                break;

            // Accident 0 first deactivates the accident manager. Any id is then started with the
            // second argument set to true.
            case 57:
                if (params[0] == 0)
                    AccidentManager.getInstance().setActive(false);
                AccidentManager.getInstance().startAccident(params[0], true);
                break;

            // Enables upgrade-menu section params[1] when params[0] is nonzero, and disables it
            // when params[0] is 0.
            case 58:
            {
                boolean appear = false;
                if (params[0] != 0)
                    appear = true;
                UpgradeMenu2.getInstance().setSectionEnabled(Integer.valueOf(params[1]), appear);
                break;
            }

            // Picks one of buildings 42, 43 and 44, pans to it and makes it the target of accident
            // screen 0. All three buildings must exist, because they are used without null checks.
            case 59:
            {
                Unit vik = CityManager.getInstance().currentCity.findBuildingById(42);
                Unit thd = CityManager.getInstance().currentCity.findBuildingById(43);
                Unit propboss = CityManager.getInstance().currentCity.findBuildingById(44);
                // In mode 0, the order of checks gives propboss first priority, then thd, then
                // vik. The first that is ready and not under construction wins; if none qualifies,
                // the target is null.
                if (params[0] == 0)
                {
                    Unit chosen = null;
                    if (vik.isReady() && !vik.isUnderConstruction())
                        chosen = vik;
                    if (thd.isReady() && !thd.isUnderConstruction())
                        chosen = thd;
                    if (!propboss.isReady() || propboss.isUnderConstruction())
                        propboss = chosen;
                } else
                {
                    // In any other mode the same order applies, but a building is skipped when its
                    // state is a ResultScreen. For example, if only propboss shows a result, thd
                    // is chosen.
                    if (vik.getCurrentState() instanceof ResultScreen)
                        vik = null;
                    if (thd.getCurrentState() instanceof ResultScreen)
                        thd = vik;
                    if (propboss.getCurrentState() instanceof ResultScreen)
                        propboss = thd;
                }
                // With no building left the step does nothing. Otherwise the pan happens and
                // accident screen 0, which must be a TargetScreen, receives the target.
                if (propboss != null)
                {
                    CityManager.getInstance().cityView.panTo(propboss.getX(), propboss.getY(), moveDuration, -1, 0);
                    ((TargetScreen)AccidentManager.getInstance().getScreen(0)).setTarget(propboss);
                }
                break;
            }

            // params[0] equal to 0 runs order phase zero; any other value runs phase one.
            case 60:
                if (params[0] == 0)
                    OrderManager.runPhaseZero();
                else
                    OrderManager.runPhaseOne();
                break;

            case 61:
                // Mode 0 clears the home city's path. Otherwise params[1] picks between a walk
                // from the focused piece (0) and a move between two fixed tiles.
                if (params[0] == 0)
                {
                    CityManager.getInstance().homeCity.clearPath();
                } else
                {
                    if (params[1] == 0)
                    {
                        GameWorld ic = CityManager.getInstance().homeCity;
                        TileMap map = ic.getTileMap();
                        // The accident's focused element must be a MovingPiece, because it is cast
                        // without a check.
                        MovingPiece pc = (MovingPiece)AccidentManager.getInstance().currentAccident.getFocusedElement();
                        BoardTile boardTile1 = pc.currentPiece;
                        int pcd = pc.direction;
                        BoardTile boardTile2 = boardTile1;
                        // walk in the piece's direction until a straight track tile is reached
                        do
                        {
                            boardTile2 = map.getDirectionalTile(boardTile2, pcd);
                        } while (!boardTile2.isHorizontalKind(map) && !boardTile2.isVerticalKind(map));
                        // The loop steps at least once, so the starting tile is never the
                        // destination even when it is already straight track.
                        ic.startMoveAnimation(boardTile1, boardTile2);
                    } else
                    {
                        GameWorld ic = CityManager.getInstance().homeCity;
                        ic.startMoveAnimation(ic.getTileAt(72, 220), ic.getTileAt(69, 216), false);
                    }
                }
                break;

            // For each of buildings 42, 43 and 44 that is ready, events 118 and 127 are sent, plus
            // 145 when it is not under construction. Each event can therefore go out up to three
            // times.
            case 62:
            {
                Unit vik2 = CityManager.getInstance().currentCity.findBuildingById(42);
                Unit thd2 = CityManager.getInstance().currentCity.findBuildingById(43);
                Unit propboss2 = CityManager.getInstance().currentCity.findBuildingById(44);
                if (vik2.isReady())
                {
                    QuestManager.getInstance().dispatchEvent(118, 81, 1, 0, 0);
                    QuestManager.getInstance().dispatchEvent(127, 4, -1, -1, -1);
                    if (!vik2.isUnderConstruction())
                        QuestManager.getInstance().dispatchEvent(145, 0, 0, 0, 0);
                }
                if (thd2.isReady())
                {
                    QuestManager.getInstance().dispatchEvent(118, 81, 1, 0, 0);
                    QuestManager.getInstance().dispatchEvent(127, 4, -1, -1, -1);
                    if (!thd2.isUnderConstruction())
                        QuestManager.getInstance().dispatchEvent(145, 0, 0, 0, 0);
                }
                if (propboss2.isReady())
                {
                    QuestManager.getInstance().dispatchEvent(118, 81, 1, 0, 0);
                    QuestManager.getInstance().dispatchEvent(127, 4, -1, -1, -1);
                    if (!propboss2.isUnderConstruction())
                        QuestManager.getInstance().dispatchEvent(145, 0, 0, 0, 0);
                }
                break;
            }

            // Finds a home-city battle scene with a ready reward slot of kind params[0] that is
            // not a ResultPanel. params[1] equal to 0 pans to it, and params[2] equal to 1 shows
            // the arrow.
            case 63:
            {
                ArrayList<BattleScene> slots = CityManager.getInstance().homeCity.getBattleScenes();
                boolean found = false;
                // The scan runs from the end, so the most recently added qualifying scene wins. A
                // scene still under construction or without a controller is skipped.
                for (int i = slots.size() - 1; i >= 0; i--)
                {
                    BattleScene retailer = slots.get(i);
                    RewardSlot slot = retailer.getController();
                    if (retailer.isUnderConstruction() || slot == null || slot.getKind() != params[0]
                            || slot instanceof ResultPanel || !slot.isReady())
                        continue;
                    if (params[1] == 0)
                        CityManager.getInstance().cityView.panTo(retailer.getX(), retailer.getY() - retailer.getHeight() / 2.0F, moveDuration, 0, 0);
                    Vector3 bone2 = retailer.mainLayer.node.getBoneOffset(retailer.getRenderMode());
                    HintOverlay.getInstance().showAtPosition(bone2.getX(), bone2.getY(), bone2.getZ() + heightOffset);
                    HintOverlay.getInstance().setArrowVisible(params[2] == 1);
                    found = true;
                    break;
                }
                // When no scene qualifies, text 16723 floats up at the active pointer's position
                // instead.
                if (!found)
                {
                    EmitterConfig empty = new EmitterConfig(TextManager.getText(16723), PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer), false, FontManager.getPrimaryFontSprite());
                    ScreenManager.getInstance().addEffect(empty);
                }
                break;
            }

            // Activates quest params[0]. Case 77 deactivates it.
            case 65:
                QuestManager.getInstance().setQuestActive(params[0], true);
                break;

            case 66:
                if (CityManager.getInstance().currentCity.findBuildingById(params[0]) != null)
                {
                }
                break;

            // Starts a new QuestStep tied to the current quest at the position given by
            // params[0..2], then marks save section 7 dirty.
            case 67:
                new QuestStep().startQuest(questContext.quest.getQuestId(), new Vec3(params[0], params[1], params[2]));
                SaveManager.markDirty(7);
                break;

            // Counts ready home-city buildings with id params[0] and reports them to the stage's
            // active element.
            case 68:
            {
                ArrayList<Unit> bdds = CityManager.getInstance().homeCity.findBuildingsById(params[0]);
                int layCount = 0;
                boolean layEgg = false;
                // Scanning from the end, ready units are counted until the first BoardActor is
                // reached. That unit is counted too, and the loop stops there. For example, with
                // [A ready, B BoardActor ready, C ready], C and B are counted and A is not, so
                // layCount is 2.
                for (int k1 = bdds.size() - 1; k1 >= 0; k1--)
                {
                    Unit bijl = bdds.get(k1);
                    if (bijl.isReady())
                        layCount++;
                    if (bijl instanceof BoardActor)
                    {
                        // A ready BoardActor also advances the stage index and sends event 127
                        // with its type.
                        layEgg = ((BoardActor)bijl).isReady();
                        if (layEgg)
                        {
                            questContext.index++;
                            QuestManager.getInstance().dispatchEvent(127, bijl.getTypeId(), 0, 0, 0);
                        }
                        break;
                    }
                }

                // The active element receives event 128 once per counted unit, so two ready units
                // give two calls.
                if (layCount > 0)
                {
                    for (int k2 = 0; k2 < layCount; k2++)
                        questContext.findActiveElement().handleEvent(128, params[0], 0, 0);

                }
                break;
            }

            case 70:
                QuestManager.getInstance().refreshQuests();
                break;

            // Points the player at order params[0]. params[1] equal to 0 allows the camera to pan
            // to a matching scene.
            case 71:
            {
                ArrayList<BattleScene> shb = CityManager.getInstance().homeCity.getBattleScenes();
                int tell = params[0];
                // A pending value for this order produces a message joining text 16472 with the
                // table text for that value, and the step ends there.
                int r2 = OrderManager.findPendingValue(tell);
                if (r2 != -1)
                {
                    EmitterConfig msg = new EmitterConfig(TextManager.getText(16472) + TextManager.getText(OdsTables.getIntValue(0, 27, r2)), PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer), false, FontManager.getPrimaryFontSprite());
                    ScreenManager.getInstance().addEffect(msg);
                    break;
                }
                // The newest battle scene whose controller tier matches is panned to. In tutorial
                // mode the hint is also placed on its bone.
                for (int kk = shb.size() - 1; kk >= 0; kk--)
                {
                    BattleScene hot = shb.get(kk);
                    if (hot.hasController() && hot.getController().getTier() == tell)
                    {
                        if (params[1] == 0)
                            CityManager.getInstance().cityView.panTo(hot.getX(), hot.getY() - hot.getHeight() / 2.0F, moveDuration, 0, 0);
                        if (QuestManager.getTutorialMode())
                        {
                            Vector3 v = hot.mainLayer.node.getBoneOffset(hot.getRenderMode());
                            HintOverlay.getInstance().showAtPosition(v.getX(), v.getY(), v.getZ() + heightOffset);
                            HintOverlay.getInstance().setArrowVisible(QuestManager.getTutorialMode());
                        }
                        break;
                    }
                }

                // Decorations are checked after the scenes. Each is cast to BonusRewardPanel, so
                // the list must hold only those. A matching decoration issues a second pan, which
                // follows the scene pan when both match.
                ArrayList<GameEntity> decos = CityManager.getInstance().currentCity.getDecorations();
                for (int k11 = decos.size() - 1; k11 >= 0; k11--)
                {
                    BonusRewardPanel decro = (BonusRewardPanel)decos.get(k11);
                    if (decro.getTypeId() == tell)
                    {
                        CityManager.getInstance().cityView.panTo(decro.getX(), decro.getY(), moveDuration, 0, 0);
                        break;
                    }
                }

                if (DeviceProfile.vignetteEnabled)
                    GeomUtil.logMessage("Custom Order not found");
                break;
            }

            case 72:
            {
                // A pending value for this order shows the message and stops; otherwise the camera
                // pans to the newest scene whose reward panel has this order id.
                int rt = OrderManager.findPendingValue(params[0]);
                if (rt != -1)
                {
                    EmitterConfig msg = new EmitterConfig(TextManager.getText(16472) + TextManager.getText(OdsTables.getIntValue(0, 27, rt)), PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer), false, FontManager.getPrimaryFontSprite());
                    ScreenManager.getInstance().addEffect(msg);
                    break;
                }
                ArrayList<BattleScene> rdds = CityManager.getInstance().homeCity.getBattleScenes();
                for (int k = rdds.size() - 1; k >= 0; k--)
                {
                    BattleScene oj = rdds.get(k);
                    // This RewardPanel is the rewards class named in full, not the imported screen
                    // class of the same simple name.
                    if (oj.hasController() && oj.getController() instanceof com.solsatra.android.GAND.rewards.RewardPanel
                            && oj.getController().getTier() == params[0])
                    {
                        if (params[1] == 0)
                            CityManager.getInstance().cityView.panTo(oj.getX(), oj.getY() - oj.getHeight() / 2.0F, moveDuration, 0, 0);
                        break;
                    }
                }
                break;
            }

            // Pans to the city's switch and shows the hint two heightOffsets above it with no
            // arrow. Nothing happens when the city has no switch.
            case 73:
            {
                SwitchableActor dumy = CityManager.getInstance().currentCity.findSwitch();
                if (dumy != null)
                {
                    CameraController cc = CityManager.getInstance().cityView;
                    cc.panTo(dumy.getX(), dumy.getY(), moveDuration, 0, 0);
                    HintOverlay.getInstance().showAtPosition(dumy.getX(), dumy.getY(), dumy.getZ() + heightOffset * 2);
                    HintOverlay.getInstance().setArrowVisible(false);
                }
                break;
            }

            case 74:
                // Every building with id 6 that is under construction is handled in turn. With
                // several, the pan and hint from the last one in the list are the ones left
                // standing.
                for (Unit e : CityManager.getInstance().currentCity.findBuildingsById(6))
                {
                    if (e.isUnderConstruction())
                    {
                        CityManager.getInstance().cityView.panTo(e.getX(), e.getY() - e.getHeight() / 2.0F, moveDuration, 0, 0);
                        // Arrow side 27 and a hidden arrow are set both before and after the hint
                        // is placed, so whatever showAtPosition changes is overridden.
                        HintOverlay.getInstance().setArrowSide(27);
                        HintOverlay.getInstance().setArrowVisible(false);
                        Vector3 red = e.mainLayer.node.getBoneOffset(e.getRenderMode());
                        HintOverlay.getInstance().showAtPosition(red.getX(), red.getY(), red.getZ() - heightOffset);
                        HintOverlay.getInstance().setArrowSide(27);
                        HintOverlay.getInstance().setArrowVisible(false);
                    }
                }
                break;

            case 77:
                QuestManager.getInstance().setQuestActive(params[0], false);
                break;

            // params[0] values 0, 1 and 2 set one progression flag each; other values set none.
            case 78:
                switch (params[0])
                {
                case 0:
                    Progression.setFlagOne();
                    break;
                case 1:
                    Progression.setFlagTwo();
                    break;
                case 2:
                    Progression.setFlagFour();
                    break;
                default:
                    break;
                }
                // Home-city input is unlocked whichever flag was set, including none.
                CityManager.getInstance().homeCity.inputLocked = false;
                break;

            // Hides layer 5 and closes each listed screen that is currently open, clearing the
            // view for what follows.
            case 79:
                LayerManager.getInstance().hideLayer(5, false);
                if (OfflineStoreScreen.getInstance().isActive())
                    OfflineStoreScreen.getInstance().close();
                if (ContainerWidget.getInstance().isActive())
                    ContainerWidget.getInstance().close();
                if (MainMenuScreen.getMainMenuScreen().isActive())
                    MainMenuScreen.getMainMenuScreen().close();
                if (ItemListScreen.getInstance().isActive())
                    ItemListScreen.getInstance().close();
                if (AchievementsScreen2.getInstance().isActive())
                    AchievementsScreen2.getInstance().close();
                if (ProductionScreen.getInstance().isActive())
                    ProductionScreen.getInstance().close();
                // Edit mode applies its pending changes to the current city rather than being dismissed.
                if (BoardPlacementScreen.getInstance().isActive())
                    BoardPlacementScreen.getInstance().applyChanges(CityManager.getInstance().currentCity);
                if (IapMenuLayer.getInstance().isActive())
                    IapMenuLayer.getInstance().close();
                break;

            // Runs one of several screen or online actions chosen by params[0]. Values outside
            // 0..4 do nothing.
            case 80:
                switch (params[0])
                {
                default:
                    break;

                // Jumps the quest's start stage to its end.
                case 0:
                    questContext.getQuest().getStartStage().skipToEnd();
                    break;

                case 1:
                    ResultPopup.getInstance().onBack();
                    ResultPopup.getInstance().initButtons();
                    break;

                case 2:
                    SelectorScene.getInstance().onBack();
                    break;

                // The result popup is backed out of only when the platform store is available.
                case 3:
                    if (GLLib.isStoreAvailable())
                        ResultPopup.getInstance().onBack();
                    break;

                // The login prompt appears only when no connection exists yet.
                case 4:
                    if (!OnlineManager.isFacebookConnected())
                        OnlineManager.promptFacebookLogin();
                    break;
                }
                break;

            // Stores the peak resource's kind in param 0 and its rounded-up 75% count in param 1
            // of the stage's active element, then marks save section 4 dirty.
            case 81:
            {
                DropTable dt = findPeakStat();
                questContext.findActiveElement().setParam(0, dt.getKind());
                questContext.findActiveElement().setParam(1, dt.getCount());
                SaveManager.markDirty(4);
                break;
            }

            // Counts units with id params[0] that are at level 0 and not ready. When that count is
            // at most params[1], the camera pans to one of them; otherwise the store opens on
            // params[0].
            case 82:
            {
                ArrayList<Unit> list = CityManager.getInstance().currentCity.findBuildingsById(params[0]);
                Unit idle = null;
                int idleCount = 0;
                // Scanning from the end means the unit kept in idle is the one with the lowest
                // index among the matches.
                for (int i = list.size() - 1; i >= 0; i--)
                {
                    if (list.get(i).getLevel() == 0 && !list.get(i).isReady())
                    {
                        idleCount++;
                        idle = list.get(i);
                    }
                }
                // Example with params[1] = 1: one such unit pans to it; none or two open the store
                // instead.
                if (idleCount <= params[1] && idle != null)
                {
                    // This pan goes through GameWorld's camera with a fixed 500, not through
                    // cityView and moveDuration.
                    GameWorld.getCamera().panTo(idle.getX(), idle.getY(), 500, 0, 0);
                    HintOverlay.getInstance().showAtPosition(idle.getX(), idle.getY(), idle.getZ() + heightOffset);
                    HintOverlay.getInstance().setArrowVisible(false);
                    break;
                }
                OfflineStoreScreen.getInstance().openWithItem(params[0], false);
                break;
            }

            case 83:
            {
                if (MinigameController.getActiveBoat() != null)
                {
                    // While a boat is active, the camera pans to portraits[1] and the search below
                    // is skipped.
                    Point2 soundPos = portraits[1];
                    CityManager.getInstance().cityView.panTo(soundPos.getX(), soundPos.getY(), moveDuration, 0, 0);
                    break;
                }
                ArrayList<BattleScene> bss = CityManager.getInstance().homeCity.getBattleScenes();
                boolean foundUnassignedBS = false;
                // Same search as case 63, fixed to slot kind 0, with the pan always done and the
                // arrow hidden.
                for (int k3 = bss.size() - 1; k3 >= 0; k3--)
                {
                    BattleScene hot = bss.get(k3);
                    RewardSlot panel = hot.getController();
                    if (hot.isUnderConstruction() || panel == null || panel.getKind() != 0
                            || panel instanceof ResultPanel || !panel.isReady())
                        continue;
                    CityManager.getInstance().cityView.panTo(hot.getX(), hot.getY() - hot.getHeight() / 2.0F, moveDuration, 0, 0);
                    Vector3 ov = hot.mainLayer.node.getBoneOffset(hot.getRenderMode());
                    HintOverlay.getInstance().showAtPosition(ov.getX(), ov.getY(), ov.getZ() + heightOffset);
                    HintOverlay.getInstance().setArrowVisible(false);
                    foundUnassignedBS = true;
                    break;
                }
                if (!foundUnassignedBS)
                {
                    EmitterConfig msg = new EmitterConfig(TextManager.getText(16723), 
                    		PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer), false, FontManager.getPrimaryFontSprite());
                    ScreenManager.getInstance().addEffect(msg);
                }
                break;
            }

            // Acts on objective params[0] of the stage's quest. params[1] equal to 0 finishes it;
            // any other value becomes the target of its active element.
            case 84:
                // Only the upper bound is checked, so params[0] must not be negative.
                if (params[0] < questContext.getQuest().objectives.size())
                {
                    if (params[1] == 0)
                        questContext.getQuest().getObjective(params[0]).skipToEnd();
                    else
                        questContext.getQuest().getObjective(params[0]).findActiveElement().setTarget(params[1]);
                }
                break;

            // params[0] equal to 0 enables map scrolling and any other value disables it. Cases 86
            // and 87 use the same rule for zoom and tap.
            case 85:
                // benable is declared here and reused by cases 86 to 90, which share the switch's
                // scope. Removing this case would require moving the declaration.
                boolean benable = params[0] == 0;
                GameWorld.setScrollEnabled(benable);
                break;

            case 86:
                benable = params[0] == 0;
                GameWorld.setZoomEnabled(benable);
                break;

            case 87:
                benable = params[0] == 0;
                GameWorld.setTapEnabled(benable);
                break;

            case 88:
                QuestManager.getInstance().triggerEvent(219, params[0], Resources2.getResourceAmount(params[0]));
                QuestManager.getInstance().dispatchEvent(118, params[0], Resources2.getResourceAmount(params[0]), 0, 0);
                break;

            case 89:
                // Here 0 pauses the upgrade menu, the reverse of the enabling cases above.
                benable = params[0] == 0;
                UpgradeMenu2.setPaused(benable);
                break;

            case 90:
                // params[0] equal to 0 gives benable true, so the transition argument is false.
                // Any other value transitions with true.
                benable = params[0] == 0;
                UpgradeMenu2.getInstance().transition(!benable, false);
                break;

            // Forwards params[0] as the event id and params[1..3] as its values, so quest data can
            // send any event directly.
            case 91:
                QuestManager.getInstance().dispatchEvent(params[0], params[1], params[2], params[3], 0);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Moves the highlight: the previous unit is dimmed and the new one is undimmed. Passing null
     * clears the selection after dimming the old unit.
     */
    private static void setSelectedEntity(Unit entity)
    {
        if (selectedEntity != null)
            selectedEntity.setDimmed(true);
        selectedEntity = entity;
        if (selectedEntity != null)
            selectedEntity.setDimmed(false);
    }

    /**
     * A skipped stage advances past this step without running it. A step whose runOperation
     * returns false leaves the index unchanged and reports false.
     */
    @Override
    public final boolean execute(QuestManager qm)
    {
        boolean executed = true;
        if (!questContext.isSkipped())
            executed = runOperation(qm);
        if (executed)
            questContext.index++;
        return executed;
    }

    /**
     * Reports kind 1 for every QuestOperation.
     */
    @Override
    public final int getKind()
    {
        return 1;
    }


}
