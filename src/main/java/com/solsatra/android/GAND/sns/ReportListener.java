/*
 * A response callback tied to one PlayerReporter; each response resumes that reporter's
 * shortTimer, and a success or a 404 status also sets its enabled flag.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

public final class ReportListener implements ResponseCallback {
    private PlayerReporter reporter;

    @Override
    public final void onResponse(ResponseHolder response)
    {
        // The timer always resumes. A success or a 404 ends the one-time set-up.
        reporter.shortTimer.setPaused(false);
        // Any other failed status leaves enabled as it was.
        if (!response.response.failed || response.response.statusCode == 404)
        {
            reporter.shortTimer.enabled = true;
        }
    }
    
    public ReportListener(PlayerReporter playerReportScheduler) {
        reporter = playerReportScheduler;
    }
}
