package com.solsatra.android.GAND.marker;

/**
 * The type of MovingPiece.highlightedPieces. No code reads or sets that field, so the class holds
 * no members.
 */
public final class PieceMarker {
}
