/*
 * Shows or updates the +1 button on the UI thread on behalf of GPlayManager.showPlusOneButton. On
 * first use it creates the button, wraps it in a RelativeLayout and adds that container to the
 * root view; later runs reuse both. Each property is reapplied only when it differs from the value
 * GPlayManager stored after the previous successful run. Stored values are updated only when every
 * step succeeds, so after a failed run the next call reapplies the changes.
 */
package com.solsatra.friends;

import android.view.View;
import android.widget.RelativeLayout;

import com.solsatra.android.wrapper.AppContext;

final class PlusOneButtonTask implements Runnable {
  private String link;
  private int size;
  private int annotation;
  private int left;
  private int top;

  PlusOneButtonTask(String l, int s, int ann, int le, int t) {
    link = l;
    size = s;
    annotation = ann;
    left = le;
    top = t;
  }

  @Override
  public final void run() {
    new StringBuilder("GPLAY: ShowPlusOneButton: Link      : ").append(link);
    new StringBuilder("GPLAY: ShowPlusOneButton: Size      : ").append(size == 0 ? "SIZE_SMALL" : (size == 1 ? "SIZE_MEDIUM" : (size == 2 ? "SIZE_TALL" : (size == 3 ? "SIZE_STANDARD" : Integer.valueOf(size)))));
    new StringBuilder("GPLAY: ShowPlusOneButton: Annotation: ").append(annotation == 0 ? "ANNOTATION_NONE" : (annotation == 1 ? "ANNOTATION_BUBBLE" : (annotation == 2 ? "ANNOTATION_INLINE" : Integer.valueOf(annotation))));
    new StringBuilder("GPLAY: ShowPlusOneButton: Left      : ").append(left);
    new StringBuilder("GPLAY: ShowPlusOneButton: Top       : ").append(top);

    // Returns before touching any view when not signed in, so nothing is stored and the next call
    // starts again.
    if (!GPlayManager.isSignedIn()) return;

    try {
      if (GPlayManager.plusOneButton == null) {
        GPlayManager.plusOneButton = new com.google.android.gms.plus.d(AppContext.getContext());

        GPlayManager.plusOneContainer = new RelativeLayout(AppContext.getContext());
        GPlayManager.plusOneContainer.removeViewInLayout(GPlayManager.plusOneButton);
        GPlayManager.plusOneContainer.addView(GPlayManager.plusOneButton);

        AppContext.getRootView().removeViewInLayout(GPlayManager.plusOneContainer);
        AppContext.getRootView().addView(GPlayManager.plusOneContainer);
      }

      if (GPlayManager.plusOneAnnotation != annotation) {
        com.google.android.gms.plus.d po = GPlayManager.plusOneButton;
        po.bzL = annotation;
        po.zza(po.getContext());
      }

      if (GPlayManager.plusOneSize != size) {
        com.google.android.gms.plus.d po = GPlayManager.plusOneButton;
        po.el = size;
        po.zza(po.getContext());
      }

      // Compared by reference, so an equal string held in a different object still reapplies the
      // link and the callback.
      if (GPlayManager.plusOneLink != link) {
        com.google.android.gms.plus.d po = GPlayManager.plusOneButton;
        String url = link;
        com.google.android.gms.plus.f onPlusOneClickListener = GPlayManager.plusOneCallback;
        po.bze = url;
        po.bzM = 0;
        po.zza(po.getContext());
        po.a(onPlusOneClickListener);
      }

      if (GPlayManager.plusOneLeft != left || GPlayManager.plusOneTop != top) {
        // The cast holds because the button was added to a RelativeLayout without explicit params,
        // which gives it RelativeLayout params; the margins place it from the container's top-left
        // corner.
        android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) GPlayManager.plusOneButton.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;

        GPlayManager.plusOneButton.setLayoutParams(params);
      }

      // Making the container visible also undoes PlusOneHideTask, which sets it to GONE.
      GPlayManager.plusOneContainer.setVisibility(View.VISIBLE);
      GPlayManager.plusOneVisible = true;
      GPlayManager.plusOneLink = link;
      GPlayManager.plusOneSize = size;
      GPlayManager.plusOneAnnotation = annotation;
      GPlayManager.plusOneLeft = left;
      GPlayManager.plusOneTop = top;
    } catch (Exception exc) {
      new StringBuilder("GPLAY: ShowPlusOneButton: Error: ").append(exc.toString());
      exc.printStackTrace();
    }
  }
}
