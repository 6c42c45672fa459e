package com.al.game.events;

import java.util.Vector;

/**
 * Provides a simple mechanism to assemble threads. The WorkerThread can be
 * thought of as a bucket of 0 or 1 items. Setting an item to the bucket will
 * cause it to be picked up immediately and executed. A future attempt to load
 * the bucket without that item consumed will result in an eviction.
 * 
 */
public class WorkerThread extends Thread {

	private static final int POOL_SIZE = 16;

	public static final int WORKER_IDLE = 0;

	public static final int WORKER_BUSY = 1;

	public static final int WORKER_WAITING = 2;

	public static final int WORKER_STOPPED = 3;

	public static final int WORKER_DONE = 4;

	public static final int WORKER_ERROR = 5;

	public static final int WORKER_TIMEOUT = 6;

	private static final Vector workers;

	static {
		workers = new Vector();
		// setSize fills the pool with nulls, so getWorker can create on demand for indexes 0..15;
		// other indexes throw.
		workers.setSize(POOL_SIZE);
	}

	/** Flag to stop execution. */
	private volatile boolean stopRequested = false;

	/** Current task of the thread. */
	private Runnable currentTask;

	private WorkerThread() {
		super();
	}

	/**
	 * The flag is set before the notify, so a waiting worker sees it as soon as it wakes.
	 */
	private void requestStop() {
		stopRequested = true;
		synchronized (this) {
			notifyAll();
		}
	}

	private synchronized Runnable takeTask() {
		return this.currentTask;
	}

	/**
	 * Replaces a task not yet taken, which is the eviction described above, and wakes the worker.
	 */
	private synchronized void setTask(Runnable task) {
		this.currentTask = task;
		this.notifyAll();
	}

	public final void run() {
		while (!stopRequested) {
			Runnable task = null;
			while (!stopRequested && (task = takeTask()) == null) {
				synchronized (this) {
					try {
						// look again under the lock: a task or stop set since takeTask is not missed
						if (!stopRequested && this.currentTask == null) {
							wait();
						}
					} catch (final InterruptedException ex) {
						System.err.println(ex);
					}
				}
			}
			// Reached with no task only when a stop was requested.
			if (task == null) {
				continue;
			}
			task.run();
			synchronized (this) {
				// Cleared only if unchanged, so a task set while this one ran is kept and runs
				// next.
				if (task == this.currentTask) {
					this.currentTask = null;
				}
			}
		}
	}

	public final void execute(Runnable task) {
		setTask(task);
	}

	/**
	 * @param i
	 *            The index
	 * @return The worker for this specific index.
	 */
	public static synchronized WorkerThread getWorker(int i) {
		WorkerThread worker = (WorkerThread) workers.elementAt(i);
		if (worker == null) {
			worker = new WorkerThread();
			workers.setElementAt(worker, i);
			worker.start();
		}
		return worker;
	}

	/**
	 * Empties every slot so later getWorker calls start fresh threads. A task already running
	 * finishes before its worker stops.
	 */
	public static synchronized void stopAll() {
		for (int i = 0; i < workers.size(); i++) {
			WorkerThread worker = (WorkerThread) workers.elementAt(i);
			if (worker != null) {
				worker.requestStop();
			}
			workers.setElementAt(null, i);
		}
	}

}
