/*
 * Stand-in for the MMAPI (JSR-135) interface javax.microedition.media.control.VideoControl.
 * Why: MicroEmulator 2.0.4 has no VideoControl at all, yet StreamScreen casts getControl("VideoControl")
 * to it. Only the members StreamScreen calls are declared (initDisplayMode, which the spec inherits
 * from GUIControl, is declared here directly). The host's players return null from getControl, so
 * nothing implements this at run time; the class only has to exist.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode rendering the video straight onto a Canvas (JSR-135 value). */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();
}
