/*
 * Lays out a building's contract screen and keeps its active contract slots, using the single
 * shared instance. showScreen places each contract in contracts on an arc in layout 2 and marks
 * which are locked. refreshSlots then builds or rebinds the slot widgets in layout 5 for
 * activeContracts. The manager listens to contracts: starting fills a slot, completing moves the
 * contract to queuedContracts, and onMove queues one behind the others. In non-compact mode slots
 * act as a queue that shifts left on completion, while compact mode lets any free slot take a
 * contract. select is the periodic tick that auto-completes contracts and fades boosts. Each event
 * is passed on to listener.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.listener.ContactListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.BoardSlot;
import com.solsatra.android.GAND.screen.BuyGoldMenu;
import com.solsatra.android.GAND.screen.FillableSlot;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.PanelScreen;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.android.GAND.screen.ResourceSlot;
import com.solsatra.android.GAND.screen.TroopDeployMenu;
import com.solsatra.android.GAND.screen.UpgradeSlot;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class ContractManager implements Selector, ContactListener {

  private static final float bigRadius = (650.0f * GameConfig.scaleFactor);
  public static final float smallRadius = (300.0f * GameConfig.scaleFactor);
  private static final float outerRadius = (750.0f * GameConfig.scaleFactor);
  public static final float innerRadius = (530.0f * GameConfig.scaleFactor);
  public static float spacingWide = 12.0f;
  public static float spacing = 10.0f;
  /** Screen y of the top and the bottom of the arc the contract slots form; set by showScreen. */
  public static float listTop;
  public static float listBottom;
  public static ContractManager instance = new ContractManager();
  /**
   * contracts are offered on the screen, activeContracts is the fixed set of slots (null when
   * empty), and queuedContracts gathers contracts after completion until they are detached.
   */
  public Contract[] contracts;
  public ArrayList<Contract> queuedContracts;
  public Contract[] activeContracts;
  public ProductionScreen screen;
  public Unit gameView;
  public int selectedIndex;
  /**
   * Once activeContracts is shorter than this, refreshSlots adds a purchase slot after the last
   * contract slot.
   */
  public int maxSlots;
  public ContactListener listener;
  public boolean compact;

  public ContractManager() {
    this.contracts = new Contract[0];
    this.activeContracts = new Contract[0];
    this.queuedContracts = new ArrayList<>();
    this.selectedIndex = -1;
  }

  // Spreads the slots along an ellipse, centred on the middle slot
  private static Point2 computeSlotPosition(float radiusX, float radiusY, float multiplier, int count, int index, boolean reverse) {
    float slotAngle = index * (reverse ? -multiplier : multiplier) + (reverse ? 180.0f + (count - 1) * multiplier / 2.0f : (1 - count) * multiplier / 2.0f);
    float radians = GeomUtil.toRadians(slotAngle);
    Point2 point = new Point2((int) (MathUtil.sin(radians) * radiusX), (int) (MathUtil.cos(radians) * radiusY));
    return GameConfig.occlusionCulling ? new Point2((int) slotAngle, GameConfig.bufferCount) : point;
  }

  public final int countActiveContracts() {
    int count = 0;
    for (Contract contract : this.activeContracts) {
      if (contract != null) {
        count++;
      }
    }
    return count;
  }

  public final int countQueuedContracts() {
    // Counts only non-null entries, so a null added to the list is not counted.
    return (int) this.queuedContracts.stream().filter(contract -> contract != null).count();
  }

  public final boolean hasQueuedContracts() {
    return countQueuedContracts() > 0;
  }

  public final boolean hasRunningContracts() {
    int count = 0;
    for (Contract contract : this.activeContracts) {
      if (contract != null && !contract.completed) {
        count++;
      }
    }
    return count > 0;
  }

  @Override
  public final void select(int index) {
    for (Contract contract : this.activeContracts) {
      if (contract != null) {
        contract.checkAutoComplete();
        if (contract.boosted) {
          // The boost bonus fades out over one second
          contract.decayedAmount = GLLib.interpolate(contract.deductedAmount, 0, 1000, (int) (System.currentTimeMillis() - contract.boostStartTime));
          // Past one second the boost ends and deductedAmount is cleared, so getElapsedTime no
          // longer adds decayedAmount.
          if (System.currentTimeMillis() - contract.boostStartTime > 1000) {
            contract.boosted = false;
            contract.deductedAmount = 0;
          }
        }
      }
    }
  }

  /**
   * Must run before refreshSlots does anything, since it sets screen. It finishes by rebuilding
   * the active slots from scratch.
   */
  public final void showScreen(ProductionScreen screen) {
    this.screen = screen;

    boolean locked = false;

    screen.getLabel(4).setIndexText(this.gameView.computeMask(27));

    LayoutContainer slotZone = screen.getLayout(2);
    slotZone.clearChildren();

    int baseX = GLLib.getScreenWidth() / 2;
    int baseY = GLLib.getScreenHeight();
    // With the reversed arc, y ranges down to about innerRadius above the bottom, which gives the
    // top and bottom of the list.
    listTop = baseY - ContractManager.innerRadius;
    listBottom = baseY;

    for (int i = 0; i < this.contracts.length; i++) {
      final PanelScreen panel = (PanelScreen) PanelScreen.getInstance().setHighlighted(true);
      final Contract contract = this.contracts[i];

      // This reads locked before this contract's own test below, so the first unavailable contract
      // is not itself locked.
      panel.contractLocked = locked;
      panel.data = contract;

      if (locked) {
        // A locked panel hides its first four children and shows image 7 with animation 557
        // instead of the reward icon.
        for (int j = 0; j < 4; j++) {
          panel.children[j].setActive(false);
        }
        final AnimatedSprite iconSprite = panel.getSprite(1);
        iconSprite.setActive(true);
        iconSprite.setImageId(7);
        iconSprite.setAnimId(557);
      } else {
        final AnimatedSprite iconSprite = panel.getSprite(1);
        final int slotKind = contract.slot.kind.getValue();
        iconSprite.setImageId(DropTable.getSlotCount(slotKind));
        iconSprite.setAnimId(DropTable.getBaseAmount(slotKind));
      }

      final int slotKind = this.contracts[i].slot.kind.getValue();

      // The first unavailable contract is highlighted; every one after it is shown locked
      if ((QuestManager.getTutorialMode() && slotKind != 7) || DropTable.getRequiredLevelFlag(slotKind) != 0) {
        // The first blocked contract gets sprite 3 shown, sprites 0 and 1 selected and pinned set.
        if (!locked) {
          panel.getSprite(3).setActive(true);
          panel.getSprite(0).setSelected(true);
          panel.getSprite(1).setSelected(true);
          panel.pinned = true;
        }
        locked = true;
      }

      // Half the panel frame's width (data[6]) and height (data[7]) centre it on its point. Half
      // the extra screen size over the design size is added as well.
      int xOffset = panel.getFrame(2).data[6] / 2 + (GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
      int yOffset = panel.getFrame(2).data[7] / 2 + (GLLib.getScreenHeight() - GameConfig.designHeight >> 1);

      if (GameConfig.hdrEnabled) {
        // Nine contracts form two rows: i 0 to 4 sit at -2 to +2 steps on the lodFarDistance row.
        // i 5 to 8 sit at -1.5 to +1.5 steps on the lodMaxDistance row. Five contracts form one
        // row midway between the two. Any other count adds no panel in this mode.
        if (this.contracts.length == 9) {
          if (i <= this.contracts.length / 2) {
            slotZone.addChild(panel, baseX + GameConfig.lodNearDistance * (i - 2) - xOffset, GameConfig.lodFarDistance);
          } else {
            slotZone.addChild(panel, (-GameConfig.lodNearDistance / 2) + baseX + GameConfig.lodNearDistance * (i - 2 - this.contracts.length / 2) - xOffset, GameConfig.lodMaxDistance);
          }
        }
        if (this.contracts.length == 5) {
          slotZone.addChild(panel, baseX + GameConfig.lodNearDistance * (i - 2) - xOffset, (GameConfig.lodMaxDistance + GameConfig.lodFarDistance) / 2);
        }
      } else {
        final Point2 pos = computeSlotPosition(ContractManager.outerRadius, ContractManager.innerRadius, ContractManager.spacing, this.contracts.length, i, true);
        slotZone.addChild(panel, pos.x + baseX - xOffset, pos.y + baseY - yOffset);
      }
    }

    screen.getSprite(7).setActive(false);
    refreshSlots(true);
  }

  @Override
  public final void onAttach(final Contract contract) {
    final LayoutContainer slots = ProductionScreen.getInstance().getLayout(5);
    int slotIndex = -1;

    for (int i = 0; i < slots.children.size(); ++i) {
      final GroupNode child = slots.children.get(i);
      // GeomUtil.tmpInts is a shared scratch buffer holding the child's absolute x, y, width and
      // height for the hit test.
      GeomUtil.tmpInts[0] = child.getX() + slots.getX();
      GeomUtil.tmpInts[1] = child.getY() + slots.getY();
      GeomUtil.tmpInts[2] = child.getWidth();
      GeomUtil.tmpInts[3] = child.getHeight();

      if (child instanceof TroopDeployMenu && GeomUtil.isInRect(InputManager.getPrevMoveX(), InputManager.getPrevMoveY(), GeomUtil.tmpInts[0], GeomUtil.tmpInts[1], GeomUtil.tmpInts[0] + GeomUtil.tmpInts[2], GeomUtil.tmpInts[1] + GeomUtil.tmpInts[3])) {
        slotIndex = i;
        break;
      }
    }

    if (slotIndex != -1) {
      if (activeContracts[slotIndex] == null) {
        activeContracts[slotIndex] = contract;
      }
    } else if (this.compact) {
      for (int i = 0; i < this.activeContracts.length; ++i) {
        if (this.activeContracts[i] == null) {
          this.activeContracts[i] = contract;

          break;
        }
      }
    } else if (activeContracts[0] == null) {
      activeContracts[0] = contract;
    }

    refreshSlots(false);
    this.listener.onAttach(contract);
    QuestManager.getInstance().dispatchEvent(123, 0, contract.contractId, 0, 0);
  }

  @Override
  public final void onAttach(final Contract contract, final int n) {
    this.listener.onAttach(contract, n);
    this.queuedContracts.add(contract);

    GeomUtil.logMessage("SetContract 3");

    if (!this.compact) {
      // Non-compact slots act as a queue. For example, [A, B, C] with A done becomes [B, C, null],
      // so the next contract moves to the front.
      for (int i = 0; i < this.activeContracts.length - 1; ++i) {
        this.activeContracts[i] = this.activeContracts[i + 1];
      }

      this.activeContracts[this.activeContracts.length - 1] = null;
      // Goes through the filled slots from the front until the first null. Each one gets
      // elapsedOffset lowered by n, and the front contract's start is called.
      for (int j = 0; j < this.activeContracts.length && this.activeContracts[j] != null; ++j) {
        this.activeContracts[j].reduceElapsed(n);
        if (this.activeContracts[0] != null) {
          this.activeContracts[0].start();
        }
      }

      refreshSlots(false);
    }
  }

  @Override
  public final void onDetach(final Contract contract) {
    if (this.compact) {
      for (int i = 0; i < this.activeContracts.length; ++i) {
        if (this.activeContracts[i] == contract) {
          this.activeContracts[i] = null;
          break;
        }
      }
    }

    this.queuedContracts.remove(contract);
    refreshSlots(false);
    this.listener.onDetach(contract);
  }

  @Override
  public final void onMove(final Contract contract) {
    int n = 0; // duration offset
    for (int i = 0; i < this.activeContracts.length; ++i) {
      if (this.activeContracts[i] != null) {
        if (i == 0) {
          n += this.activeContracts[i].durationMs - this.activeContracts[i].getElapsedTime();
        } else {
          n += this.activeContracts[i].durationMs;
        }
      } else {
        if (n != 0) {
          contract.pausedAt = TimerManager.getCurrentTime();
        } else {
          contract.pausedAt = 0L;
          contract.running = true;
        }

        contract.elapsedOffset = n;
        this.activeContracts[i] = contract;

        break;
      }
    }

    this.gameView.refreshState();
  }

  /**
   * With b true, layout 5 is cleared and every slot widget is built again. With b false, the
   * existing children are reused in order and only get their contracts again, so they must have
   * been built with b true first. It returns early until showScreen has set screen.
   */
  public final void refreshSlots(final boolean b) {
    if (this.screen == null) {
      return;
    }

    if (!this.compact) {
      final LayoutContainer container2 = this.screen.getLayout(5);

      ArrayList<GroupNode> children2 = null;

      if (!b) {
        children2 = container2.children;
      } else {
        container2.clearChildren();
      }

      int baseX = GLLib.getScreenWidth() / 2;
      int baseY = GLLib.getScreenHeight() / 2;
      int slotCount = activeContracts.length;

      // One extra arc position is kept for the purchase slot when more slots can still be opened.
      if (activeContracts.length < this.maxSlots) {
        ++slotCount;
      }

      int slotIndex;

      for (slotIndex = 0; slotIndex < this.activeContracts.length; slotIndex++) {
        if (b) {
          // In non-compact mode the front slot is an UpgradeSlot spaced 0.6 degrees wider, and the
          // rest are FillableSlots.
          if (slotIndex == 0) {
            final Point2 pos2 = computeSlotPosition(bigRadius, smallRadius, ContractManager.spacing + 0.6f, slotCount, slotIndex, false);
            final UpgradeSlot possibleInstance2 = UpgradeSlot.getInstance();
            final UpgradeSlot upgradeSlot2 = new UpgradeSlot(possibleInstance2, true);

            int offsetX = upgradeSlot2.getFrame(2).data[6] / 2;
            int offsetY = upgradeSlot2.getFrame(2).data[7] / 2;

            if (GameConfig.occlusionCulling) {
              container2.addChild(upgradeSlot2, pos2.x + baseX - offsetX - 5 + GameConfig.instanceCount, pos2.y + baseY - offsetY + GameConfig.drawCallLimit);
            } else {
              container2.addChild(upgradeSlot2, pos2.x + baseX - offsetX, pos2.y + baseY - offsetY);
            }

            upgradeSlot2.setContract(this.activeContracts[slotIndex]);
          } else {
            final Point2 pos3 = computeSlotPosition(bigRadius, smallRadius, ContractManager.spacing, slotCount, slotIndex, false);
            final FillableSlot possibleInstance3 = FillableSlot.getInstance();
            final FillableSlot fillableSlot3 = new FillableSlot(possibleInstance3, true);

            int offsetX2 = fillableSlot3.getFrame(4).data[6] / 2;
            int offsetY2 = fillableSlot3.getFrame(4).data[7] / 2;

            if (GameConfig.occlusionCulling) {
              container2.addChild(fillableSlot3, pos3.x + baseX - offsetX2 + GameConfig.instanceCount, pos3.y + baseY - offsetY2 + GameConfig.drawCallLimit);
            } else {
              container2.addChild(fillableSlot3, pos3.x + baseX - offsetX2, pos3.y + baseY - offsetY2);
            }

            fillableSlot3.setContract(this.activeContracts[slotIndex]);
          }
        } else {
          final BoardSlot boardSlot2 = (BoardSlot) children2.get(slotIndex);
          boardSlot2.setContract(this.activeContracts[slotIndex]);
        }
      }

      if (this.activeContracts.length < this.maxSlots && b) {
        final Point2 pos4 = computeSlotPosition(bigRadius, smallRadius, ContractManager.spacing, slotCount, this.activeContracts.length, false);
        final ResourceSlot resourceSlot4 = (ResourceSlot) ResourceSlot.getInstance().setHighlighted(true);
        int offsetX3 = resourceSlot4.getFrame(2).data[6] / 2;
        int offsetY3 = resourceSlot4.getFrame(2).data[7] / 2;
        container2.addChild(resourceSlot4, pos4.x + baseX - offsetX3, pos4.y + baseY - offsetY3);

        // After the loop, slotIndex equals activeContracts.length, so the price comes from table
        // 51 at that row, in the column after the building kind of the current entity.
        int farmType = this.gameView.entityId;
        int buildingKind = OdsTables.getIntValue(0, 19, this.gameView.entityId);
        resourceSlot4.posX = slotIndex;
        resourceSlot4.posY = farmType;
        resourceSlot4.amountIndex = OdsTables.getIntValue(51, buildingKind + 1, resourceSlot4.posX);

        final MessageBuilder message = TextManager.getTextHolder(16515).appendNumber(GLLib.decodeInt(resourceSlot4.amountIndex), 1);
        final ArrayList<TextArg> parts = message.parts;
        final String s = message.build();
        resourceSlot4.getButton(1).setItems(16515, parts, s);
        resourceSlot4.getButton(1).setItems(16515, parts, s);
      }
    } else {
      final LayoutContainer container3 = this.screen.getLayout(5);
      ArrayList<GroupNode> children3 = null;
      if (!b) {
        children3 = container3.children;
      } else {
        container3.clearChildren();
      }

      int baseX2 = GLLib.getScreenWidth() / 2;
      int baseY2 = GLLib.getScreenHeight() / 2;
      int slotCount2 = this.activeContracts.length;
      if (this.activeContracts.length < this.maxSlots) {
        ++slotCount2;
      }

      int slotIndex2;

      // In compact mode every slot is a TroopDeployMenu built with its own index, and slots are
      // spaced by spacingWide.
      for (slotIndex2 = 0; slotIndex2 < this.activeContracts.length; ++slotIndex2) {
        if (b) {
          final Point2 pos5 = computeSlotPosition(ContractManager.bigRadius, ContractManager.smallRadius, ContractManager.spacingWide, slotCount2, slotIndex2, false);
          final TroopDeployMenu possibleInstance4 = TroopDeployMenu.getInstance();
          final TroopDeployMenu setCompact = new TroopDeployMenu(possibleInstance4, true, slotIndex2);
          int offsetX4 = setCompact.getFrame(4).data[6] / 2;
          int offsetY4 = setCompact.getFrame(4).data[7] / 2;
          container3.addChild(setCompact, pos5.x + baseX2 - offsetX4, pos5.y + baseY2 - offsetY4);
          setCompact.selectUnit(this.activeContracts[slotIndex2]);
        } else {
          ((TroopDeployMenu) children3.get(slotIndex2)).selectUnit(this.activeContracts[slotIndex2]);
        }
      }

      if (this.activeContracts.length < this.maxSlots && b) {
        final Point2 pos6 = computeSlotPosition(bigRadius, smallRadius, ContractManager.spacingWide, slotCount2, this.activeContracts.length, false);
        final BuyGoldMenu buyGoldMenu3 = (BuyGoldMenu) BuyGoldMenu.getInstance().setHighlighted(true);
        int offsetX5 = buyGoldMenu3.getFrame(3).data[6] / 2;
        int offsetY5 = buyGoldMenu3.getFrame(3).data[7] / 2;
        container3.addChild(buyGoldMenu3, pos6.x + baseX2 - offsetX5, pos6.y + baseY2 - offsetY5);
        buyGoldMenu3.itemCode = slotIndex2;
        // In compact mode the purchase price comes from column 0 of table 51 rather than from a
        // building-specific column.
        buyGoldMenu3.itemIndex = OdsTables.getIntValue(51, 0, slotIndex2);
        final MessageBuilder message2 = TextManager.getTextHolder(16515).appendNumber(GLLib.decodeInt(buyGoldMenu3.itemIndex), 1);
        final ArrayList<TextArg> parts2 = message2.parts;
        String build2 = message2.build();
        buyGoldMenu3.getButton(1).setItems(16515, parts2, build2);
        // In tutorial mode, the price button is shown selected and cannot be interacted with.
        if (QuestManager.getTutorialMode()) {
          buyGoldMenu3.getButton(1).setSelected(true);
        }
      }
    }
  }

}
