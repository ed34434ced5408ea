/*
 * Requests each URL in the vector in order on its own thread, passing 10 to AdUtils.requestUrl and
 * skipping any request that throws.
 */
package com.solsatra.glads;

import java.util.Vector;

final class TrackingUrlThread extends Thread {
    private Vector urls;

    TrackingUrlThread(ProgrammaticConfig config, Vector v) {
        super();
        urls = v;
    }

    public void run() {
        for (int i = 0; i < urls.size(); i++) {
            try {
                AdUtils.requestUrl((String) urls.elementAt(i), 10);
            } catch (Exception ex) {
            }
        }
    }
}
