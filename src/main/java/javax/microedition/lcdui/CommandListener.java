package javax.microedition.lcdui;

/**
 * CommandListener: told when one of the canvas commands is chosen.
 */
public interface CommandListener {
    void commandAction(Command command);
}
