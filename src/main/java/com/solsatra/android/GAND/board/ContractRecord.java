/*
 * Holds a slot index (-1 when none), a JSON payload and the TimerManager time at which the record
 * was created.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.TimerManager;

import org.json.JSONObject;

public final class ContractRecord {

  public ContractRecord() {
    this.slotIndex = -1;
    this.payload = null;
    this.createdAt = TimerManager.getCurrentTime();
  }

  public int slotIndex;
  public JSONObject payload;
  public long createdAt;
}
