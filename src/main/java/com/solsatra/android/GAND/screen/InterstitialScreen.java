/*
 * Blocking overlay that consumes every touch and sets up its own camera before drawing. onBack
 * records whether the camera was already locked, then locks it. resume unlocks the camera only if
 * it was not locked before, so an earlier lock survives the overlay.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.shader.CameraController;

public final class InterstitialScreen extends GroupNode
{
	/**
	 * Camera lock state recorded in onBack and read in resume.
	 */
	private boolean adsDisabled;

	public InterstitialScreen(int id, short[][] comps)
	{
		super(id, comps);
		
		markLocked();
		setFrozen();
	}

	public static InterstitialScreen getInstance()
	{
		return (InterstitialScreen)ScreenManager.getScreen(134);
	}

	@Override
	public void resume()
	{
		super.resume();
		if (!adsDisabled)
		{
  		CityManager.getInstance();
  		CameraController.setLocked(false);
		}
	}

	@Override
	public boolean onTouchDown(float tx, float ty)
	{
		return true;
	}

	@Override
	public void onBack()
	{
		super.onBack();

		CityManager.getInstance();
		adsDisabled = CameraController.getLocked();
		CityManager.getInstance();
		CameraController.setLocked(true);
	}

	@Override
	public boolean onTouchMove(float tx, float ty)
	{
		return true;
	}

	@Override
	public boolean onTouchUp(float tx, float ty)
	{
		return true;
	}

  @Override
  public boolean draw(float tx, float ty)
  {
    setupCamera();
    return super.draw(tx, ty);
  }
}
