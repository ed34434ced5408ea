/*
 * Groups walkers with an owning unit and a tile; first returns the member at index 0 and throws
 * when the list is empty.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;

import java.util.ArrayList;

public final class Team {
    public int index;
    public Unit owner;
    public ArrayList<Walker> members = new ArrayList<>();
    public BoardTile tile;

    public final Walker first() {
        return this.members.get(0);
    }
}
