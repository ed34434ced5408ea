// Stand-in for Google Play services' source of module versions (remote module and local copy).
package com.google.android.gms.dynamite;

import android.content.Context;

interface VersionProvider {
    int getRemoteVersion(Context context, String libraryName);

    int getVersion(Context context, String libraryName, boolean allowRemote);
}
