/*
 * Process-wide singleton that runs RequestTask objects one at a time, in the order they were
 * enqueued. processNext executes the head task with a shared listener, and that listener sets the
 * current task's state to RUNNING, IDLE or DONE when it is called. The head leaves the queue only
 * on a later processNext that finds it DONE.
 */
package pl.prinodex.cpgo.request;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestQueue {
	private static final Object LOCK = new Object();

	private volatile static RequestQueue instance = null;

	private RequestTask currentTask = null;

	/**
	 * Callbacks update whichever task is current when they arrive, and they do nothing after
	 * clear.
	 */
	private TaskListener listener = new TaskListener() {
		@Override
		public void onStart() {
			if (currentTask != null) {
				currentTask.setState(RequestTask.STATE_RUNNING);
			}
		}

		@Override
		public void onStop() {
			if (currentTask != null) {
				currentTask.setState(RequestTask.STATE_IDLE);
			}
		}

		@Override
		public void onComplete() {
			if (currentTask != null) {
				currentTask.setState(RequestTask.STATE_DONE);
			}
		}
	};

	private Queue<RequestTask> queue = new ConcurrentLinkedQueue<>();

	private RequestQueue() {
	}

	public static RequestQueue getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new RequestQueue();
				}
			}
		}

		return instance;
	}

	public void clear() {
		if (queue != null) {
			queue.clear();
		}
		currentTask = null;
	}

	public void enqueue(RequestTask task) {
		queue.add(task);
	}

	public void processNext() {
		RequestTask head = queue.peek();
		if (currentTask != null) {
			if (currentTask.getState() == RequestTask.STATE_DONE) {
				queue.poll();
				currentTask = null;
				head = queue.peek();
			} else {
				// A task that is not yet DONE is executed again rather than skipped.
				head = currentTask;
			}
		}
		currentTask = head;
		if (currentTask != null) {
			currentTask.execute(listener);
		}
	}

	public interface TaskListener {
		void onStart();
		void onStop();
		void onComplete();
	}
}
