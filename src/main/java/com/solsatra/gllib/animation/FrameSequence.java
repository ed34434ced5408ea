/*
 * Built from a sequence's flat list of curves and tracks plus its duration.
 */
package com.solsatra.gllib.animation;

import java.util.ArrayList;

public final class FrameSequence {
    public FrameSequence(ArrayList<Object> frames, int duration) {}
}
