/*
 * Checks WorldRegion.copyTo on region files. Of the three chunks listed, it copies only those
 * present, packs them after the two header sectors in the order listed, and carries over each
 * one's timestamp. A chunk whose location points past the end of the source file makes it throw an
 * IOException instead.
 */
package serverutils.lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import serverutils.TestServer;
import serverutils.lib.math.ChunkDimPos;

class WorldRegionTest {

    @Test
    void copiesOnlyListedChunksThatExist() throws Exception {
        final TestServer server = new TestServer();
        final File source = server.write("region/r.-1.1.mca", server.region(-32, 32, -31, 32, -1, 63));
        final File target = new File(server.root, "claimed.mca");
        // The target starts as an empty file, so every header and sector byte read back below was
        // written by copyTo.
        target.createNewFile();
        try (WorldRegion from = new WorldRegion(source, "overworld"); WorldRegion to = new WorldRegion(target, "overworld")) {
            // copyTo returns how many chunks it wrote. Three are listed and two are expected, so
            // one listed chunk is skipped.
            assertEquals(2, from.copyTo(to, Arrays.asList(new ChunkDimPos(-1, 63, 0), new ChunkDimPos(-30, 32, 0), new ChunkDimPos(-32, 32, 0))));
        }
        final ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(source.toPath()));
        final ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(target.toPath()));
        // Two 4096-byte header sectors (locations, then timestamps) plus one 4096-byte sector for
        // each of the two copied chunks.
        assertEquals(8192 + 2 * 4096, out.capacity());
        // Chunk -1, 63 is copied first, into sector 2, with its timestamp; chunk -31, 32 is not copied.
        final int index = 31 + 31 * 32;
        // Chunk -1, 63 lies at local x 31, z 31 of region -1, 1, so its index is x + z * 32 =
        // 1023. A location entry holds the sector offset above its low byte and the sector count
        // in it, so 2 << 8 | 1 is one sector starting at byte 8192.
        assertEquals(2 << 8 | 1, out.getInt(index * 4));
        // Timestamps start at byte 4096 and use the same index as the locations.
        assertEquals(in.getInt(4096 + index * 4), out.getInt(4096 + index * 4));
        assertArrayEquals(Arrays.copyOfRange(in.array(), 4 * 4096, 5 * 4096), Arrays.copyOfRange(out.array(), 8192, 12288));
        // Index 0 is chunk -32, 32, the second chunk copied, so it takes sector 3.
        assertEquals(3 << 8 | 1, out.getInt(0));
        // Index 1 is chunk -31, 32, whose location must stay zero.
        assertEquals(0, out.getInt(4));

        // A location past the end of the file is refused.
        in.putInt(0, 9 << 8 | 1);
        Files.write(source.toPath(), in.array());
        try (WorldRegion from = new WorldRegion(source, "overworld"); WorldRegion to = new WorldRegion(target, "overworld")) {
            // Chunk 0, 0 has local index 0 under the format's mod-32 coordinates, which is the
            // entry just rewritten.
            assertThrows(IOException.class, () -> from.copyTo(to, Arrays.asList(new ChunkDimPos(0, 0, 0))));
        }
    }
}
