package com.google.android.gms.tasks;

/**
 * Holds a {@link TaskImpl} and completes it with a result.
 *
 * @see Task
 */
public final class TaskCompletionSource<TResult> {

	/**
	 * Public, so holders can register listeners on the task directly.
	 */
	public final TaskImpl<TResult> source = new TaskImpl<TResult>();

	/**
	 * Completes the wrapped task with the given result.
	 */
	public final void setResult(TResult result) {
		source.setResult(result);
	}
}
