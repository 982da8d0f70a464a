/*
 * Passes each TransferListener callback on to the delegate by way of platform.runOnUi, so callers
 * such as AsyncTask.run on a timer thread never call the delegate directly. Each method packs its
 * arguments into one payload object and wraps it in a new Runnable tagged with a kind number. That
 * Runnable's switch unpacks the payload by kind: 0 is progress, 1 is progress with data, 2 is a
 * result and 3 is an error. It then calls the matching delegate method. When each Runnable runs is
 * decided by runOnUi.
 */
package unnamed;

public final class CallbackDispatcher implements TransferListener {
    public final TransferListener delegate;
    private final MidpDevice platform;

    public CallbackDispatcher(MidpDevice platform, TransferListener delegate) {
        this.platform = platform;
        this.delegate = delegate;
    }

    public final void onProgress(final AsyncTask sourceTask, final int progress, final int total) {
        // Progress and total go into a fresh two-element array because the Runnable carries a
        // single payload object. Each call gets its own array, so a later callback cannot
        // overwrite the values of one still waiting to run.
        final int[] values = {progress, total};

        // Every call builds its own Runnable, so pending callbacks never share task or payload
        // references.
        platform.runOnUi(new Runnable() {
            private final int kind;
            private final AsyncTask task;
            private final Object payload;
            private final CallbackDispatcher dispatcher;

            {
                // kind 0 selects the onProgress branch, which reads the pair back as payload[0]
                // and payload[1].
                this.dispatcher = CallbackDispatcher.this;
                this.kind = 0;
                this.task = sourceTask;
                this.payload = values;
            }

            public final void run() {
                switch (kind) {
                    case 0:
                        int[] progressPayload = (int[]) payload;
                        dispatcher.delegate.onProgress(task, progressPayload[0], progressPayload[1]);
                        break;

                    case 1:
                        Object[] dataPayload = (Object[]) payload;
                        int[] progressParts = (int[]) dataPayload[0];
                        dispatcher.delegate.onProgressData(task, progressParts[0], progressParts[1], dataPayload[1]);
                        break;

                    case 2:
                        dispatcher.delegate.onResult(task, payload);
                        break;

                    case 3:
                        dispatcher.delegate.onError(task, (Throwable) payload);
                        break;
                }
            }
        });
    }

    public final void onProgressData(final AsyncTask sourceTask, final int progress, final int total, final Object data) {
        final int[] progressParts = {progress, total};
        // The payload is packed as {int[]{progress, total}, data}. Case 1 reads element 0 as the
        // int pair and element 1 as the data object, which may be null.
        final Object[] packed = {progressParts, data};

        platform.runOnUi(new Runnable() {
            private final int kind;
            private final AsyncTask task;
            private final Object payload;
            private final CallbackDispatcher dispatcher;

            {
                this.dispatcher = CallbackDispatcher.this;
                // kind 1 selects the onProgressData branch.
                this.kind = 1;
                this.task = sourceTask;
                this.payload = packed;
            }

            public final void run() {
                switch (kind) {
                    case 0:
                        int[] values = (int[]) payload;
                        dispatcher.delegate.onProgress(task, values[0], values[1]);
                        break;

                    case 1:
                        Object[] dataPayload = (Object[]) payload;
                        int[] progressData = (int[]) dataPayload[0];
                        dispatcher.delegate.onProgressData(task, progressData[0], progressData[1], dataPayload[1]);
                        break;

                    case 2:
                        dispatcher.delegate.onResult(task, payload);
                        break;

                    case 3:
                        dispatcher.delegate.onError(task, (Throwable) payload);
                        break;
                }
            }
        });
    }

    public final void onResult(final AsyncTask sourceTask, final Object result) {
        platform.runOnUi(new Runnable() {
            private final int kind;
            private final AsyncTask task;
            private final Object payload;
            private final CallbackDispatcher dispatcher;

            {
                this.dispatcher = CallbackDispatcher.this;
                // kind 2 passes the result to onResult unchanged, including null.
                this.kind = 2;
                this.task = sourceTask;
                this.payload = result;
            }

            public final void run() {
                switch (kind) {
                    case 0:
                        int[] values = (int[]) payload;
                        dispatcher.delegate.onProgress(task, values[0], values[1]);
                        break;

                    case 1:
                        Object[] dataPayload = (Object[]) payload;
                        int[] nested = (int[]) dataPayload[0];
                        dispatcher.delegate.onProgressData(task, nested[0], nested[1], dataPayload[1]);
                        break;

                    case 2:
                        dispatcher.delegate.onResult(task, payload);
                        break;

                    case 3:
                        // The cast cannot fail for kind 3 because the payload is always the
                        // Throwable given to onError.
                        dispatcher.delegate.onError(task, (Throwable) payload);
                        break;
                }
            }
        });
    }

    public final void onError(final AsyncTask sourceTask, final Throwable error) {
        platform.runOnUi(new Runnable() {
            private final int kind;
            private final AsyncTask task;
            private final Object payload;
            private final CallbackDispatcher dispatcher;

            {
                this.dispatcher = CallbackDispatcher.this;
                // kind 3 selects the onError branch, with the error stored as the payload.
                this.kind = 3;
                this.task = sourceTask;
                this.payload = error;
            }

            public final void run() {
                switch (kind) {
                    case 0:
                        int[] values = (int[]) payload;
                        dispatcher.delegate.onProgress(task, values[0], values[1]);
                        break;

                    case 1:
                        Object[] dataPayload = (Object[]) payload;
                        int[] nested = (int[]) dataPayload[0];
                        dispatcher.delegate.onProgressData(task, nested[0], nested[1], dataPayload[1]);
                        break;

                    case 2:
                        dispatcher.delegate.onResult(task, payload);
                        break;

                    case 3:
                        dispatcher.delegate.onError(task, (Throwable) payload);
                        break;
                }
            }
        });
    }
}
