package javax.microedition.lcdui;

import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

/**
 * Canvas (Displayable): the game's screen, holding the commands shown on it and their listener.
 * Soft keys reach the commands through fire.
 */
public class Canvas {
    private final ArrayList<Command> commands = new ArrayList<Command>();
    private CommandListener listener;

    public void addCommand(Command command) {
        if (command != null && !commands.contains(command)) {
            commands.add(command);
        }
    }

    public void removeCommand(Command command) {
        commands.remove(command);
    }

    public void setCommandListener(CommandListener commandListener) {
        listener = commandListener;
    }

    /** Chooses the command of that type (2 BACK, 4 OK); false when there is none. */
    public boolean fire(int type) {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).type == type && listener != null) {
                listener.commandAction(commands.get(i));
                return true;
            }
        }
        return false;
    }

    public static float getScaleX() {
        return GLLib.getScaleX();
    }

    public static float getScaleY() {
        return GLLib.getScaleY();
    }
}
