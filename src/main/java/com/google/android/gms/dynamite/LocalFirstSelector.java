package com.google.android.gms.dynamite;

import android.content.Context;

/**
 * Implements a selector which prefers the remote version. If no remote version is available the
 * local version is used, if available.
 */
final class LocalFirstSelector implements Selector {
  /**
   * Remote is asked first, and local only when remote is 0. If both are 0, source is left
   * untouched, and the other version stays unqueried.
   */
  @Override
  public final Selection select(Context context, String libraryName, VersionProvider versions) {
    Selection selection = new Selection();
    selection.remoteVersion = versions.getRemoteVersion(context, libraryName);
    if (selection.remoteVersion != 0) {
      selection.source = -1;
    } else {
      selection.localVersion = versions.getVersion(context, libraryName, true);
      if (selection.localVersion != 0) {
        selection.source = 1;
      }
    }
    return selection;
  }
}
