/*
 * Popup container that consumes all touches, closes when a touch is released outside background
 * box 0, and outlines an optional focus unit while it is shown. onBack outlines the focus unit and
 * locks input. resume hides the outline and, when visible, unlocks the camera. The size and hit
 * area are taken from box 0.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.PointerInput;

public class ContainerWidget extends GroupNode
{
	private Unit focusTarget;
	
	public ContainerWidget(int id, short[][] comps)
	{
		super(id, comps);
		
		setEffects(14, 13);
		markLocked();
	}

	public static ContainerWidget getInstance()
	{
		return (ContainerWidget)ScreenManager.getScreen(4);
	}

  /**
   * Each child's offset becomes its current position plus the shift; a child at x 10 shifted by 5
   * gets offset 15.
   */
  public final void shiftChildren(int px, int py)
  {
    int count = children.length;
    for (int idx = 0; idx < count; idx++)
    {
      Widget c = children[idx];
      c.setOffsetX(c.getX() + px);
      c.setOffsetY(c.getY() + py);
    }
  }

  @Override
	public void resume()
	{
		if (isVisible())
		{
			CityManager.getInstance();
			CameraController.setLocked(false);
		}
		if (focusTarget != null)
		  focusTarget.setOutlineVisible(false);
		super.resume();
	}

	@Override
	public boolean onTouchDown(float tx, float ty)
	{
		// Returns true whatever the children did, so touches never pass through to what lies
		// below.
		super.onTouchDown(tx, ty);
		return true;
	}

	@Override
	public void onBack()
	{
		if (focusTarget != null)
		  focusTarget.setOutlineVisible(true);
		super.onBack();

		lockInput();
	}

	@Override
	public boolean onTouchMove(float tx, float ty)
	{
		super.onTouchMove(tx, ty);
		return true;
	}

	@Override
	public boolean onTouchUp(float tx, float ty)
	{
		super.onTouchUp(tx, ty);
		// Children handle the release first; a release outside box 0 then closes the container
		// through resume.
		if (isPointerOutside())
		  resume();
		return true;
	}

	/**
	 * The old target loses its outline first. The new one is outlined at once only while running;
	 * otherwise onBack outlines it later.
	 */
	public final void setFocus(Unit unit)
	{
		if (focusTarget != null)
		  focusTarget.setOutlineVisible(false);
		focusTarget = unit;
		if (focusTarget != null && running)
		  focusTarget.setOutlineVisible(true);
	}

  @Override
  public int getWidth()
  {
    return getStaticBox(0).data[6];
  }

  @Override
  public int getHeight()
  {
    return getStaticBox(0).data[7];
  }

  @Override
  public boolean isPointerOutside()
  {
    getStaticBox(0).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
    if (PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3])
      return true;
    else
      return false;
  }
}
