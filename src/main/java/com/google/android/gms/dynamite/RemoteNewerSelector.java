/*
 * Queries the remote version and the local version (with flag true), stores both in a Selection,
 * and sets its source from the comparison.
 */
package com.google.android.gms.dynamite;

import android.content.Context;

/** Implements a selector which uses the highest version available. */
final class RemoteNewerSelector implements Selector {
  @Override
  public final Selection select(Context context, String libraryName, VersionProvider versions) {
    Selection selection = new Selection();
    selection.remoteVersion = versions.getRemoteVersion(context, libraryName);
    selection.localVersion = versions.getVersion(context, libraryName, true);
    // Source 0 when both are 0; a tie goes to local, e.g. remote 5, local 5 gives 1, while remote
    // 6 gives -1.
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
