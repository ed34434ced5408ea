/*
 * Runnable that posts a titled message through the type 1 backend; it checks the platform type
 * only when it runs, and does nothing for other types.
 */
package com.solsatra.friends;

final class FriendsMessageTask
    implements Runnable
{

    public final void run()
    {
        if(SocialBridge.platformType == 1)
        {
            FacebookSocial.postMessage(title, message);
            return;
        } else
        {
            return;
        }
    }
    
	FriendsMessageTask(String s, String s1)
	{
		title = s;
		message = s1;
	}

	private String title, message;
}
