/*
 * A background thread that polls every 100 ms while the screen is locked. It then posts
 * ResumeMediaTask to the ad container, which resumes the video and the web view.
 */
package com.solsatra.glads;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import com.solsatra.android.wrapper.AppContext;

final class KeyguardWaitThread extends Thread
{
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		KeyguardManager keyguardManager = (KeyguardManager)AppContext.getContext().getSystemService(Activity.KEYGUARD_SERVICE);

		// isKeyguardLocked only exists from API 16 (Jelly Bean), so older systems use
		// inKeyguardRestrictedInputMode instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			while (keyguardManager.isKeyguardLocked())
			{
				try
				{
					sleep(100);

				} catch (InterruptedException e) {}
			}
		}
		else
		{
			while (keyguardManager.inKeyguardRestrictedInputMode())
			{
				try
				{
					sleep(100);

				} catch (InterruptedException e) {}
			}
		}

		// keyguard disabled, resume media
		AdManager.getAdContainer().post(new ResumeMediaTask(this));
	}

}
