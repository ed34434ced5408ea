/*
 * Callable run by GPlayManager.signOut on a single-thread executor to invalidate the shared
 * GameHelper.accessToken through the auth library. Each checked exception is only logged through
 * the helper, and the finally block sets the token to null in every case, so isSignedIn reports
 * false afterwards even when invalidation failed.
 */
package com.solsatra.friends;

import java.io.IOException;
import java.util.concurrent.Callable;

final class InvalidateTokenTask implements Callable<Void>
{	
    private GameHelper helper;
    
    InvalidateTokenTask(GameHelper helper) {
         this.helper = helper;
    }

    private final Void invalidateToken() {
		try 
    	{
			com.google.android.gms.auth.b.o(helper.appContext, GameHelper.accessToken);				
    	}
    	catch (com.google.android.gms.auth.c  e)
    	{
	    	helper.logDebug("GameHelper: invalidateAccessToken: exception thrown:" + e.toString());
		}
    	catch(com.google.android.gms.auth.a_2 e)
    	{
    		helper.logDebug("GameHelper: invalidateAccessToken: exception thrown:" + e.toString());
    	}
    	catch (IOException e)
    	{
    		helper.logDebug("GameHelper: invalidateAccessToken: exception thrown:" + e.toString());
    	}
    	finally 
    	{   
    		GameHelper.accessToken	= null;
    	}
		return null;
    }

	@Override
    public final Void call() {
    	return invalidateToken();
    }
}
