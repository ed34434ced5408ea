package com.google.android.gms.dynamite;

import android.content.Context;

/**
 * Implements a selector which prefers the local version. If no local version is available the
 * remote version is used, if available.
 */
final class RemoteFirstSelector implements Selector {
  /**
   * Version 0 counts as absent. Local is asked first, and remote only when local is 0. If both are
   * 0, source is left untouched.
   */
  @Override
  public final Selection select(Context context, String libraryName, VersionProvider versions) {
    Selection selection = new Selection();
    selection.localVersion = versions.getVersion(context, libraryName, true);
    if (selection.localVersion != 0) {
      // 1 marks local as the source and -1 marks remote.
      selection.source = 1;
    } else {
      selection.remoteVersion = versions.getRemoteVersion(context, libraryName);
      if (selection.remoteVersion != 0) {
        selection.source = -1;
      }
    }
    return selection;
  }
}
