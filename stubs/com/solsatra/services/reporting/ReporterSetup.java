// Stand-in for the set-up call of the publisher's offline web-page SDK (the CRM pop-up pages).
package com.solsatra.services.reporting;

public final class ReporterSetup {
    private ReporterSetup() {
    }

    /** Makes the SDK's single instance; configure and registerViewport then go to it. */
    public static void init() {
        ErrorReporter.getInstance();
    }
}
