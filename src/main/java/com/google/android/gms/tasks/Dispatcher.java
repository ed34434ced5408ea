package com.google.android.gms.tasks;

/** Dispatches the {@link Task} result. */
interface Dispatcher<TResult> {

	/**
	 * Implementations are called once per dispatcher, when the queue drains after completion.
	 */
	void dispatch(Task<TResult> task);
}
