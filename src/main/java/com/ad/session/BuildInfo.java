package com.ad.session;

/**
 * Process-wide holder; version and vendor are fixed values returned by static getters.
 */
public final class BuildInfo {
    private static final BuildInfo instance = new BuildInfo();
    public String name;

    public static BuildInfo getInstance() {
        return instance;
    }

    public static String getVersion() {
        return "3.0.0";
    }
    
    public static String getVendor() {
        return "northwind";
    }
}
