/*
 * Pairs a link string with a flag for opening it externally.
 */
package com.solsatra.glads;

final class LinkInfo {
    public String link;
    public boolean openExternally;

    public LinkInfo(String l, boolean openExt) {
        link = l;
        openExternally = openExt;
    }
}
