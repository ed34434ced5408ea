/*
 * Callback interface taking a Contract on attach, detach and move; one attach overload also
 * receives an item id.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.board.Contract;

public interface ContactListener
{

    void onAttach(Contract contract);

    void onAttach(Contract contract, int itemId);

    void onDetach(Contract contract);

    void onMove(Contract contract);

}
