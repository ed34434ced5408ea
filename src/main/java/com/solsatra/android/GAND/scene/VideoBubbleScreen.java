/*
 * Requests video reward bubbles, attaches them to home-city buildings, and routes touches to the
 * current city's widgets. update enters the "video_bubble" section at most every two minutes.
 * onLoadData reacts only to data whose ads_location ends in "video_bubble". It passes the data to
 * an existing ResultPanel controller, or, when extra is 2 and none exists, creates one on a random
 * building without a controller. Each touch handler offers pointer 0 and the touched tile to the
 * four widget lists from flushWidgets and stops at the first widget that accepts.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.rewards.ResultPanel;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.screen.ListenerScreen;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class VideoBubbleScreen extends BaseScene {
    /**
     * Starts at 0, so the first update fires once the current time exceeds 120000.
     */
    private long lastBubbleTime = 0L;

    @Override
    public final void update(int dt) {
        super.update(dt);
        // Request a new video bubble at most every two minutes
        if (this.lastBubbleTime + 120000L < TimerManager.getCurrentTime()) {
            PointcutsManager.getInstance().enterSection("video_bubble");
            this.lastBubbleTime = TimerManager.getCurrentTime();
        }
    }

    @Override
    public final void onLoadData(JSONObject json, int extra) {
        String location = json.optString("ads_location");

        // Data for any other location, or with no location, ends the call without changes.
        if (location == null || !location.endsWith("video_bubble")) {
            return;
        }

        ArrayList<Unit> list = new ArrayList<Unit>();

        // Candidates are the home city's buildings of types 0, 1 and 8, in that order; each is
        // cast to BattleScene below.
        list.addAll(CityManager.getInstance().homeCity.getBuildingsOfType(0));
        list.addAll(CityManager.getInstance().homeCity.getBuildingsOfType(1));
        list.addAll(CityManager.getInstance().homeCity.getBuildingsOfType(8));
        boolean flag = false;

        int i;
        BattleScene e;
        ResultPanel sm;

        for (i = 0; i < list.size(); ++i) {
            e = (BattleScene) list.get(i);
            if (e.controller instanceof ResultPanel) {
                sm = (ResultPanel) e.controller;
                // The first building whose controller is a ResultPanel is used. With extra 2 the
                // JSON becomes its payload; any other value runs its reward sequence. No new
                // bubble is created in either case.
                if (extra == 2) {
                    sm.payload = json;
                } else {
                    sm.runRewardSequence();
                }

                flag = true;
                break;
            }
        }

        // No bubble yet: attach one to a random building without a controller
        if (!flag && extra == 2) {
            // Shuffling makes the choice random. The first building without a controller gets a
            // new, refreshed ResultPanel holding the payload. If every building has a controller,
            // nothing is attached.
            Collections.shuffle(list);
            int sz = list.size();

            for (i = 0; i < sz; ++i) {
                e = (BattleScene) list.get(i);
                if (!e.hasController()) {
                    sm = new ResultPanel(e);
                    sm.refreshState();
                    if (extra == 2) {
                        sm.payload = json;
                    }

                    return;
                }
            }
        }
    }

    @Override
    public final boolean onTouchDown(float appData, float screenX) {
        GameWorld city = CityManager.getInstance().currentCity;

        GameWorld.findEntityAtScreen();
        int tx = GameWorld.tileX;
        int ty = GameWorld.tileY;
        int dx = PointerInput.getPointerX(0);
        int dy = PointerInput.getPointerY(0);
        // The four lists are checked in index order 0 to 3, and the first accepting onTap ends the
        // dispatch.
        ArrayList<HitRegion>[] ww = city.flushWidgets();

        for (int i = 0; i < 4; ++i) {
            ArrayList<HitRegion> rl = ww[i];
            int sz = rl.size();

            for (int j = 0; j < sz; ++j) {
                if (rl.get(j).onTap(dx, dy, tx, ty)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onTouchMove(float dt, float appData) {
        // Polls the held input state before offering the long press to the widgets.
        if (this.camera != null) {
            this.camera.isReleased();
        }

        GameWorld city = CityManager.getInstance().currentCity;

        GameWorld.findEntityAtScreen();
        ArrayList<HitRegion>[] ww = city.flushWidgets();
        int dx = PointerInput.getPointerX(0);
        int dy = PointerInput.getPointerY(0);

        for (int i = 0; i < 4; ++i) {
            ArrayList<HitRegion> rl = ww[i];
            int sz = rl.size();

            for (int j = 0; j < sz; ++j) {
                // The first widget accepting the long press consumes the move.
                if (rl.get(j).onLongPress(dx, dy, GameWorld.tileX, GameWorld.tileY)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onTouchUp(float s, float ts) {
        GameWorld.getCamera();

        // A pending camera tap while viewing a city other than the home city makes the release do
        // nothing, and the input state is left set.
        if (CameraController.tapPending) {
            CityManager manager = CityManager.getInstance();
            if (manager.homeCity != manager.currentCity) {
                return false;
            }
        }

        if (this.camera != null) {
            this.camera.isHeld();
        }

        // The input state is cleared before dispatch so later moves do not poll it.
        this.setCamera((InputState) null);
        GameWorld city = CityManager.getInstance().currentCity;

        if (InputManager.isTapped()) {
            // With the store running, no pending building and element 8 active, the store is
            // resumed before dispatch.
            if (OfflineStoreScreen.getInstance().running
                    && city.pendingBuilding == null
                    && OfflineStoreScreen.getInstance().getElement(8).isActive()
                    && OfflineStoreScreen.getInstance().getElement(8).isActive()) {
                OfflineStoreScreen.getInstance().resume();
            }

            // Dispatch runs when the store is not running, a building is pending, or element 8 is
            // active.
            if (!OfflineStoreScreen.getInstance().running
                    || city.pendingBuilding != null
                    || OfflineStoreScreen.getInstance().getElement(8).isActive()) {
                GameWorld.findEntityAtScreen();
                int dx = GameWorld.tileX;
                int dy = GameWorld.tileY;
                ArrayList<HitRegion>[] ww = city.flushWidgets();
                int px;
                int py;

                px = PointerInput.getPointerX(0);
                py = PointerInput.getPointerY(0);
                for (int i = 0; i < 4; ++i) {
                    ArrayList<HitRegion> rl = ww[i];
                    // A null list ends the dispatch with false, and the lists after it are not
                    // checked.
                    if (null == rl) {
                        return false;
                    }

                    int sz = rl.size();

                    for (int j = 0; j < sz; ++j) {
                        if (rl.get(j).onHover(px, py, dx, dy)) {
                            // If the camera view is dirty when a widget accepts the hover, the
                            // terrain's swipe is cancelled.
                            if (GameWorld.getCamera().viewDirty) {
                                city.getTerrain().cancelSwipe();
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final void onEnter() {
        // The base setup runs before the listener screen resumes.
        super.onEnter();
        ListenerScreen.getInstance().resume();
    }
}
