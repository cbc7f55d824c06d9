/*
 * A region file: an 8 KiB header of 1024 chunk locations (sector offset and count) and 1024
 * timestamps, then the chunks in 4 KiB sectors. An empty file gets an empty header.
 */
package serverutils.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import serverutils.lib.math.ChunkDimPos;

public class WorldRegion implements AutoCloseable {
	private static final int SECTOR = 4096;
	private final RandomAccessFile file;
	private final String dimension;
	private final File path;

	public WorldRegion(File path, String dimension) throws IOException {
		this.path = path;
		this.dimension = dimension;
		this.file = new RandomAccessFile(path, "rw");
		if (file.length() == 0L) {
			file.write(new byte[2 * SECTOR]);
		}
	}

	/** Copies each listed chunk present here into the target; returns how many it copied. */
	public int copyTo(WorldRegion target, List<ChunkDimPos> chunks) throws IOException {
		int copied = 0;
		for (ChunkDimPos pos : chunks) {
			int index = (pos.posX & 31) + (pos.posZ & 31) * 32;
			int location = readInt(index * 4);
			if (location == 0) {
				continue;
			}
			long offset = (long) (location >>> 8) * SECTOR;
			byte[] data = new byte[(location & 0xFF) * SECTOR];
			if (offset < 2 * SECTOR || offset + data.length > file.length()) {
				throw new IOException("Chunk " + pos.posX + ", " + pos.posZ + " of " + dimension + " lies outside " + path);
			}
			file.seek(offset);
			file.readFully(data);
			target.write(index, data, readInt(SECTOR + index * 4));
			copied++;
		}
		return copied;
	}

	private void write(int index, byte[] data, int timestamp) throws IOException {
		long end = file.length();
		file.seek(end);
		file.write(data);
		file.seek(index * 4L);
		file.writeInt((int) (end / SECTOR) << 8 | data.length / SECTOR);
		file.seek(SECTOR + index * 4L);
		file.writeInt(timestamp);
	}

	private int readInt(long position) throws IOException {
		file.seek(position);
		return file.readInt();
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
