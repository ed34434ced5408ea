/*
 * An emitter that registers with PathRouter when built and is attached to the home city on load.
 * Its saved record carries a stage counter on top of the base record. Saving first moves it into
 * the resting pose that matches its current action state, writes the base record and stage, and
 * then restores the live state, heading and position.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.ui.state.AttackAction;
import com.solsatra.android.GAND.ui.state.CollectAction;
import com.solsatra.android.GAND.ui.state.IntroAction;
import com.solsatra.android.GAND.ui.state.PanelSlideInState;
import com.solsatra.android.GAND.ui.state.TargetAction;
import com.solsatra.android.GAND.ui.state.TutorialAction;
import com.solsatra.android.GAND.ui.state.TwoPhaseSlideState;
import com.solsatra.android.GAND.ui.state.UpgradeSequence;

public class BoosterGem extends ParticleEmitter {

    /**
     * Resting pose for the collect path: it sits at the slide's intro target, is aimed from that
     * geometry, and switches to CollectAction.
     */
    private void applyIdleBehaviors() {
        setPositionXY(TwoPhaseSlideState.introTargetX, TwoPhaseSlideState.introTargetY);
        computeHeading(TargetAction.zoneX, TargetAction.zoneY, TwoPhaseSlideState.introX, TwoPhaseSlideState.introY,
                TwoPhaseSlideState.introTargetX, TwoPhaseSlideState.introTargetY);
        setCurrentState(new CollectAction(this));
    }

    /**
     * Resting pose for the attack path: it sits where IntroAction's move ends and switches to
     * AttackAction.
     */
    private void applyActiveBehaviors() {
        setPositionXY(IntroAction.frameWidth, IntroAction.frameHeight);
        computeHeading(TargetAction.zoneX, TargetAction.zoneY, IntroAction.introX, IntroAction.introY, IntroAction.frameWidth,
                IntroAction.frameHeight);
        setCurrentState(new AttackAction(this));
    }

    /**
     * Both constructors register with PathRouter; this one passes 4 to the base and the other
     * passes 5.
     */
    public BoosterGem(int id) {
        super(4);
        PathRouter.getInstance().addEmitter(this);
    }

    public BoosterGem() {
        super(5);
        PathRouter.getInstance().addEmitter(this);
    }

    public int stage;

    /**
     * Reads stage from 10055, defaulting to 0, and attaches to the home city before the base class
     * reads the rest.
     */
    @Override
    public void loadFromTags(RecordStore t) {
        this.stage = t.get(10055).getInt(0);
        this.attachToWorld(CityManager.getInstance().homeCity);

        super.loadFromTags(t);
    }

    public final void addStage(int n) {
        this.stage += n;
    }

    /**
     * Attaches at the origin, then builds the shadow and a QuadHitTester over the state current at
     * that moment and the main layer's node.
     */
    public final void attachToWorld(GameWorld world2) {
        super.attach(world2, 0f, 0f, 0f);
        buildShadow();
        setOverlay(new QuadHitTester(getCurrentState(), mainLayer.node, 0));
    }

    /**
     * An EnergyRefill in UpgradeSequence moves to the sequence start with AttackAction once the
     * upgrade is done, or to -100, -100 with TutorialAction before that. An EnergyRefill in any
     * other state is saved as it is. For any other gem, TwoPhaseSlideState takes the collect pose
     * and PanelSlideInState and IntroAction take the attack pose. TargetAction takes the attack
     * pose only when the gem is MinigameController's active boat, and the collect pose otherwise.
     * Any other state is saved unchanged.
     */
    @Override
    public RecordStore saveToTags() {
        BaseActionState b = getCurrentState();
        float tempHeading = this.heading;
        Vec3 tempPos = new Vec3();
        // The position is copied because the poses below overwrite it.
        tempPos.copy(this.position);
        // Save in the resting pose of the current state, then restore the live one
        if (this instanceof EnergyRefill) {
            if (getCurrentState() instanceof UpgradeSequence) {
                if (((UpgradeSequence) getCurrentState()).upgradeDone) {
                    setPositionXY(UpgradeSequence.startX, UpgradeSequence.startY);
                    computeHeading(UpgradeSequence.endX, UpgradeSequence.endY, UpgradeSequence.endX, UpgradeSequence.endY,
                            UpgradeSequence.startX, UpgradeSequence.startY);
                    setCurrentState(new AttackAction(this));
                } else {
                    setPositionXY(-100f, -100f);
                    setCurrentState(new TutorialAction((EnergyRefill) this));
                }
            }
        } else if (getCurrentState() instanceof TwoPhaseSlideState) {
            applyIdleBehaviors();
        } else if (getCurrentState() instanceof TargetAction) {
            if (!this.equals(MinigameController.getActiveBoat())) {
                applyIdleBehaviors();
            } else {
                applyActiveBehaviors();
            }
        } else if (getCurrentState() instanceof PanelSlideInState) {
            applyActiveBehaviors();
        } else if (getCurrentState() instanceof IntroAction) {
            applyActiveBehaviors();
        }

        RecordStore t = super.saveToTags();
        t.put(10055, new Variant(this.stage));
        // Restores the live state, heading and position. This is skipped if the base save throws.
        setCurrentState(b);
        setRotationZ(tempHeading);
        setPositionVec(tempPos);
        return t;
    }
}
