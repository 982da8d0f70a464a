package unnamed;

/**
 * Handles transfer progress notifications from background tasks.
 */
public interface TransferListener
{
    public void onProgress(BackgroundTask task, int current, int total);

    public void onProgressData(BackgroundTask task, int current, int total, Object item);

    public void onResult(BackgroundTask from, Object result);

    public void onError(BackgroundTask from, Throwable error);
}
