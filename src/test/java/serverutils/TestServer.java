/*
 * Builds a throwaway world in a temporary folder under the working folder and wires it into the
 * game's static registries, so tests can run backups, logins and ticks against it. The constructor
 * writes a fixed set of files, registers dimensions 0, -1 and 1 on that one folder, points the
 * backup folder config at root/backups and loads the universe. Helpers then add files, players and
 * options, and read archives and the world back as sorted maps from name to bytes. All file
 * contents come from one Random seeded with 1, so the bytes depend on the order of calls.
 */
package serverutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

import serverutils.lib.data.Universe;
import serverutils.task.backup.BackupRoutine;

/** A stand-in server on a new world in a temporary folder of the working folder, with the universe loaded. */
public final class TestServer {
    public final File root;
    public final File world;
    public final File backups;
    public final MinecraftServer server = new MinecraftServer();
    private final Random random = new Random(1);

    public TestServer() throws IOException {
        // Paths.get("") is the working folder, so root sits inside it and worldFiles can name
        // files relative to it.
        root = Files.createTempDirectory(Paths.get(""), "server-").toFile();
        world = new File(root, "world");
        backups = new File(root, "backups");
        file("level.dat", 300);
        file("session.lock", 8);
        file("data/villages.dat", 100);
        file("playerdata/0a2d3b0c-0000-0000-0000-000000000000.dat", 50);
        // r.0.0.mca gets chunks (0,0), (1,0) and (5,5), and r.-1.0.mca gets chunk (-1,0), which
        // region() maps to slot 31.
        write("region/r.0.0.mca", region(0, 0, 1, 0, 5, 5));
        write("region/r.-1.0.mca", region(-1, 0));
        write("DIM-1/region/r.0.0.mca", region(2, 2));
        for (int dimension : new int[]{0, -1, 1}) {
            DimensionManager.registerDimension(dimension);
            // All three dimensions get a supplier of the same world folder.
            DimensionManager.setWorld(dimension, new WorldServer(() -> world, new WorldProvider(dimension)));
        }
        // The config field is static, so this backup folder stays set for later tests in the same
        // run.
        ServerUtilitiesConfig.backups.backup_folder_path = backups.getPath();
        try (InputStream lang = getClass().getResourceAsStream("/assets/serverutilities/lang/en_US.lang")) {
            ChatComponentTranslation.LANG.load(lang);
        }
        Universe.load(server);
    }

    public File file(String path, int size) throws IOException {
        final byte[] data = new byte[size];
        random.nextBytes(data);
        return write(path, data);
    }

    public File write(String path, byte[] data) throws IOException {
        final File file = new File(world, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** A region file holding one sector of random data for each chunk x, z given. */
    public byte[] region(int... chunks) {
        // Each pair of ints names one chunk, and an odd count makes chunks[i + 1] read past the
        // array and throw. The two 4096-byte header tables come first, then one 4096-byte sector
        // per chunk: region(0, 0, 1, 0, 5, 5) allocates 8192 + 3 * 4096 = 20480 bytes.
        final ByteBuffer region = ByteBuffer.allocate(8192 + chunks.length / 2 * 4096);
        for (int i = 0; i < chunks.length; i += 2) {
            // Coordinates are masked to 0..31, so -1 becomes 31, and the slot is x + z * 32: (5,
            // 5) gives 165.
            final int index = (chunks[i] & 31) + (chunks[i + 1] & 31) * 32;
            // The location entry holds the sector offset above the low byte and a count of 1 in
            // it. The k-th chunk points at sector 2 + k, which is byte 8192 + k * 4096, exactly
            // where its random sector is copied below.
            region.putInt(index * 4, (2 + i / 2) << 8 | 1);
            // The timestamp table starts at byte 4096, and the values run 1000, 1002, 1004 because
            // i steps by 2.
            region.putInt(4096 + index * 4, 1000 + i);
            final byte[] sector = new byte[4096];
            random.nextBytes(sector);
            System.arraycopy(sector, 0, region.array(), 8192 + i / 2 * 4096, 4096);
        }
        return region.array();
    }

    /** Writes the universe file as an admin would, and loads it. */
    public void loadUniverse(String json) throws IOException {
        write("serverutilities/universe.json", json.getBytes(StandardCharsets.UTF_8));
        Universe.load(server);
    }

    /**
     * Returns the builder rather than built options so a test can still override any field. The
     * backups folder is created first, and every file list starts empty.
     */
    public BackupRoutine.Options.OptionsBuilder options() {
        backups.mkdirs();
        return BackupRoutine.Options.builder().backupsDirectory(backups).world(world).createdAt(Instant.now())
                .additionalBackupFiles(Collections.emptyList()).excludedBackupFiles(Collections.emptyList())
                .liveBackupFiles(Collections.emptyList()).silent(true);
    }

    /** A connected player whose packets and chat lines are recorded. */
    public EntityPlayerMP join(String name, List<String> received) {
        // Chat text passed to func_145747_a and packets passed to func_147359_a land in the same
        // list, so received keeps their relative order. join fires no login events;
        // HandlersTest.login does that after calling it.
        final EntityPlayerMP player = new EntityPlayerMP(DimensionManager.getWorld(0), name) {
            @Override
            public void func_145747_a(IChatComponent component) {
                received.add(component.func_150260_c());
            }
        };
        player.field_71135_a = new NetHandlerPlayServer(player) {
            @Override
            public void func_147359_a(Packet packet) {
                received.add(packet.toString());
            }
        };
        server.func_71203_ab().field_72404_b.add(player);
        return player;
    }

    /** The archive's entries, by name, with their bytes. */
    public static Map<String, byte[]> entries(File zip) throws IOException {
        // A TreeMap keeps entries sorted by name, so comparing with worldFiles() does not depend
        // on archive order, and a repeated name keeps the later entry's bytes.
        final Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                entries.put(entry.getName(), readAll(input));
            }
        }
        return entries;
    }

    private static byte[] readAll(ZipInputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // read returns -1 at the end of the current entry, not of the whole archive, so this
        // collects one entry's bytes.
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** The world's files, by entry name, with their bytes. */
    public Map<String, byte[]> worldFiles() throws IOException {
        final Map<String, byte[]> files = new TreeMap<>();
        // Keys are relativized against the working folder, not the world, so they begin with
        // root's folder name and then world, joined with the platform's separator.
        final Path base = Paths.get("").toAbsolutePath();
        try (Stream<Path> paths = Files.walk(world.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(base.relativize(path.toAbsolutePath()).toString(), Files.readAllBytes(path));
            }
        }
        return files;
    }
}
