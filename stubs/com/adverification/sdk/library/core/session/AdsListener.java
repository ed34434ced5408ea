// Stand-in for the ad-viewability SDK's partner context given when a session is opened.
package com.adverification.sdk.library.core.session;

public final class AdsListener {
    final String partnerVersion;

    public AdsListener(String partnerVersion) {
        this.partnerVersion = partnerVersion;
    }
}
