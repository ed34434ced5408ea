/*
 * Checks that a half-written temporary file never replaces a completed save: a partial temp exists
 * before the first save, and a second save is begun, its temp cut to five bytes, and never ended.
 */
package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.stream.SaveStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity gives the save layer its context and files directory.
		AppContext.init(activity, null);
		GLLib.activity = activity;
		GLLib.context = activity;
	}

	/** A write cut off before endSave (its half-written temporary file left behind) keeps the previous save. */
	@Test
	public void interruptedWriteKeepsThePreviousSave() throws Exception {
		File temp = new File(GLLib.activity.getFilesDir(), "LBC#" + GLLib.getSaveKey() + ".tmp");
		byte[] saved = {1, 2, 3, 4, 5, 6, 7, 8};
		FileOutputStream out = new FileOutputStream(temp);
		out.write(saved, 0, 5);
		out.close();
		// A leftover temp file alone does not count as a save under the key.
		assertFalse(SaveManager.checkKey("LBC"));

		SaveStore.beginSave("LBC");
		SaveStore.saveBuffer(saved, saved.length);
		assertEquals(0, SaveStore.endSave("", false));
		byte[] next = {9, 10, 11, 12, 13, 14, 15, 16};
		SaveStore.beginSave("LBC");
		SaveStore.saveBuffer(next, next.length);
		// Five of the second save's eight bytes, as a write cut off mid-file; endSave is not
		// called.
		out = new FileOutputStream(temp);
		out.write(next, 0, 5);
		out.close();

		assertEquals(0, SaveStore.beginLoad("LBC"));
		// All eight bytes of the first save come back, so neither partial temp replaced it.
		assertArrayEquals(saved, SaveStore.loadBuffer());
		SaveStore.endLoad();
	}
}
