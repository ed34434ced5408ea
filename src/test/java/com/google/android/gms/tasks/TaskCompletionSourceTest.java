/*
 * Completes tasks while listeners are registered with the direct executor. Listeners then run
 * inside the call that completes the task or adds them, so the calls list can be checked straight
 * away. The tests cover a success, a failure wrapped in ResultException, and the refusal of an
 * early read or a second completion.
 */
package com.google.android.gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

	@Test
	public void resultReachesListenersAddedBeforeAndAfterCompletion() {
		TaskCompletionSource<String> source = new TaskCompletionSource<>();
		List<String> calls = new ArrayList<>();
		// The direct executor runs listeners on the calling thread, so calls holds them in the
		// order they fired.
		source.source.addOnSuccessListener(Tasks.DIRECT_EXECUTOR, () -> calls.add("early"));
		source.source.addOnFailureListener(Tasks.DIRECT_EXECUTOR, () -> calls.add("failure"));
		assertFalse(source.source.isComplete());

		source.setResult("done");
		// This task is already complete, so the listener runs at once.
		source.source.addOnSuccessListener(Tasks.DIRECT_EXECUTOR, () -> calls.add("late"));

		// The failure listener never ran on success.
		assertEquals(List.of("early", "late"), calls);
		assertTrue(source.source.isSuccessful());
		assertEquals("done", source.source.getResult());
	}

	@Test
	public void failedTaskCallsFailureListenersAndRethrowsOnGetResult() {
		TaskImpl<String> task = new TaskImpl<>();
		List<String> calls = new ArrayList<>();
		task.addOnSuccessListener(Tasks.DIRECT_EXECUTOR, () -> calls.add("success"));
		task.addOnFailureListener(Tasks.DIRECT_EXECUTOR, () -> calls.add("failure"));
		Exception cause = new Exception("boom");

		// Only the failure listener runs.
		task.setException(cause);

		assertEquals(List.of("failure"), calls);
		assertFalse(task.isSuccessful());
		try {
			task.getResult();
			fail();
		} catch (ResultException e) {
			assertSame(cause, e.getCause());
		}
	}

	@Test
	public void resultBeforeCompletionAndSecondCompletionAreRefused() {
		TaskImpl<String> task = new TaskImpl<>();
		try {
			// A task that is not complete has no result yet.
			task.getResult();
			fail();
		} catch (IllegalStateException expected) {
		}
		task.setResult("first");
		try {
			task.setResult("second");
			fail();
		} catch (IllegalStateException expected) {
		}
		// The refused second setResult left the first result in place.
		assertEquals("first", task.getResult());
	}
}
