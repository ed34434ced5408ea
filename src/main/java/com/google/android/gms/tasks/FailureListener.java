package com.google.android.gms.tasks;

/** Listens for when a task fails. */
public interface FailureListener {

	/**
	 * Takes no arguments. The listener has to query the task itself for the exception.
	 */
	void onFailure();
}
