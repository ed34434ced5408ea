/*
 * Shows a popup pinned to a point in the city and passes ad responses and button hits to a
 * listener. onFrame projects a world point through the city view every frame and moves the popup
 * to that screen position. selectAd stores a Unit and pans the city view to it. While a drag stays
 * inside sprite 0's on-screen rectangle the camera is locked. A drag that leaves it calls
 * resume(), which unlocks the camera when the popup is running. fromJson handles only responses
 * whose "ads_location" ends with "mini_game_popup", and onHit relays buttons 5 and 16 to the
 * listener.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.listener.SaveListener;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

import org.json.JSONObject;

public final class AdsPopup extends GroupNode
{
    public Unit selectedAd;
    public SaveListener popupListener;

    /**
     * The popup is marked locked right after the base group is built from the layout data.
     */
    public AdsPopup(int i, short aS[][])
    {
        super(i, aS);
        markLocked();
    }

    public static AdsPopup getInstance()
    {
        return (AdsPopup)ScreenManager.getScreen(42);
    }

    @Override
    public final void fromJson(JSONObject jsonobject, int i)
    {
        // optString returns an empty string for a missing key, so a response without
        // "ads_location" fails the endsWith test and is ignored.
        String s = jsonobject.optString("ads_location");
        if(s == null || !s.endsWith("mini_game_popup"))
            return;
        // Mode 2 hands the whole response to the listener, mode 1 hands it null, and any other
        // mode is ignored. popupListener must be set before a matching response arrives in mode 1
        // or 2.
        if(i == 2)
            popupListener.readState(jsonobject);
        else
        if(i == 1)
            popupListener.readState(null);
    }

    @Override
    public final void resume()
    {
        // The second argument is half the screen width, the horizontal centre; a 1080-pixel-wide
        // screen gives 540.
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        if(running)
        {
            CityManager.getInstance();
            CameraController.setLocked(false);
        }
        super.resume();
    }

    @Override
    public final void onHit(int i)
    {
        if(i == 5)
        {
            if(popupListener != null)
                popupListener.onSaveStart();
        } else
        if(i == 16 && popupListener != null)
            popupListener.onSaveEnd();
    }

    @Override
    public final boolean onTouchDown(float x, float y)
    {
        boolean flag = false;
        // Children only see the touch when it lands inside sprite 0's rectangle, and only then is
        // it reported as handled. A touch outside falls through to whatever lies beneath.
        if(!isPointerOutside())
        {
            super.onTouchDown(x, y);
            flag = true;
        }
        return flag;
    }

    @Override
    public final void onBack()
    {
        SoundManager.playSound(76, GLLib.getScreenWidth() >> 1);
        super.onBack();
        int i = LevelScreen.getLevel();
        // Each sprite from slot 6 up to slot 5 + level gets animation 142; level 3 updates slots
        // 6, 7 and 8, and level 0 updates none.
        for(int j = 0; j < i; j++)
            getAnimatedSprite(j + 6).setAnimId(142);

        getButton(16).setActive(false);
    }

    @Override
    public final boolean onTouchMove(float x, float y)
    {
        boolean flag = true;
        // Inside the rectangle the camera stays locked and the move is consumed. Outside it,
        // resume() runs and false lets the move pass on.
        if(!isPointerOutside())
        {
            CityManager.getInstance();
            CameraController.setLocked(true);
        } else
        {
            resume();
            flag = false;
        }
        return flag;
    }

    @Override
    public final void onFrame(float x, float y, float z)
    {
        // The z coordinate is halved before projection. The returned array holds the screen x at
        // index 0 and the screen y at index 1.
        float af[] = CityManager.getInstance().cityView.toScreen(x, y, z / 2.0F);
        setX(af[0]);
        setY(af[1]);
    }

    @Override
    public final boolean isPointerOutside()
    {
        // GeomUtil.tmpInts is a shared scratch array, filled here as left, top, right, bottom. A
        // pointer exactly on an edge counts as inside.
        getAnimatedSprite(0).getRectOnScreen(GeomUtil.tmpInts, getX(), getY());
        return PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3];
    }

    @Override
    protected final String getHelpText()
    {
        return "mini_game_popup";
    }

    public final void selectAd(GameEntity entity)
    {
        // The cast throws ClassCastException if the entity is not a Unit, and then no pan happens.
        selectedAd = (Unit)entity;
        CityManager.getInstance().cityView.panTo(selectedAd.getX(), selectedAd.getY(), 1000, 0, 0);
    }
}
