/*
 * Base for work run as a java.util.TimerTask. run calls the subclass's compute and passes its
 * value to listener.onResult. A Throwable from compute, or from onResult itself, goes to
 * listener.onError.
 */
package unnamed;

import java.util.TimerTask;

public abstract class AsyncTask extends TimerTask {
    public final TransferListener listener;
    public volatile boolean cancelled;
    public final MidpDevice platform;
    public boolean background;

    public abstract Object compute() throws Exception;

    public AsyncTask(MidpDevice platform, TransferListener listener) {
        if (platform == null || listener == null)
            throw new NullPointerException();

        this.platform = platform;
        this.listener = listener;
    }

    public final boolean cancel() {
        // The flag is set before TimerTask.cancel because that call does not stop a compute
        // already running. compute has to poll cancelled to end early.
        cancelled = true;
        return super.cancel();
    }

    public final void run() {
        try {
            listener.onResult(this, compute());
        } catch (Throwable t) {
            listener.onError(this, t);
        }
    }
}
