/*
 * Timed scene for a StatusPanel that advances the panel's overlay style on every update. Once the
 * current quest is completed at step 4, it unlocks the bonus, switches the city's headquarters to
 * ModeOverlayBehavior and refreshes the home city's scores. The no-argument constructor leaves
 * mode null, so setOwner must run before update.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.UpgradeScreen;

public final class ModeBehavior extends TimedScene
{
    private StatusPanel mode;
    
    public ModeBehavior() {
    }
    
    public ModeBehavior(final Unit unit) {
        this.mode = (StatusPanel)unit;
        super.setOwner(this.mode);
        super.init();
    }
    
    @Override
    public final void onStart() {
        UpgradeScreen.getInstance().onBack();
    }
    
    @Override
    public final int getPriority() {
        // Priority 5, one below ModeOverlayBehavior.
        return 5;
    }
    
    @Override
    public final void update(final int delta) {
        this.mode.overlayStyle.select(delta);
        // The check runs on every update, so the unlock and score refresh repeat for as long as
        // the condition holds and this scene keeps updating.
        if (QuestManager.getInstance().getCurrentQuest().completed && QuestManager.getInstance().questStep == 4) {
            QuestManager.unlockBonus(true);
            final StatusPanel headquarters = CityManager.getInstance().currentCity.findHeadquarters();
            headquarters.changeState(new ModeOverlayBehavior(headquarters));
            CityManager.getInstance().homeCity.updateScores(false, true);
        }
    }
    
    @Override
    public final void setOwner(final GameEntity gameEntity) {
        // mode is cast before super.setOwner is reached, so an owner that is not a StatusPanel
        // fails first; init runs last.
        this.mode = (StatusPanel)gameEntity;
        super.setOwner(gameEntity);
        this.mode = (StatusPanel)gameEntity;
        super.init();
    }
}
