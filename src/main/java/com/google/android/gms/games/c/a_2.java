package com.google.android.gms.games.c;

import android.net.Uri;

import com.google.android.gms.common.data.g;
import com.google.android.gms.games.Player;

/**
 * One leaderboard score; c's override shows freeze() returns this same interface type.
 */
public interface a_2 extends g<a_2> {
   // Rank
   long PM();

   // Display rank
   String PN();

   // Display score
   String PO();

   // Raw score
   long PP();

   // Display name
   String PQ();

   // Icon image URI
   Uri PR();

   // Icon image URL
   @Deprecated
   String PS();

   // High resolution image URI
   Uri PT();

   // High resolution image URL
   @Deprecated
   String PU();

   // Player who holds the score, may be null
   Player PV();

   // Score tag
   String PW();

   /**
    * Along with rank and raw score, this is part of what c compares and hashes.
    */
   long getTimestampMillis();
}
