package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.stream.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
		AppContext.init(activity, null);
		GLLib.activity = activity;
		GLLib.context = activity;
	}

	/** The save as flushSaves builds it: file 0 as a nested store under key 30186, the format marker at 29171. */
	private static byte[] saveOf(int level) {
		RecordStore file0 = new RecordStore();
		file0.put(29172, new Variant(level));
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		file0.save(new DataOutputStream(chunk));
		RecordStore save = new RecordStore();
		save.put(29171, new Variant(6));
		save.put(30186, new Variant(chunk.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		save.save(new DataOutputStream(out));
		return out.toByteArray();
	}

	private static void write(byte[] data) {
		SaveStore.beginSave("LBC");
		SaveStore.saveBuffer(data, data.length);
		assertEquals(0, SaveStore.endSave("", false));
	}

	/** Reads the save back as loadFromRms does and returns file 0's level. */
	private static int readLevel() {
		assertEquals(0, SaveStore.beginLoad("LBC"));
		byte[] data = SaveStore.loadBuffer();
		assertEquals(0, SaveStore.getLoadError());
		SaveStore.endLoad();
		RecordStore save = new RecordStore();
		assertTrue(save.load(new DataInputStream(new ByteArrayInputStream(data))));
		assertEquals(6, save.get(29171).getInt(0));
		RecordStore file0 = new RecordStore();
		assertTrue(file0.load(new DataInputStream(new ByteArrayInputStream(save.get(30186).getBytes()))));
		return file0.get(29172).getInt(0);
	}

	@Test
	public void savedGameIsReadBackAndANewSaveReplacesIt() {
		assertFalse(SaveManager.checkKey("LBC"));
		write(saveOf(7));
		assertTrue(SaveManager.checkKey("LBC"));
		assertEquals(7, readLevel());
		write(saveOf(8));
		assertEquals(8, readLevel());
	}

	/** A write cut off before endSave (its half-written temporary file left behind) keeps the previous save. */
	@Test
	public void interruptedWriteKeepsThePreviousSave() throws Exception {
		File temp = new File(GLLib.activity.getFilesDir(), "LBC#" + GLLib.getSaveKey() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		out.write(saveOf(9), 0, 5);
		out.close();
		assertFalse(SaveManager.checkKey("LBC"));

		write(saveOf(7));
		byte[] next = saveOf(8);
		SaveStore.beginSave("LBC");
		SaveStore.saveBuffer(next, next.length);
		out = new FileOutputStream(temp);
		out.write(next, 0, 5);
		out.close();
		assertEquals(7, readLevel());
	}
}
