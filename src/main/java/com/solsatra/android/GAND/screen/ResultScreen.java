/*
 * Result panel that locks the camera while shown. onBack() opens it with sound 76 and locks the
 * camera. resume() plays sound 75 and calls finish(), which dispatches event 113/8, closes through
 * the parent and unlocks the camera. Button 2 closes it, and draw() sets up the camera before each
 * frame.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class ResultScreen extends SoundControlPanel
{
	public ResultScreen(int iPropId, short[][] asData)
	{
		super(iPropId, asData);
		markLocked();
	}
	
	public static ResultScreen getInstance()
    {
        return (ResultScreen)ScreenManager.getScreen(30);
    }
	
	@Override
	public final void onBack()
	{
		super.onBack();
		GameWorld.getCamera();
		CameraController.setLocked( true );
		SoundManager.playSound(76, GLLib.getScreenWidth() >> 1);
	}
	
	@Override
	public final void resume()
	{
		SoundManager.playSound( 75, GLLib.getScreenWidth() >> 1 );
		// finish() can be called directly to close the panel without playing sound 75.
		finish();
	}
	
	@Override
	public final void onHit(int iButtonId)
	{
		if (iButtonId == 2)
			resume();
	}
	
	public final void finish()
	{
		QuestManager.getInstance().dispatchEvent(113, 8, 0, 0, 0);
		super.resume();
		GameWorld.getCamera();
		CameraController.setLocked(false);
	}
	
	@Override
	public final boolean draw( float iTime, float iAlpha )
	{
		// The camera is set up on every frame before the parent draws.
		setupCamera();
		return super.draw( iTime, iAlpha );
	}
}
