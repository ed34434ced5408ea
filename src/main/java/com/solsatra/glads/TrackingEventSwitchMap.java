/*
 * Translates each TRACKING_EVENTS_TYPE constant into a fixed case number from 1 to 16, so a switch
 * can branch on that number rather than on the raw ordinal. The array is indexed by ordinal and
 * filled once in the static initializer. The slot at complete's ordinal holds 3, and unmute's slot
 * holds 16.
 */
package com.solsatra.glads;

import com.solsatra.glads.vast.model.TRACKING_EVENTS_TYPE;

final class TrackingEventSwitchMap {
    /**
     * Sized to the enum's constant count. Any constant not assigned below keeps 0, which matches
     * none of the case numbers because the assigned values run from 1 to 16.
     */
    static final int[] $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE = new int[TRACKING_EVENTS_TYPE.values().length];

    static {
        try {
            // Each assignment has its own try, so a constant missing from the enum at run time
            // raises a NoSuchFieldError that is ignored. Only that slot stays 0, and the other
            // slots are still filled.
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.start.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.close.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.complete.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.pause.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.resume.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.acceptInvitation.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.collapse.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.creativeView.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.expand.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.firstQuartile.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.fullscreen.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.midpoint.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.mute.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.rewind.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.thirdQuartile.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$solsatra$glads$vast$model$TRACKING_EVENTS_TYPE[TRACKING_EVENTS_TYPE.unmute.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
    }
}
