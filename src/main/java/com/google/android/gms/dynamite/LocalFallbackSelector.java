package com.google.android.gms.dynamite;

import android.content.Context;

/**
 * Implements a selector which uses the highest version available. The local version is queried
 * with a different flag depending on whether a remote version is present.
 */
final class LocalFallbackSelector implements Selector {
  /**
   * The flag passed for the local version depends on the remote result: false when remote is
   * nonzero, true when it is 0. Ties go to remote.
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
    // Both 0 means nothing is available. Remote 4 with local 7 picks local (1).
    if (selection.remoteVersion == 0 && selection.localVersion == 0) {
      selection.source = 0;
    } else if (selection.remoteVersion >= selection.localVersion) {
      selection.source = -1;
    } else {
      selection.source = 1;
    }
    return selection;
  }
}
