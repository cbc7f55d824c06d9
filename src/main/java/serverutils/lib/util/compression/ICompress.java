/*
 * Writes a backup archive entry by entry, and the stream helpers the backup reads files with.
 */
package serverutils.lib.util.compression;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;

public interface ICompress extends AutoCloseable {
	static ICompress createCompressor() {
		return new ZipCompressor();
	}

	void createOutputStream(File file) throws IOException;

	void addFileToArchive(File file, String name) throws IOException;

	/** Writes exactly the entry's size from the stream, keeping the entry's name, time and CRC. */
	void addStreamToArchive(InputStream input, ZipEntry entry) throws IOException;

	/** Finishes the archive; closing twice does nothing. */
	@Override
	void close() throws IOException;

	/** A stream that an interrupt closes, as a cancelled backup needs. */
	static InputStream openForReading(File file) throws IOException {
		return Channels.newInputStream(FileChannel.open(file.toPath(), StandardOpenOption.READ));
	}

	static void copyInterruptibly(InputStream input, OutputStream output) throws IOException {
		final byte[] buffer = new byte[65536];
		for (int read; (read = input.read(buffer)) != -1; ) {
			if (Thread.interrupted()) {
				throw new InterruptedIOException("Copy interrupted");
			}
			output.write(buffer, 0, read);
		}
	}

	/** Copies exactly size bytes; EOFException when the input ends first. */
	static void copyExactly(InputStream input, OutputStream output, long size, byte[] buffer) throws IOException {
		for (long left = size; left > 0; ) {
			final int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (read == -1) {
				throw new EOFException("Expected " + left + " more bytes");
			}
			output.write(buffer, 0, read);
			left -= read;
		}
	}
}
