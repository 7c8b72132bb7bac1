/*
 * One shared background thread serves every task, so a task waits for all earlier ones and a
 * blocking task stalls the rest. execute calls onPreExecute on the caller's thread before
 * queueing.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** doInBackground runs off the main thread, onPostExecute back on it; tasks run in the order executed. */
public abstract class BaseAsyncTask {
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

	public volatile Status status = Status.PENDING;

	public final void execute(Void... params) {
		status = Status.RUNNING;
		onPreExecute();
		Handler main = new Handler(Looper.getMainLooper());
		SERIAL.execute(() -> {
			// If this throws, nothing is posted: onPostExecute never runs and status stays
			// RUNNING.
			Object result = doInBackground();
			main.post(() -> {
				onPostExecute(result);
				status = Status.FINISHED;
			});
		});
	}

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}
}
