package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/** Represents an asynchronous operation. */
public abstract class Task<TResult> {

	/** Returns true if the Task has completed. */
	public abstract boolean isComplete();

	/** Returns true if the Task has completed with success. */
	public abstract boolean isSuccessful();

	/**
	 * Adds a listener that is called if the {@link Task} is canceled. This base implementation
	 * does not support it and throws {@link UnsupportedOperationException}.
	 *
	 * @param executor the executor that is used to call the listener
	 * @param listener a listener to be called
	 * @return the current Task
	 */
	public Task<TResult> addOnCanceledListener(Executor executor, TaskListener listener) {
		// Subclasses without cancel support inherit this throw rather than a no-op.
		throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
	}

	/**
	 * Adds a listener that is called if the {@link Task} fails.
	 *
	 * @param executor the executor that is used to call the listener
	 * @param listener a listener to be called on task failure
	 * @return the current Task
	 */
	public abstract Task<TResult> addOnFailureListener(Executor executor, FailureListener listener);

	/**
	 * Adds a listener that is called if the {@link Task} completes successfully.
	 *
	 * @param executor the executor that is used to call the listener
	 * @param listener a listener to be called on task success
	 * @return the current Task
	 */
	public abstract Task<TResult> addOnSuccessListener(Executor executor, SuccessListener<? super TResult> listener);

	/**
	 * Returns the failure that cause this task to complete.
	 *
	 * @return null if no failure occurred, or if the task has not completed
	 */
	public abstract Exception getException();

	/**
	 * Returns the result of the task execution.
	 */
	public abstract TResult getResult();

	/**
	 * Whether or not the task has been canceled.
	 */
	public abstract boolean isCanceled();
}
