/*
 * The zip writer behind ICompress.
 */
package serverutils.lib.util.compression;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor implements ICompress {
	/**
	 * Reused by every addStreamToArchive call, so one compressor must not be written from two
	 * threads at once.
	 */
	private final byte[] buffer = new byte[65536];
	private ZipOutputStream output;

	@Override
	public void createOutputStream(File file) throws IOException {
		// Must be called before any add method; an existing file at that path is truncated and
		// overwritten.
		output = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())));
	}

	@Override
	public void addFileToArchive(File file, String name) throws IOException {
		final ZipEntry entry = new ZipEntry(name);
		// The entry keeps the file's modification time instead of the time of the backup.
		entry.setTime(file.lastModified());
		// Opened before the entry starts, so a file that is gone leaves no empty entry behind.
		try (InputStream input = ICompress.openForReading(file)) {
			output.putNextEntry(entry);
			ICompress.copyInterruptibly(input, output);
		}
		output.closeEntry();
	}

	@Override
	public void addStreamToArchive(InputStream input, ZipEntry entry) throws IOException {
		output.putNextEntry(entry);
		// Exactly getSize() bytes are copied; a stream that ends early throws EOFException before
		// the entry is closed.
		ICompress.copyExactly(input, output, entry.getSize(), buffer);
		output.closeEntry();
	}

	@Override
	public void close() throws IOException {
		if (output != null) {
			// The field is cleared before closing, so a repeated close does nothing even if the
			// first close threw.
			final ZipOutputStream closing = output;
			output = null;
			closing.close();
		}
	}
}
