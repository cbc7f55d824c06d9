/*
 * The metadata entry that opens every backup archive.
 */
package serverutils.task.backup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import serverutils.lib.util.compression.ICompress;

/**
 * Only the static method is used; the private constructor prevents instances.
 */
final class ArchiveStore {

    static final String METADATA = ".serverutilities-backup.properties";

    private ArchiveStore() {}

    static void writeMetadata(ICompress compressor, String universeId, long createdAt, boolean customName) throws IOException {
        // Three lines such as universe=<id>, created=<createdAt>, custom=true; createdAt also
        // serves as the entry time below.
        final byte[] data = ("universe=" + universeId + "\ncreated=" + createdAt + "\ncustom=" + customName + "\n").getBytes(StandardCharsets.UTF_8);
        final ZipEntry entry = new ZipEntry(METADATA);
        final CRC32 crc = new CRC32();
        crc.update(data);
        // Size and CRC are required: addStreamToArchive copies exactly getSize() bytes, and an
        // unset size of -1 would copy nothing.
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        entry.setTime(createdAt);
        compressor.addStreamToArchive(new ByteArrayInputStream(data), entry);
    }
}
