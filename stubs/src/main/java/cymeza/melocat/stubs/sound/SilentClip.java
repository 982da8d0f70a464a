/*
 * Stand-in for the phone's sound output: a javax.sound.sampled.Clip that plays silently.
 * Why: there is no sound card on these machines (see SilentMixerProvider), and MicroEmulator's
 * SampledAudioPlayer plays audio/x-wav through a Clip: it opens it with the audio, adds itself as
 * LineListener, calls start(), and on the STOP event closes the player and sends END_OF_MEDIA.
 * This clip keeps the audio, and while started its position advances with the wall clock at the
 * format's frame rate; at the end of the audio (after any loops) it stops by itself. OPEN, START,
 * STOP and CLOSE LineEvents go to listeners on the mixer's event thread, as with the JDK's mixers.
 */
package cymeza.melocat.stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

final class SilentClip implements Clip {

    private static final long ENDLESS = Long.MAX_VALUE;

    private final SilentMixer mixer;
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private final Object lock = new Object();

    // guarded by lock
    private boolean open;
    private boolean running;
    private AudioFormat format;
    private int bufferSize;
    private int frameLength;
    private float frameRate;
    private long position;          // frame position while stopped, or at the start of the current run
    private int loopStart;
    private int loopEnd = -1;
    private int generation;         // bumped whenever a run ends or is replaced
    // the current run
    private long runStartNanos;
    private int runLoops;           // loops still to do at the start of the run; LOOP_CONTINUOUSLY = endless
    private long runTotal;          // frames the run lasts, or ENDLESS

    SilentClip(SilentMixer mixer) {
        this.mixer = mixer;
    }

