/*
 * Mutable holder for one session's request data, returned to defaults by reset, which the
 * constructor also calls.
 */
package com.solsatra.android.GAND.sns;

public final class SessionState {
   public String sourceName;
   public int state;
   public int status;
   public String errorText;
   public String requestId;
   public int counter;
   public String payload;
   public int flags;
   public int retryCount;
   public long timestampMs;
   public long expiresMs;

   public SessionState() {
      this.reset();
   }

   /**
    * reset leaves counter and flags untouched, and it sets payload to an empty string rather than
    * null.
    */
   public final void reset() {
      this.sourceName = null;
      this.errorText = null;
      this.requestId = null;
      this.payload = "";
      this.state = 0;
      this.status = 0;
      this.retryCount = 0;
      this.timestampMs = 0L;
      this.expiresMs = 0L;
   }
}
