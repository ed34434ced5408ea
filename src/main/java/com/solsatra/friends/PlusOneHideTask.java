/*
 * Hides the +1 container on the UI thread and clears the visible flag, only when the button is
 * marked visible and a root view exists.
 */
package com.solsatra.friends;

import android.view.View;

import com.solsatra.android.wrapper.AppContext;

final class PlusOneHideTask implements Runnable {
  @Override
  public final void run() {
    if (GPlayManager.isPlusOneVisible() && AppContext.getRootView() != null) {
      GPlayManager.plusOneContainer.setVisibility(View.GONE);
      GPlayManager.plusOneVisible = false;
    }
  }
}
