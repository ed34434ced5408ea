package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

/**
 * Runs a {@link Callable} and completes a task with its outcome.
 */
public final class TaskRunnable implements Runnable {
	/**
	 * The callable's outcome completes this task exactly once per run.
	 */
	private final TaskImpl task;
	private final Callable callable;

	public TaskRunnable(TaskImpl task, Callable callable) {
		this.task = task;
		this.callable = callable;
	}

	/**
	 * Sets the result of the {@link Task}, or its exception if the callable throws.
	 */
	@Override
	public final void run() {
		try {
			task.setResult(callable.call());
		} catch (Exception e) {
			task.setException(e);
		}
	}
}
