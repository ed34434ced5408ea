package com.solsatra.glads;

import android.view.MotionEvent;
import android.view.View;

final class TouchMoveListener implements View.OnTouchListener
{

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		// Every touch is recorded, including the ones passed on to the view.
		BannerAd.programmaticConfig.markTouch();
		
		// consume only move events; everything else goes on to the view
		return (event.getAction() == MotionEvent.ACTION_MOVE);
	}

}
