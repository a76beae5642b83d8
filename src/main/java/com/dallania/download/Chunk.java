package com.dallania.download;

import java.net.URL;

/*
 * Slice of data
 */

public final class Chunk {

	/*
	 * Data in bytes
	 */
	public byte[] data;

	/*
	 * Start position of chunk.
	 */
	public long start;

	/*
	 * Total size of the resource the chunk belongs to.
	 */
	public long totalSize;

	/*
	 * Time elapsed to download this chunk.
	 */
	public long elapsedMs;
	
	public URL url;

	/*
	 * Number of bytes in data.
	 */
	public long length = -1;

	public Chunk() {

	}
}
