// Stand-in for Google Play services' call status (bjs is the status code).
package com.google.android.gms.common.api;

public final class Status {
    public final int bjs;

    public Status(int statusCode) {
        this.bjs = statusCode;
    }
}
