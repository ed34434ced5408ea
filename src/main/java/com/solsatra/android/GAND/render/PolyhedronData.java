package com.solsatra.android.GAND.render;

import java.util.ArrayList;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.math.Vector3;

/**
 * Polyhedron data read from table 47 -- contains up to 6 vertices with their indices.
 */
public final class PolyhedronData
{
	public Material dataSource;
	public ArrayList<Vector3> vertices;
	public ArrayList<Integer> indices;
	public boolean valid;
	public Vector3 centerA;
	public Vector3 centerB;
	private int dataOffset;
	public Vector3 minBounds;
	public Vector3 maxBounds;
	public int vertexCount;
	public int faceCount;
	public int materialId;
	
	public PolyhedronData(int offset, Material material)
	{
		this.vertices = new ArrayList<>();
		this.indices = new ArrayList<>();
		this.centerA = new Vector3();
		this.centerB = new Vector3();
		
		// Read up to 6 vertices from the OdsTables at the given offset
		this.dataOffset = offset;
		this.dataSource = material;
		
		// Slot i reads four consecutive fields of row dataOffset in table 47: x, y, z, then the
		// index; slot 2 uses fields 8 to 11. Empty slots are skipped, so both lists keep the same
		// length, but list positions need not match slot numbers.
		for (int i = 0; i < 6; i++)
		{
			// Read the index value (field at offset: 3 + i*4 in OdsTables)
			int index = OdsTables.getIntValue(47, 3 + (i << 2), this.dataOffset);
			
			// -1 means no vertex in this slot
			if (index == -1)
			{
				continue;
			}
			
			// Read x, y, z coordinates (fields at offset: 0 + i*4, 1 + i*4, 2 + i*4)
			int x = OdsTables.getIntValue(47, 0 + (i << 2), this.dataOffset);
			int y = OdsTables.getIntValue(47, 1 + (i << 2), this.dataOffset);
			int z = OdsTables.getIntValue(47, 2 + (i << 2), this.dataOffset);
			
			this.vertices.add(new Vector3(x, y, z));
			this.indices.add(new Integer(index));
		}
	}
}
