/*
 * Callbacks a background task uses to report progress, progress with an item, a final result or a
 * failure, each naming the task.
 */
package unnamed;

/**
 * Handles transfer progress notifications from background tasks.
 */
public interface TransferListener
{
    public void onProgress(AsyncTask task, int current, int total);

    public void onProgressData(AsyncTask task, int current, int total, Object item);

    public void onResult(AsyncTask from, Object result);

    public void onError(AsyncTask from, Throwable error);
}
