package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base for every displayed screen; each instance binds to the single MainCanvas when constructed,
 * so a subclass created before that canvas exists would hold whatever getInstance returns at that
 * moment.
 */
public abstract class Screen {

    /** Screen index. */
    public int index;

    /** Reference to main canvas. */
    public final MainCanvas canvas;

    /**
     * Initialise screen.
     */
    public Screen() {
        // Final field set once here, so subclasses reach the canvas without passing it in.
        this.canvas = MainCanvas.getInstance();
    }

    /**
     * Make this screen active.
     */
    public abstract void attach();

    /**
     * Paint screen.
     */
    public abstract void paint(Graphics g);

    /**
     * Screen is about to disappear - it should remove any optional
     * stuff from OSD.
     */
    public void onHide() {
        // Do nothing.
    }

    /**
     * Screen has been made active, update OSD and other stuff that
     * requires updating every time its shown.
     */
    public void onShow() {
        // Do nothing.
    }

    /**
     * Key event received.
     */
    public void onKey(int key) {
        // Do nothing.
    }

    /**
     * Command event received.
     */
    public void onCommand(Command cmd) {
        // Do nothing.
    }

    /**
     * Lay out screen contents for the given width and height.
     */
    public void onSizeChanged(int width, int height) {
        // Do nothing.
    }
}
