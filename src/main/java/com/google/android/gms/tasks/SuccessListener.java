package com.google.android.gms.tasks;

/**
 * Listens for when a task completes successfully.
 *
 * @param <TResult> The type of the task's result.
 */
public interface SuccessListener<TResult> {

	/**
	 * Called after the task completes successfully.
	 */
	void onSuccess();
}
