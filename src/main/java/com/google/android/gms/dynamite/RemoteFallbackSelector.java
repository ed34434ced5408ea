package com.google.android.gms.dynamite;

import android.content.Context;

/**
 * Implements a selector which uses the highest version available. The local version is queried
 * with a different flag depending on whether a remote version is present.
 */
final class RemoteFallbackSelector implements Selector {
  /**
   * As with the other fallback, the local query flag is false when remote is nonzero and true when
   * it is 0. Ties go to local here.
   */
  @Override
  public final Selection select(Context context, String libraryName, VersionProvider versions) {
    Selection selection = new Selection();
    selection.remoteVersion = versions.getRemoteVersion(context, libraryName);
    if (selection.remoteVersion != 0) {
      selection.localVersion = versions.getVersion(context, libraryName, false);
    } else {
      selection.localVersion = versions.getVersion(context, libraryName, true);
    }
    // Remote 7 with local 4 picks remote (-1). Both 0 gives 0.
    if (selection.remoteVersion == 0 && selection.localVersion == 0) {
      selection.source = 0;
    } else if (selection.localVersion >= selection.remoteVersion) {
      selection.source = 1;
    } else {
      selection.source = -1;
    }
    return selection;
  }
}
