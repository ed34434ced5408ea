// Stand-in for the VAST ad kit's tracking event names (those of the VAST <Tracking event=...>).
package com.solsatra.glads.vast.model;

public enum TRACKING_EVENTS_TYPE {
    creativeView, start, midpoint, firstQuartile, thirdQuartile, complete, mute, unmute, pause, rewind, resume,
    fullscreen, expand, collapse, acceptInvitation, close
}
