/*
 * Panel whose size and hit area come from static box 1 instead of the container's box 0. Width and
 * height are that box's data[6] and data[7], and isPointerOutside compares the active pointer with
 * the box's on-screen rectangle.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.PointerInput;

public final class BoundedPanel extends ContainerWidget
{
	public BoundedPanel(int dataId, short[][] components)
	{
		super(dataId, components);
	}

	public static BoundedPanel getInstance2()
	{
		return (BoundedPanel)ScreenManager.getScreen(115);
	}

  @Override
  public final int getWidth()
  {
    return getStaticBox(1).data[6];
  }

  @Override
  public final int getHeight()
  {
    return getStaticBox(1).data[7];
  }
  
  @Override
  public final boolean isPointerOutside()
  {
    // The rectangle goes into the shared GeomUtil.tmpInts as left, top, right, bottom; because the
    // comparisons are strict, a pointer exactly on an edge counts as inside.
    getStaticBox(1).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
    // To check only if the pointer is outside of the background panel
    if (PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3])
      return true;
    else
      return false;
  }
}
