/*
 * Declares a single callback that picks the next direction index for a moving piece.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.actor.MovingPiece;

public interface DirectionChooser
{
    int nextDirection(MovingPiece piece);
}
