/*
 * A popup that lists items in a vertical LinearLayout shown on page 1 of scroll child 5. open
 * resets the screen through onBack, then stores which itemTable row to show and which message to
 * display, and buildItems rebuilds the list from that row. Each entry is an InfoPanel copy showing
 * either a label with an icon or a label over a 3D model preview of an item. releaseFrames
 * rebuilds the list from the stored state, hits 3 and 4 resume the screen, and isPointerOutside
 * tests the previous tap against sized view 0.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.gllib.camera.Skeleton;

public final class ItemListScreen3 extends SoundControlPanel {
    // Four values per entry: label id, icon set, icon frame, item index
    private static final int[][] itemTable = {
            {4102, 4, 69, -1, 4103, 7, 791, -1, 4104, 7, 757, -1, 4105, -1, -1, 3, 4106, 7, 792, -1, 4107, -1, -1, 55, 4108, 4, 71, -1, 4121, -1, -1, 54, 4109, 7, 790, -1},
            {4110, -1, -1, 14, 4111, -1, -1, 0, 4113, -1, -1, 26, 4112, -1, -1, 43, 4114, -1, -1, 56, 4115, -1, -1, 66},
            {4116, 7, 275, -1, 4117, 7, 278, -1, 4118, 7, 277, -1, 4119, 4, 117, -1, 4120, 7, 274, -1},
            {-1, 7, 438, -1}
    };
    /**
     * Row of itemTable to show, 0 to 3, set by open. Any other value makes buildItems add no
     * panels.
     */
    private int state;
    /**
     * Text index shown in label 2 after every rebuild.
     */
    private short messageId;
    /**
     * Its position plus data[6] and data[7], used as extents, bound the area that isPointerOutside
     * treats as inside.
     */
    private SizedView anchor;
    private LinearLayout itemList;

    public ItemListScreen3(final int id, final short[][] layout) {
        super(id, layout);
        this.markLocked();
        this.setFrozen();
        this.anchor = this.getSizedView(0);
        this.setEffects(-1, 75);
        // Orientation 1 with one column stacks the panels vertically.
        this.itemList = new LinearLayout(1);
    }

    private void buildItems() {
        // Empties the list and zeroes its size and offsets so the rebuild starts from nothing;
        // without this, each call would append another full set.
        this.itemList.onFocusLost();
        switch (this.state) {
            case 0:
            case 1:
            case 2: {
                // Steps four ints at a time: row 0 holds nine entries, row 1 holds six and row 2
                // holds five.
                for (int length = ItemListScreen3.itemTable[this.state].length, i = 0; i < length; i += 4) {
                    // Each entry gets its own copy of the shared InfoPanel template.
                    final InfoPanel infoPanel = InfoPanel.getInstance().copy(true);
                    final int labelId = ItemListScreen3.itemTable[this.state][i];
                    final int iconSet = ItemListScreen3.itemTable[this.state][i + 1];
                    final int iconFrame = ItemListScreen3.itemTable[this.state][i + 2];
                    final int itemIndex = ItemListScreen3.itemTable[this.state][i + 3];
                    if (iconSet == -1) {
                        infoPanel.setLabel(labelId);
                        final Skeleton model = ModelCache.getModel(OdsTables.getLowShort(0, 33, itemIndex));
                        final EffectWidget effect = infoPanel.getChildEffect(5);
                        final boolean flagged = OdsTables.getIntValue(0, 16, itemIndex) != 0;
                        final boolean special = Unit.isUnlocked(itemIndex);
                        final float[] bounds = new float[6];
                        // The bone-bounds set depends on two conditions. Set 2 is used when
                        // GameConfig.snapToGrid holds and the item is both flagged and unlocked,
                        // set 1 when snapToGrid holds and exactly one applies, and set 0
                        // otherwise.
                        if (GameConfig.snapToGrid && (flagged || special)) {
                            if (flagged && special) {
                                model.getBoneBounds(bounds, 2);
                            } else {
                                model.getBoneBounds(bounds, 1);
                            }
                        } else {
                            model.getBoneBounds(bounds, 0);
                        }
                        final float scale = EffectWidget.maxRatio(InfoPanel.layoutSizes, bounds);
                        final int labelY = infoPanel.getLabel(3).getY();
                        // The offset is the scaled model height plus twice label 3's Y plus 15.
                        // For example, scale 0.5, bounds[2] = -20, bounds[5] = 80 and labelY 10
                        // give 50 + 20 + 15 = 85.
                        effect.setOffsetY((int) (scale * (bounds[5] - bounds[2])) + (labelY << 1) + 15);
                        effect.renderTo(model, flagged, OdsTables.getIntValue(0, 25, itemIndex));
                        // This is the same test that set special above.
                        if (Unit.isUnlocked(itemIndex)) {
                            effect.flagB = true;
                        }
                        effect.setActive(true);
                        effect.needsRefresh = true;
                        effect.setKeys(InfoPanel.layoutSizes);
                    } else {
                        infoPanel.setLabelWithIcon(labelId, iconSet, iconFrame);
                    }
                    this.itemList.addChild(infoPanel);
                }
                break;
            }
            case 3: {
                final InfoPanel infoPanel2 = InfoPanel.getInstance().copy(true);
                PromoManager.getInstance();
                // The label is 4098 when GeomUtil.isGooglePlayShop() is true and 4099 otherwise.
                infoPanel2.setLabelWithIcon(GeomUtil.isGooglePlayShop() ? 4098 : 4099, ItemListScreen3.itemTable[this.state][1], ItemListScreen3.itemTable[this.state][2]);
                this.itemList.addChild(infoPanel2);
                break;
            }
        }
        // Runs for every state. The list becomes page 1 of scroll child 5, and the scroll's
        // spacing is set to the list's size before computeBounds.
        this.getLabel(2).setIndexText(this.messageId);
        final ScrollContainer scrollView = this.getScrollChild(5);
        scrollView.setPageContent(1, this.itemList);
        scrollView.setSpacing(this.itemList.getWidth(), this.itemList.getHeight());
        scrollView.computeBounds();
    }

    public static ItemListScreen3 obtain() {
        // Fetches screen 138 from ScreenManager and casts it.
        return (ItemListScreen3) ScreenManager.getScreen(138);
    }

    public final void open(final int state, final short messageId) {
        // onBack runs before the new values are stored; buildItems then reads both of them.
        this.onBack();
        this.state = state;
        this.messageId = messageId;
        this.buildItems();
    }

    @Override
    public final void onHit(final int id) {
        // Id 3 starts OptionsScreen2 and ShopScreen2 with play(true) and then resumes; id 4 only
        // resumes. Other ids are ignored.
        switch (id) {
            case 3: {
                OptionsScreen2.getInstance().play(true);
                ShopScreen2.getInstance().play(true);
                super.resume();
                break;
            }
            case 4: {
                this.resume();
                break;
            }
        }
    }

    @Override
    public final void releaseFrames() {
        super.releaseFrames();
        // Rebuilds after the superclass releases its frames, so the panels are recreated from the
        // current state and messageId.
        this.buildItems();
    }

    @Override
    public final boolean isPointerOutside() {
        // True when the previous tap lies outside the rectangle from anchor's (x, y) to (x +
        // data[6], y + data[7]).
        return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), this.anchor.getX(), this.anchor.getY(), this.anchor.data[6] + this.anchor.getX(), this.anchor.data[7] + this.anchor.getY());
    }
}
