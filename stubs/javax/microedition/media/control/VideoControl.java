/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 lacks: only
 * the members ContentPlayer calls. No MicroEmulator player hands one out, so
 * ContentPlayer's video path ends in its own error panel there.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}
