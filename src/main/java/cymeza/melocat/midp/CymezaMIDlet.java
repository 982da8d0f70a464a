/*
 * Starts the client controller on the MIDlet's first start, resumes it on later starts, and pauses
 * or stops it with the MIDlet's lifecycle. A failed start shows an error alert, and dismissing
 * that alert exits the application.
 */
package cymeza.melocat.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ClientController;
import unnamed.MidpDevice;

public final class CymezaMIDlet extends MIDlet implements CommandListener {

    private ClientController engine;

    public final void startApp() {
        // A null controller means this is a first start or that an earlier start failed, so a new
        // one is built; otherwise the platform is resuming after pauseApp.
        if (engine == null) {
        	try {
	            engine = new ClientController(new MidpDevice(this));
	            engine.start();
        	} catch (Exception e) {
        		engine = null;
        		Alert a = new Alert("Error", e.toString(),
        				null, AlertType.ERROR);
        		a.setTimeout(Alert.FOREVER);
        		a.setCommandListener(this);
        		Display.getDisplay(this).setCurrent(a);
        	}
        } else {
        	engine.resume();
        }
    }

    public final void pauseApp() {
        if (engine != null)
            engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null)
            engine.stop();
    }
    
	public final void commandAction(Command c, Displayable d) {
		notifyDestroyed();
	}
}
