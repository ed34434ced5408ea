/*
 * Interface with onSaveStart and onSaveEnd hooks plus readState, which receives a JSONObject
 * target.
 */
package com.solsatra.android.GAND.listener;

import org.json.JSONObject;

public interface SaveListener 
{
	void onSaveStart(); 
	void readState(JSONObject target);
	void onSaveEnd();
}
