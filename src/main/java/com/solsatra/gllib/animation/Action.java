/*
 * Groups an action's commands with the index of its active command.
 */
package com.solsatra.gllib.animation;

import java.util.ArrayList;

public final class Action {
    int activeIndex;
    
    ArrayList<Command> commands = new ArrayList<Command>();
}
