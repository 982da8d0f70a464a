/*
 * Stand-in for the phone's sound output: the one mixer of SilentMixerProvider. It hands out
 * SilentClip lines (any number, any PCM format) and has no ports, target lines or controls.
 * Why: there is no sound card on these machines (see SilentMixerProvider). It also owns the single
 * daemon thread that delivers LineEvents to listeners, asynchronously as the JDK's own mixers do.
 */
package cymeza.melocat.stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

final class SilentMixer implements Mixer {

    static final Mixer.Info INFO = new Info();

    /** The lines offered: clips in any signed or unsigned PCM format. */
    static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[] {
            anyPcm(AudioFormat.Encoding.PCM_SIGNED, false), anyPcm(AudioFormat.Encoding.PCM_SIGNED, true),
            anyPcm(AudioFormat.Encoding.PCM_UNSIGNED, false), anyPcm(AudioFormat.Encoding.PCM_UNSIGNED, true) },
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final LinkedBlockingQueue<Runnable> EVENTS = new LinkedBlockingQueue<Runnable>();

    static {
        Thread dispatcher = new Thread("silent-sound-events") {
            public void run() {
                while (true) {
                    try {
                        EVENTS.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    private final List<SilentClip> openClips = new ArrayList<SilentClip>();
    private boolean open;

    private static AudioFormat anyPcm(AudioFormat.Encoding encoding, boolean bigEndian) {
        int n = AudioSystem.NOT_SPECIFIED;
        return new AudioFormat(encoding, n, n, n, n, n, bigEndian);
    }

    /** Delivers event to a snapshot of listeners on the event thread. */
    static void fire(final LineEvent event, final LineListener[] listeners) {
        if (listeners.length == 0) {
            return;
        }
        EVENTS.add(new Runnable() {
            public void run() {
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].update(event);
                }
            }
        });
    }

    synchronized void clipOpened(SilentClip clip) {
        open = true;
        openClips.add(clip);
    }

    synchronized void clipClosed(SilentClip clip) {
        openClips.remove(clip);
    }

    // Mixer

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { CLIP_INFO };
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** Any request a Clip satisfies (Clip, DataLine, Line), in any format. */
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.getLineClass().isAssignableFrom(Clip.class);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("line not supported by the silent mixer: " + info);
        }
        return new SilentClip(this);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public synchronized Line[] getSourceLines() {
        return openClips.toArray(new Line[openClips.size()]);
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    // Line

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public synchronized void open() {
        open = true;
    }

    public synchronized void close() {
        // Closing the mixer leaves every clip it handed out open and still running, unlike the
        // JDK's mixers, which close their lines when they are closed.
        open = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("control not supported: " + control);
    }

    /**
     * Listeners added to the mixer itself are dropped, so no OPEN or CLOSE event is ever sent for
     * the mixer. The JDK's mixers report their own opening and closing to such listeners.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }

    private static final class Info extends Mixer.Info {
        Info() {
            super("Silent Clip Mixer", "cymeza stubs", "Plays clips silently in real time (no sound card)", "1.0");
        }
    }
}
