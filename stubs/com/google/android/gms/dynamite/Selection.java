// Stand-in for Google Play services' module-version selection result: the two versions seen and
// the chosen source (-1 remote, 1 local, 0 none).
package com.google.android.gms.dynamite;

final class Selection {
    int remoteVersion;
    int localVersion;
    int source;
}
