package javax.microedition.lcdui;

import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

/**
 * Canvas (Displayable): the game's screen, holding the commands shown on it and their listener.
 * Soft keys reach the commands through fire.
 */
public class d {
    private final ArrayList<m> commands = new ArrayList<m>();
    private n listener;

    /** addCommand */
    public void a(m command) {
        if (command != null && !commands.contains(command)) {
            commands.add(command);
        }
    }

    /** removeCommand */
    public void c(m command) {
        commands.remove(command);
    }

    /** setCommandListener */
    public void a(n commandListener) {
        listener = commandListener;
    }

    /** Chooses the command of that type (2 BACK, 4 OK); false when there is none. */
    public boolean fire(int type) {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).type == type && listener != null) {
                listener.b(commands.get(i));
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
