/*
 * Single listener for success, failure and cancel callbacks together.
 */
package com.google.android.gms.tasks;

public interface TaskListener extends FailureListener, SuccessListener<Object> {

	void onCanceled();
}
