package com.solsatra.gllib.stream;

import java.util.Vector;

public final class Packet
{
	public String userName    = "anonymous";
	String version     = "1";
	
	public long timestamp = 0;
	
	public String token;
	private Vector keys = new Vector();
	
	public String description;
	private long totalBytes = 0;
	private int chunkCount = 0;
	ByteData buffer = new ByteData();
	
	byte flags;

	public Packet() {}

	/**
	 * Buffer bytes are copied, but the keys vector is shared, so a key added to either packet
	 * shows in both.
	 */
	public Packet(Packet packet) {
		this.timestamp = packet.timestamp;
		this.token = packet.token;
		this.keys = packet.keys;
		this.description = packet.description;
		// ByteData copies by array length, so a packet with nothing appended gets an empty buffer.
		this.buffer = packet.buffer.data != null ? new ByteData(packet.buffer.data) : new ByteData();
		this.totalBytes = packet.totalBytes;
		this.chunkCount = packet.chunkCount;
		this.userName = packet.userName;
		this.version = packet.version;
		this.flags = packet.flags;
	}

	public final String lastKey() {
	  // Throws NoSuchElementException when no key was added.
	  return (String)keys.lastElement(); }

	public final void append(ByteData byteData)
	{
		// A null buffer means nothing has been appended yet.
		if(buffer.data != null)
		{
			int size = buffer.data.length;
			int newSize = byteData.data.length + buffer.data.length;
			byte[] oldData = new byte[size];
			
			System.arraycopy(buffer.data, 0, oldData, 0, size);
			buffer.data = new byte[newSize];
			System.arraycopy(oldData, 0, buffer.data, 0, size);
			// New bytes go after the old ones: 3 bytes plus 2 gives 5, the new ones starting at
			// index 3.
			System.arraycopy(byteData.data, 0, buffer.data, size, byteData.data.length);
		}
		else
		{
			buffer.data = new byte[byteData.data.length];
			System.arraycopy(byteData.data, 0, buffer.data, 0, byteData.data.length);
		}

		// Counts every call, including an empty chunk.
		totalBytes += byteData.data.length;
		chunkCount += 1;
	}

	public final void addKey(String key)
	{
		keys.addElement(key);
	}
}
