// Stand-in for Google Play services' unlock-achievement call for a client.
package com.google.android.gms.internal.c;

import com.google.android.gms.common.api.g;

public final class f {
    final String achievementId;
    final g client;

    public f(String id, g apiClient, String tag) {
        this.achievementId = id;
        this.client = apiClient;
    }
}
