/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Runs queued tasks in the order they were added on a fixed number of daemon worker threads.
 */
public class BackgroundWorkController {
	private static Logger log = Logger.getLogger(BackgroundWorkController.class.getName());

	/**
	 * A unit of background work. execute runs on a worker; its result goes to onTaskDone, and
	 * any exception it throws goes to onTaskFail.
	 */
	public interface Task<T> {
		T execute() throws Exception;

		void onTaskDone(T result);

		void onTaskFail(Exception ex);
	}

	private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
	private final Thread[] workers;
	private final boolean swingCallbacks;
	private final AtomicInteger running = new AtomicInteger();

	/**
	 * The second argument is taken as every caller passes it; this stand-in gives it no meaning.
	 */
	public BackgroundWorkController(int numOfWorkers, int unused) {
		this(numOfWorkers, unused, false);
	}

	/**
	 * With swingCallbacks, onTaskDone and onTaskFail run on the Swing event thread, in the order
	 * the tasks ended; otherwise on the worker.
	 */
	public BackgroundWorkController(int numOfWorkers, int unused, boolean swingCallbacks) {
		this.swingCallbacks = swingCallbacks;
		workers = new Thread[numOfWorkers];
		for (int i = 0; i < numOfWorkers; i++) {
			workers[i] = new Thread(this::work, "background-worker-" + i);
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

	public void addTask(Task task) {
		queue.add(task);
	}

	/**
	 * Interrupts the tasks now running; the workers go on with the queue.
	 */
	public void interruptAll() {
		for (Thread worker : workers) {
			worker.interrupt();
		}
	}

	/**
	 * Drops the tasks not yet started.
	 */
	public void clearTasks() {
		queue.clear();
	}

	public String readStatus() {
		return "queued=" + queue.size() + " running=" + running + " workers=" + workers.length;
	}

	private void work() {
		while (true) {
			Task task;
			try {
				task = queue.take();
			} catch (InterruptedException ie) {
				continue; // an interrupt meant for a finished task
			}
			running.incrementAndGet();
			Object result = null;
			Exception failure = null;
			try {
				result = task.execute();
			} catch (Exception ex) {
				failure = ex;
			} finally {
				running.decrementAndGet();
			}
			Thread.interrupted();
			deliver(task, result, failure);
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Task task, Object result, Exception failure) {
		Runnable callback = () -> {
			try {
				if (failure == null) {
					task.onTaskDone(result);
				} else {
					task.onTaskFail(failure);
				}
			} catch (RuntimeException ex) {
				log.log(Level.WARNING, "task callback failed", ex);
			}
		};
		if (swingCallbacks) {
			SwingUtilities.invokeLater(callback);
		} else {
			callback.run();
		}
	}
}
