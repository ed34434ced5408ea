/*
 * Holds a byte array; the array constructor copies its source, so later changes to the source do
 * not show here.
 */
package com.solsatra.gllib.stream;

public final class ByteData
{
	public byte[] data;
	
	public ByteData() 
	{
		data = null;
	}
	
	public ByteData(byte[] sourceData)
	{
		data = new byte[sourceData.length];
		System.arraycopy(sourceData, 0, data, 0, sourceData.length);
	}
}
