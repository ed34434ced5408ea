/*
 * Immutable copy of a score: the constructor reads each a_2 accessor once into final fields,
 * keeping a frozen PlayerEntity when a player is present, and freeze returns the same object. The
 * static a and b helpers take any a_2, so equality, hashing and text form come from accessor
 * values rather than from these fields. The display name and image accessors answer from the held
 * player when there is one and fall back to the copied values otherwise.
 */
package com.google.android.gms.games.c;

import android.net.Uri;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerEntity;

import java.util.Arrays;

public final class c implements a_2 {
   private final long boZ;
   private final String bpa;
   private final String bpb;
   private final long bpc;
   private final long bpd;
   private final String bpe;
   private final Uri bpf;
   private final Uri bpg;
   private final PlayerEntity bph;
   private final String bpi;
   private final String bpj;
   private final String bpk;

   public c(a_2 score) {
      this.boZ = score.PM();
      this.bpa = android.support.a.Preconditions.checkNotEmpty(score.PN());
      this.bpb = android.support.a.Preconditions.checkNotEmpty(score.PO());
      this.bpc = score.PP();
      this.bpd = score.getTimestampMillis();
      this.bpe = score.PQ();
      this.bpf = score.PR();
      this.bpg = score.PT();
      Player player = score.PV();
      // A null player stays null; otherwise freeze() must yield a PlayerEntity, because any other
      // Player type makes this cast throw ClassCastException.
      this.bph = player == null ? null : (PlayerEntity)player.freeze();
      this.bpi = score.PW();
      this.bpj = score.PS();
      this.bpk = score.PU();
   }

   /**
    * Hashes nine values: rank, display rank, raw score, display score, timestamp, display name,
    * both image URIs and player. Equals compares all of these as well, so equal scores hash alike,
    * while the score tag affects only equality.
    */
   static int a(a_2 score) {
      return Arrays.hashCode(new Object[]{Long.valueOf(score.PM()), score.PN(), Long.valueOf(score.PP()), score.PO(), Long.valueOf(score.getTimestampMillis()), score.PQ(), score.PR(), score.PT(), score.PV()});
   }

   /**
    * Null or a non-a_2 gives false through instanceof, and the same instance gives true. Otherwise
    * all ten compared values must match under Utils.equal; the deprecated URL strings are not
    * compared.
    */
   static boolean a(a_2 score, Object other) {
      boolean result;
      if(other instanceof a_2) {
         if(score == other) {
            result = true;
         } else {
            a_2 otherScore = (a_2)other;
            if(android.support.a.Utils.equal(Long.valueOf(otherScore.PM()), Long.valueOf(score.PM())) && android.support.a.Utils.equal(otherScore.PN(), score.PN()) && android.support.a.Utils.equal(Long.valueOf(otherScore.PP()), Long.valueOf(score.PP())) && android.support.a.Utils.equal(otherScore.PO(), score.PO()) && android.support.a.Utils.equal(Long.valueOf(otherScore.getTimestampMillis()), Long.valueOf(score.getTimestampMillis())) && android.support.a.Utils.equal(otherScore.PQ(), score.PQ()) && android.support.a.Utils.equal(otherScore.PR(), score.PR()) && android.support.a.Utils.equal(otherScore.PT(), score.PT()) && android.support.a.Utils.equal(otherScore.PV(), score.PV()) && android.support.a.Utils.equal(otherScore.PW(), score.PW())) {
               result = true;
            } else {
               result = false;
            }
         }
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Lists all twelve values under fixed labels, including both deprecated URL strings.
    */
   static String b(a_2 score) {
      return android.support.a.Utils.toStringHelper(score).add("Rank", Long.valueOf(score.PM())).add("DisplayRank", score.PN()).add("Score", Long.valueOf(score.PP())).add("DisplayScore", score.PO()).add("Timestamp", Long.valueOf(score.getTimestampMillis())).add("DisplayName", score.PQ()).add("IconImageUri", score.PR()).add("IconImageUrl", score.PS()).add("HiResImageUri", score.PT()).add("HiResImageUrl", score.PU()).add("Player", score.PV() == null?null:score.PV()).add("ScoreTag", score.PW()).toString();
   }

   @Override
   public final a_2 freeze() {
      // Every field is a final copy, so the object is already a snapshot and can return itself.
      return this;
   }

   @Override
   public final long PM() {
      return this.boZ;
   }

   @Override
   public final String PN() {
      return this.bpa;
   }

   @Override
   public final String PO() {
      return this.bpb;
   }

   @Override
   public final long PP() {
      return this.bpc;
   }

   @Override
   public final long getTimestampMillis() {
      return this.bpd;
   }

   @Override
   public final String PQ() {
      // When a player is held, this accessor and the four image accessors below read from it. bpe,
      // bpf, bpg, bpj and bpk therefore matter only when the score had no player.
      return this.bph == null?this.bpe:this.bph.getDisplayName();
   }

   @Override
   public final Uri PR() {
      return this.bph == null?this.bpf:this.bph.Pk();
   }

   @Override
   public final String PS() {
      return this.bph == null?this.bpj:this.bph.Pl();
   }

   @Override
   public final Uri PT() {
      return this.bph == null?this.bpg:this.bph.Pm();
   }

   @Override
   public final String PU() {
      return this.bph == null?this.bpk:this.bph.Pn();
   }

   @Override
   public final Player PV() {
      return this.bph;
   }

   @Override
   public final String PW() {
      return this.bpi;
   }

   @Override
   public final int hashCode() {
      // Delegates to the static helpers, which read back through these accessors, so the
      // player-derived name and images take part in hashing, equality and toString.
      return a(this);
   }

   @Override
   public final boolean equals(Object other) {
      return a(this, other);
   }

   @Override
   public final String toString() {
      return b(this);
   }
}
