/*
 * Deprecated pair of calls taking a client g: a builds an f from the leaderboard id and returns
 * g.NY(), and d returns the Intent from games.a_2.a(client).PK().
 */
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.h;
import com.google.android.gms.internal.c.f;

@Deprecated
public class a_2 {
   public h<b> a(g client, String leaderboardId) {
      new f(leaderboardId, client, leaderboardId);
      return g.NY();
   }

   public Intent d(g client) {
      return com.google.android.gms.games.a_2.a(client).PK();
   }
}
