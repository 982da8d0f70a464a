/*
 * Holds one shared Command object per action, each labelled from Messages, so screens can add the
 * same instances and recognise them by identity when a command fires. All of them are built when
 * the class loads, so Messages must be able to supply every label by then.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Contains global commands.
 */
public final class Commands
{
    private Commands() {}
    
    public static final Command options = new Command(Messages.getText("FN_OPTIONS"), Command.SCREEN, 1);
    public static final Command select = new Command(Messages.getText("FN_SELECT"), Command.SCREEN, 1);
    public static final Command ok = new Command(Messages.getText("FN_OK"), Command.SCREEN, 1);
    public static final Command yes = new Command(Messages.getText("FN_YES"), Command.SCREEN, 1);
    public static final Command retry = new Command(Messages.getText("FN_RETRY"), Command.SCREEN, 1);
    /**
     * Typed CANCEL rather than SCREEN, so the device may place it with the negative or dismissing
     * actions.
     */
    public static final Command no = new Command(Messages.getText("FN_NO"), Command.CANCEL, 1);
    public static final Command back = new Command(Messages.getText("FN_BACK"), Command.BACK, 1);
    public static final Command exit = new Command(Messages.getText("FN_EXIT"), Command.EXIT, 1);
    public static final Command cancel = new Command(Messages.getText("FN_CANCEL"), Command.CANCEL, 1);

    static {
        new Command(Messages.getText("FN_ACCEPT"), Command.SCREEN, 1);
    }

    public static final Command play = new Command(Messages.getText("FN_PLAY"), Command.SCREEN, 1);
    public static final Command pause = new Command(Messages.getText("FN_PAUSE"), Command.SCREEN, 1);
    public static final Command clear = new Command(Messages.getText("FN_CLEAR"), Command.BACK, 1);
    /**
     * Same label and type as clear, but a separate object, so a handler comparing by identity can
     * tell the two apart.
     */
    public static final Command clearAll = new Command(Messages.getText("FN_CLEAR"), Command.BACK, 1);
    public static final Command home = new Command(Messages.getText("FN_HOME"), Command.BACK, 1);
    /**
     * Next and previous are typed BACK, so the device may map them to its back key position rather
     * than to a menu.
     */
    public static final Command next = new Command(Messages.getText("FN_NEXT"), Command.BACK, 1);
    public static final Command previous = new Command(Messages.getText("FN_PREVIOUS"), Command.BACK, 1);
    public static final Command more = new Command(Messages.getText("FN_MORE"), Command.SCREEN, 1);
    public static final Command player = new Command(Messages.getText("FN_PLAYER"), Command.SCREEN, 1);
    public static final Command done = new Command(Messages.getText("FN_DONE"), Command.BACK, 1);
}
