/*
 * Clears closeRequested after a 100 ms delay, which releases any FinishWaitThread that is polling
 * on it.
 */
package com.solsatra.glads;

final class ResetFlagThread extends Thread
{
	ResetFlagThread(GLAdFullScreen screen)
	{
	}

	@Override
	public final void run()
	{
		try
		{
			sleep(100);
		
		} catch (InterruptedException e) {}
		
		GLAdFullScreen.closeRequested = false;
	}

}
