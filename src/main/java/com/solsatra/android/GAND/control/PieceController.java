package com.solsatra.android.GAND.control;

/**
 * The type of MovingPiece.controller. No code reads or sets that field, so the class holds no
 * members.
 */
public final class PieceController {
}
