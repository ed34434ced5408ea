/*
 * Holds a command's type and target id, set by AnimationReader.
 */
package com.solsatra.gllib.animation;

public final class Command {
    int type, targetId;
    
    public Command(Bone bone) {}
}
