/*
 * Shows a bonus reward panel and fades it through a single-value tween whose current value becomes
 * the scene alpha. startBonus fills the texts for the bonus type, either with reward-phase
 * percentages or with generic texts, opens the scene and may spawn a collectable at the icon.
 * update keeps the panel hidden until both MainMenu and UpgradeMenu2 are visible and then plays
 * the tween. When it completes, resume closes the scene and asks ScreenManager for the next event.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;

public final class RewardScene extends GroupNode {
    int mode;
    private int bonusType;
    /**
     * Holds the tween's current value; update copies index 0 into the alpha.
     */
    float[] maxValues = {255.0F};
    float[] zeroValues = {0.0F};
    Tween tween = new Tween(maxValues, maxValues, 3, 1000.0F);

    public RewardScene(int id, short[][] data) {
        super(id, data);
    }

    public static RewardScene getInstance() {
        return (RewardScene) ScreenManager.getScreen(1);
    }

    @Override
    public final void onComplete(Tween tween) {
        // A finished fade closes the scene.
        resume();
    }

    @Override
    public final void resume() {
        // Clearing running makes update() keep the scene at alpha 0 until both menus are visible.
        this.tween.running = false;
        super.resume();

        // Closing always moves ScreenManager to its next event, including the early exit in
        // startBonus.
        ScreenManager.getInstance().nextEvent();
    }

    public final void startBonus(int bonusType) {
        int collectableType = 3;
        int headerId = 0;
        int percentTable = -1;

        mode = 1;
        this.bonusType = bonusType;
        maxValues[0] = 255.0F;
        setAlpha(0);
        // maxValues is set back to 255 before the tween is set up toward zeroValues with this
        // scene as the callback, so the fade restarts from full value each time.
        tween.init(maxValues, zeroValues, 3, 0, false, false, 5000.0F, 0.0F, this);

        TextLabel description = getChildAsLabel(4);
        TextLabel bonusPercent = getChildAsLabel(2);
        TextLabel bonusTitle = getChildAsLabel(3);
        AnimatedSprite iconBonus = getChildAsAnimated(5);
        QuestManager questManager = QuestManager.getInstance();

        if (questManager.isRewardPhase()) {
            float percent = -1.0F;

            // Bonus types other than 2 and 4 keep header 0 and percent -1.
            switch (bonusType) {
                case 2:
                    headerId = 10249;
                    percent = OdsTables.getTableFloat(16);
                    percentTable = 8;
                    break;
                case 4:
                    headerId = 10250;
                    percent = OdsTables.getTableFloat(17);
                    percentTable = 12;
                    break;

                default:
            }

            bonusPercent.setIndexText(16747);
            bonusTitle.setActive(true);
            // The cast drops the fractional part of the percent.
            MessageBuilder titleBuilder = TextManager.getTextHolder(16788).appendChar((char) headerId).appendNumber((int) percent, 1);
            bonusTitle.setItemsAndText(16788, titleBuilder.parts, titleBuilder.build());

            MessageBuilder descBuilder = TextManager.getTextHolder(16748).appendNumber(percentTable, 1);
            description.setItemsAndText(16748, descBuilder.parts, descBuilder.build());
        } else {
            // When the current quest's active element uses template 152, the panel is skipped and
            // resume moves straight to the next event.
            boolean isQuest = questManager.getCurrentQuest().getObjective(0).findActiveElement().getTemplateId() == 152;

            if (isQuest) {
                resume();
                return;
            }

            bonusPercent.setIndexText(16749);
            bonusTitle.setActive(false);
            description.setIndexText(16750);
            iconBonus.setActive(true);
        }

        onBack();

        // mode is always 1 at this point, so a collectable spawns whenever the icon is not
        // visible.
        if (mode == 1 && !iconBonus.isVisible()) {
            // Type 2 spawns collectable 1, type 4 keeps 3, and any other type passes -1.
            switch (bonusType) {
                case 2:
                    collectableType = 1;
                    break;
                case 4:
                    break;
                default:
                    collectableType = -1;
                    break;
            }

            AnimatedSprite iconI = getChildAsAnimated(5);
            Collectable collectable = Collectable.spawnFixed(collectableType, iconI.getX(), iconI.getY());
            // Frame ids 274, 275 and 278 are swapped for 299, 300 and 301; other frames stay as
            // they are.
            switch (collectable.frameId) {
                case 274:
                    collectable.frameId = 299;
                    break;
                case 275:
                    collectable.frameId = 300;
                    break;
                case 278:
                    collectable.frameId = 301;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        // The panel never handles touches, so they reach whatever is underneath.
        return false;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        return false;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        return false;
    }

    @Override
    public final void update(int dt, int dx, int dy) {
        boolean questActive = false;

        // While running is set, the tween advances and its current value becomes the scene's
        // alpha. Otherwise the scene stays hidden until both menus are visible, and then play()
        // is called. The sound only plays while mode is 0, and startBonus() sets mode to 1.
        if (tween.running) {
            tween.update(dt);
            // The cast truncates the tween value to a whole alpha.
            setAlpha((int) maxValues[0]);
        } else {
            setAlpha(0);

            MainMenu menu = MainMenu.getInstance();
            UpgradeMenu2 upgradeMenu = UpgradeMenu2.getInstance();

            if (menu.isVisible() && upgradeMenu.isVisible()) {
                questActive = true;
            }

            if (questActive) {
                this.tween.play();

                if (mode == 0) {
                    SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
                }
            }
        }
    }
}
