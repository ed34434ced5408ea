/*
 * Sorts hit regions by Y from high to low, then Z, then X, each high to low; only equal Y, Z and X
 * compare as 0.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.listener.HitRegion;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator {
   public ItemOrderComparator() {
   }

   @Override
   public int compare(Object first, Object second) {
      HitRegion left = (HitRegion)first;
      HitRegion right = (HitRegion)second;
      return left.getY() < right.getY() ? 1 : (left.getY() > right.getY() ? -1 : (left.getZ() < right.getZ() ? 1 : (left.getZ() > right.getZ() ? -1 : (left.getX() < right.getX() ? 1 : (left.getX() > right.getX() ? -1 : 0)))));
   }
}
