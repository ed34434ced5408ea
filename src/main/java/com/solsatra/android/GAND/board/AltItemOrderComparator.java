/*
 * Sorts game entities by Y from high to low, breaking ties by Z and then X, both also high to low.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.entity.GameEntity;

import java.util.Comparator;

final class AltItemOrderComparator implements Comparator {
   public AltItemOrderComparator() {
   }

   @Override
   public int compare(Object first, Object second) {
      GameEntity left = (GameEntity)first;
      GameEntity right = (GameEntity)second;
      // Y 5 sorts before Y 3; at equal Y, Z 2 sorts before Z 1.
      return left.getY() < right.getY() ? 1 : (left.getY() == right.getY() ? (left.getZ() < right.getZ() ? 1 : (left.getZ() > right.getZ() ? -1 : (left.getX() < right.getX() ? 1 : (left.getX() > right.getX() ? -1 : 0)))) : -1);
   }
}
