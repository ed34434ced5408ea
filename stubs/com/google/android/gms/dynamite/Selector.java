// Stand-in for Google Play services' module-version selection strategy (dynamite), whose
// implementations are in the tree.
package com.google.android.gms.dynamite;

import android.content.Context;

interface Selector {
    Selection select(Context context, String libraryName, VersionProvider versions);
}
