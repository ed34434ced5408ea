/*
 * Callback interface reporting a Unit added, removed or changed, the last with a moving flag.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.actor.Unit;

public interface ObjectEventListener
{

    void onAdded(Unit item);

    void onRemoved(Unit item);
    
    void onChanged(boolean isMoving, Unit item);

}
