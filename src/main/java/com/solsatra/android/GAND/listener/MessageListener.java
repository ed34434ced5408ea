/*
 * Single-callback interface that hands a GroupNode to its implementer through onMessage.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.screen.GroupNode;

public interface MessageListener
{

    void onMessage(GroupNode grp);

}
