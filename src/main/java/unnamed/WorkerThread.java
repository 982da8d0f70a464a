package unnamed;

import java.util.Vector;

/**
 * Simple task processing thread.
 */
public final class WorkerThread implements Runnable {

	/** Thread used to run task processing loop. */
	private final Thread thread;

	/** Queue of tasks to be performed. */
	private final Vector tasks;

	/** Worker thread state. */
	private int state;

	/**
	 * Constructor.
	 */
	public WorkerThread() {
		thread = new Thread(this);
		tasks = new Vector();
		state = WorkerThread.IDLE;
	}

	/**
	 * Add new task to the queue.
	 */
	public void post(Runnable task) {
		synchronized (tasks) {
			tasks.addElement(task);
			tasks.notifyAll();
		}
	}

	/**
	 * Start worker thread.
	 */
	public void start() {
		synchronized (tasks) {
			state = WorkerThread.RUNNING;
			// Thread.start can only be called once; a second start call throws.
			thread.start();
		}
	}

	/**
	 * Pause worker thread.
	 */
	public void pause() {
		synchronized (tasks) {
			// Setting the state to PAUSED will cause the thread to block
			// after the current thread has finished processing the current
			// task.
			state = WorkerThread.PAUSED;
		}
	}

	/**
	 * Unpause worker thread.
	 */
	public void resume() {
		synchronized (tasks) {
			state = WorkerThread.RUNNING;
			tasks.notifyAll();
		}
	}

	/**
	 * Stop worker thread.
	 */
	public void stop() {
		synchronized (tasks) {
			state = WorkerThread.STOPPED;
			tasks.notifyAll();
		}
	}

	/**
	 * Thread processing loop.
	 */
	public void run() {
		while (state != WorkerThread.STOPPED) {
			try {
				Runnable task = null;
				synchronized (tasks) {
					// Waits while paused, idle, or running with an empty queue; the loop re-checks
					// after each wakeup because notifyAll also fires for state changes.
					while (state != WorkerThread.STOPPED
							&& (state != WorkerThread.RUNNING || tasks.isEmpty())) {
						tasks.wait();
					}
					// A stop during the wait skips taking a task, so queued tasks are left unrun.
					if (state == WorkerThread.RUNNING) {
						task = (Runnable)tasks.elementAt(0);
						tasks.removeElementAt(0);
					}
				}
				if (task != null) {
					// Runs outside the lock so post, pause and stop never block on a long task.
					task.run();
				}
			} catch (Throwable t) {
				// Any task failure is printed and the loop carries on with the next task.
				t.printStackTrace();
			}
		}
	}

	/** Thread is idle. */
	private static final int IDLE = 0;

	/** Thread is running, waiting for tasks etc. */
	private static final int RUNNING = 1;

	/** Thread can be resumed. */
	private static final int PAUSED = 2;

	/** Thread was stopped. */
	private static final int STOPPED = 3;
}