    // Clip

    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
        // Only the format and bufferSize are kept: the bytes in data and the offset are never
        // read, whereas the JDK's clips copy the audio out of data from offset on. A null data
        // array is accepted here, and open(AudioInputStream) relies on that.
        synchronized (lock) {
            if (open) {
                throw new IllegalStateException("clip already open");
            }
            int frameSize = frameSize(format);
            this.format = format;
            this.bufferSize = bufferSize;
            this.frameLength = bufferSize / frameSize;
            float rate = format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
            this.frameRate = rate > 0 ? rate : 8000f;
            this.position = 0;
            this.loopStart = 0;
            this.loopEnd = -1;
            this.open = true;
        }
        mixer.clipOpened(this);
        fire(LineEvent.Type.OPEN, 0);
    }

    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        AudioFormat format = stream.getFormat();
        byte[] buffer = new byte[frameSize(format) * 1024];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int n;
        while ((n = stream.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        // The samples themselves are not needed: nothing is heard.
        open(format, null, 0, data.size());
    }

    public int getFrameLength() {
        synchronized (lock) {
            return open ? frameLength : AudioSystem.NOT_SPECIFIED;
        }
    }

    public long getMicrosecondLength() {
        synchronized (lock) {
            return open ? (long) (frameLength * 1000000.0 / frameRate) : AudioSystem.NOT_SPECIFIED;
        }
    }

    public void setFramePosition(int frames) {
        synchronized (lock) {
            long target = Math.max(0, Math.min(frames, frameLength));
            if (running) {
                beginRun(target, runLoops);
            } else {
                position = target;
            }
        }
    }

    public void setMicrosecondPosition(long microseconds) {
        int frames;
        synchronized (lock) {
            frames = (int) Math.min(Integer.MAX_VALUE, (long) (microseconds * (double) frameRate / 1000000.0));
        }
        setFramePosition(frames);
    }

    public void setLoopPoints(int start, int end) {
        synchronized (lock) {
            if (start < 0 || start >= Math.max(frameLength, 1) || (end != -1 && (end < start || end >= frameLength))) {
                throw new IllegalArgumentException("invalid loop points " + start + ".." + end);
            }
            loopStart = start;
            loopEnd = end;
        }
    }

    public void loop(int count) {
        boolean wasRunning;
        long at;
        synchronized (lock) {
            if (!open) {
                return;
            }
            wasRunning = running;
            at = currentPosition();
            beginRun(at, count);
        }
        if (!wasRunning) {
            fire(LineEvent.Type.START, at);
        }
    }

    // DataLine

    public void start() {
        long at;
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            at = position;
            beginRun(at, 0);
        }
        fire(LineEvent.Type.START, at);
    }

    public void stop() {
        long at;
        synchronized (lock) {
            if (!running) {
                return;
            }
            at = endRun();
        }
        fire(LineEvent.Type.STOP, at);
    }

    public void drain() {
        synchronized (lock) {
            while (open && running && runTotal != ENDLESS) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void flush() {
        // a clip holds no queued data to discard
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        synchronized (lock) {
            return format != null ? format : new AudioFormat(44100f, 16, 2, true, false);
        }
    }

    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    public int available() {
        return 0;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getLongFramePosition() {
        synchronized (lock) {
            return currentPosition();
        }
    }

    public long getMicrosecondPosition() {
        synchronized (lock) {
            return (long) (currentPosition() * 1000000.0 / (frameRate > 0 ? frameRate : 8000f));
        }
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    // Line

    public Line.Info getLineInfo() {
        synchronized (lock) {
            return format != null ? new DataLine.Info(Clip.class, format) : SilentMixer.CLIP_INFO;
        }
    }

    public void open() throws LineUnavailableException {
        throw new IllegalArgumentException("a Clip is opened with its audio: open(AudioInputStream) or open(format, data, offset, size)");
    }

    public void close() {
        boolean wasRunning;
        long at;
        synchronized (lock) {
            if (!open) {
                return;
            }
            wasRunning = running;
            at = running ? endRun() : position;
            open = false;
            lock.notifyAll();
        }
        mixer.clipClosed(this);
        if (wasRunning) {
            fire(LineEvent.Type.STOP, at);
        }
        fire(LineEvent.Type.CLOSE, at);
    }

    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    public Control[] getControls() {
        // There are no controls, so a request for a gain or mute control through getControl throws
        // IllegalArgumentException here, while the JDK's PCM clips offer master gain and mute
        // controls.
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("control not supported: " + control);
    }

    public void addLineListener(LineListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // playing

    /** Starts (or restarts) a run at frame from, with loops loops; a timer thread ends it. Holds lock. */
    private void beginRun(long from, int loops) {
        generation++;
        running = true;
        position = from;
        runLoops = loops;
        runStartNanos = System.nanoTime();
        long end = loopEndExclusive();
        long segment = end - loopStart;
        if (loops == 0 || from >= end || segment <= 0) {
            runLoops = 0;
            runTotal = Math.max(0, frameLength - from);
        } else if (loops == LOOP_CONTINUOUSLY) {
            runTotal = ENDLESS;
        } else {
            runTotal = (end - from) + (long) loops * segment + (frameLength - end);
        }
        lock.notifyAll();
        final int myGeneration = generation;
        Thread timer = new Thread("silent-clip") {
            public void run() {
                play(myGeneration);
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    /** Ends the current run where it is now; returns that position. Holds lock. */
    private long endRun() {
        position = currentPosition();
        running = false;
        generation++;
        lock.notifyAll();
        return position;
    }

    /** The timer of one run: waits out the run's length, then stops the clip and fires STOP. */
    private void play(int myGeneration) {
        long at;
        synchronized (lock) {
            while (true) {
                if (myGeneration != generation || !running) {
                    return;
                }
                long played = playedFrames();
                if (runTotal != ENDLESS && played >= runTotal) {
                    position = positionAfter(runTotal);
                    running = false;
                    generation++;
                    lock.notifyAll();
                    at = position;
                    break;
                }
                long waitMillis = runTotal == ENDLESS ? 1000
                        : Math.max(1, (long) Math.ceil((runTotal - played) * 1000.0 / frameRate));
                try {
                    lock.wait(waitMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        fire(LineEvent.Type.STOP, at);
    }

    private long playedFrames() {
        return (long) ((System.nanoTime() - runStartNanos) * (double) frameRate / 1e9);
    }

    private long currentPosition() {
        if (!running) {
            return position;
        }
        long played = playedFrames();
        return positionAfter(runTotal == ENDLESS ? played : Math.min(played, runTotal));
    }

    /** The frame position after played frames of the current run (which began at position). */
    private long positionAfter(long played) {
        long from = position;
        if (runLoops == 0) {
            return Math.min(frameLength, from + played);
        }
        long end = loopEndExclusive();
        long segment = end - loopStart;
        if (played < end - from) {
            return from + played;
        }
        played -= end - from;
        if (runLoops == LOOP_CONTINUOUSLY || played < (long) runLoops * segment) {
            return loopStart + played % segment;
        }
        played -= (long) runLoops * segment;
        return Math.min(frameLength, end + played);
    }

    private long loopEndExclusive() {
        return loopEnd == -1 ? frameLength : loopEnd + 1;
    }

    private static int frameSize(AudioFormat format) {
        int size = format.getFrameSize();
        if (size <= 0 && format.getSampleSizeInBits() > 0 && format.getChannels() > 0) {
            size = (format.getSampleSizeInBits() + 7) / 8 * format.getChannels();
        }
        return size > 0 ? size : 1;
    }

    private void fire(LineEvent.Type type, long at) {
        LineListener[] snapshot;
        synchronized (listeners) {
            snapshot = listeners.toArray(new LineListener[listeners.size()]);
        }
        SilentMixer.fire(new LineEvent(this, type, at), snapshot);
    }
}
