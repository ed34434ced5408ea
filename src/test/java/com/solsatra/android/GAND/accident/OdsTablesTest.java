package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;

import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.gllib.pack.PackFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OdsTablesTest {
	/**
	 * The packaged /DB (data/DB.json) is read into tables as the loading step does: each table
	 * keeps its rows and columns, the config table's entries read 1 and a table with no text has
	 * no rows.
	 */
	@Test
	public void packagedTablesAreReadCellByCell() {
		PackFacade.setPackNames(ResourcePaths.gamePackNames);
		OdsTables.loadTables();

		assertEquals(74, OdsTables.getRowCount(0));
		assertEquals(0, OdsTables.getIntValue(0, 136, 73));
		assertEquals(159, OdsTables.getRowCount(24));
		assertEquals(56, OdsTables.getRowCount(OdsTables.CONFIG_TABLE));
		assertEquals(1, OdsTables.getTableInt(55));
		assertEquals(1.0f, OdsTables.getTableFloat(0), 0.0f);
		assertEquals("1", OdsTables.getStringValue(OdsTables.CONFIG_TABLE, 0, 0));
		assertEquals(0, OdsTables.getRowCount(25));
	}
}
