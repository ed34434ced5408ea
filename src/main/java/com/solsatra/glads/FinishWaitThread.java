/*
 * Polls every 10 ms until closeRequested is cleared, then calls GLAdFullScreen.finishFullScreen.
 */
package com.solsatra.glads;

final class FinishWaitThread extends Thread
{

	@Override
	public final void run()
	{
		while (GLAdFullScreen.closeRequested)
		{
			try
			{
				sleep(10);
				
			} catch (InterruptedException e) {}
		}

		GLAdFullScreen.finishFullScreen();
	}

}
