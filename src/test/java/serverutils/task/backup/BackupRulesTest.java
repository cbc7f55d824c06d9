/*
 * Checks BackupRoutine's parts one at a time rather than whole backups. It covers name checks made
 * before anything starts, snapshot copies that must match the file they read, which exceptions
 * count as a deleted file, how paths are summarized by folder, which files the snapshot selector
 * copies, holding and restoring world saving, and failures of a world data saver. Helpers supply
 * an output that runs an action during a copy, a file resizer, and a WorldServer subclass that
 * counts or fails its saves.
 */
package serverutils.task.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import net.minecraft.util.IProgressUpdate;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.Test;

import serverutils.TestServer;
import serverutils.lib.data.Universe;

class BackupRulesTest {

    @Test
    void backupNamesAreCheckedBeforeAnythingStarts() throws Exception {
        final TestServer server = new TestServer();
        server.backups.mkdirs();
        new File(server.backups, "taken.zip").createNewFile();
        new File(server.backups, "folder.zip").mkdirs();
        // Insertion order keeps the checks and any failure messages in the order written.
        final Map<String, String> refused = new LinkedHashMap<>();
        // A forward slash, a backslash, a tab and a question mark are each refused with the same
        // message.
        refused.put("a/b", "Backup name must be a filename without path separators or reserved characters");
        refused.put("a\\b", "Backup name must be a filename without path separators or reserved characters");
        refused.put("tab\tname", "Backup name must be a filename without path separators or reserved characters");
        refused.put("what?", "Backup name must be a filename without path separators or reserved characters");
        // An existing archive is refused unless overwrite is asked for.
        refused.put("taken", "Backup already exists: taken.zip. Use =overwrite to replace it explicitly");
        // verifyBackupName throws IllegalArgumentException for each bad name, and the name is the
        // assertion message so a failure shows which one.
        refused.forEach((name, message) -> assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> new BackupRoutine(Universe.get(), server.options().customName(name).build()).verifyBackupName()).getMessage(), name));
        assertEquals("Overwrite requires a custom backup name", assertThrows(IllegalArgumentException.class,
                () -> new BackupRoutine(Universe.get(), server.options().overwrite(true).build()).verifyBackupName()).getMessage());
        // folder.zip exists but is a directory, so even overwrite is refused.
        assertEquals("Backup destination must be a regular file", assertThrows(IllegalArgumentException.class,
                () -> new BackupRoutine(Universe.get(), server.options().customName("folder").overwrite(true).build()).verifyBackupName()).getMessage());
        // An existing regular file with overwrite passes without an exception.
        new BackupRoutine(Universe.get(), server.options().customName("taken").overwrite(true).build()).verifyBackupName();
    }

    /** An output that runs an action on its first write, while the copy is under way. */
    private static OutputStream during(Runnable action, OutputStream output) {
        return new OutputStream() {
            private boolean done;

            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array write, so the action runs on the first
                // write whichever method is used.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The done flag makes the action run once. Later writes only pass bytes through to
                // output.
                if (!done) {
                    done = true;
                    action.run();
                }
                output.write(b, off, len);
            }
        };
    }

    private static void resize(File file, long length) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength truncates when shorter and extends when longer. The IOException is wrapped
            // so the method can run inside a Runnable.
            raf.setLength(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void snapshotCopiesMatchTheFileOrFail() throws Exception {
        final TestServer server = new TestServer();
        final File file = server.file("stats/a.json", 100);
        final byte[] buffer = new byte[16];
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        // A listed file that changed since it was listed is copied once more, with its new time.
        final WorldFile listed = new WorldFile(file, "overworld", "stats/a.json", true);
        // The file's time is moved five seconds past the time recorded in listed.
        file.setLastModified(listed.mtime() + 5000L);
        final ZipEntry entry = new ZipEntry("a");
        // The changed listed file is copied again, and the entry takes its new time and the CRC of
        // its current bytes.
        assertEquals(200L, BackupRoutine.captureFile(listed, entry, output, buffer));
        assertEquals(listed.mtime() + 5000L, listed.copiedModified);
        assertEquals(listed.copiedModified, entry.getTime());
        final CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        assertEquals(crc.getValue(), entry.getCrc());

        // A file added by name gets no second copy.
        final WorldFile added = new WorldFile(file, "overworld", "stats/a.json", false);
        file.setLastModified(added.mtime() + 5000L);
        // The same change on a file added by name is an error instead of a second copy.
        assertTrue(assertThrows(IOException.class, () -> BackupRoutine.captureFile(added, new ZipEntry("a"), output, buffer)).getMessage().startsWith("File changed during backup snapshot"));

        // With a 16-byte buffer the copy takes several writes. The resize happens at the first
        // write, after the copy has begun, and growing or shrinking the file gives the matching
        // message.
        assertTrue(assertThrows(IOException.class, () -> BackupRoutine.copySnapshotFile(file, new ZipEntry("a"), during(() -> resize(file, 150), output), buffer))
                .getMessage().startsWith("File grew during backup snapshot"));
        assertTrue(assertThrows(IOException.class, () -> BackupRoutine.copySnapshotFile(file, new ZipEntry("a"), during(() -> resize(file, 20), output), buffer))
                .getMessage().startsWith("File shrank during backup snapshot"));

        file.delete();
        // A file deleted before capture surfaces as NoSuchFileException.
        assertThrows(NoSuchFileException.class, () -> BackupRoutine.captureFile(listed, new ZipEntry("a"), output, buffer));
    }

    @Test
    void onlyMissingFilesCountAsDeleted() throws Exception {
        final File missing = new File("missing-file");
        // Both paths are relative to the working directory, so missing-file is expected not to
        // exist there.
        final File present = Files.createTempFile(new File("").toPath().toAbsolutePath(), "present", ".tmp").toFile();
        present.deleteOnExit();
        // The cases expect NoSuchFileException to count even while the file exists,
        // FileNotFoundException and AccessDeniedException to count when the file is missing, and a
        // plain IOException never to count, even for a missing file.
        assertTrue(BackupRoutine.wasDeleted(new NoSuchFileException("x"), present));
        assertTrue(BackupRoutine.wasDeleted(new FileNotFoundException("x"), missing));
        assertTrue(BackupRoutine.wasDeleted(new AccessDeniedException("x"), missing));
        assertFalse(BackupRoutine.wasDeleted(new FileNotFoundException("x"), present));
        assertFalse(BackupRoutine.wasDeleted(new IOException("x"), missing));
    }

    @Test
    void foldersAreNamedByTheirEntries() {
        // a/1 and a/2 share a folder and collapse to a/ (2 files). b/3 is alone and keeps its full
        // name. The output is sorted.
        assertEquals("a/ (2 files), b/3", BackupRoutine.nameFolders(Arrays.asList("a/1", "b/3", "a/2")));
        final List<String> many = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            many.add("f" + i + "/x");
        }
        // Sorting is by string, so f10 and f11 come before f2, and only ten entries are shown
        // before the ellipsis.
        assertEquals("f0/x, f1/x, f10/x, f11/x, f2/x, f3/x, f4/x, f5/x, f6/x, f7/x, ...", BackupRoutine.nameFolders(many));
    }

    @Test
    void snapshotSelectorCopiesOnlyFilesSavesDoNotGuard() throws Exception {
        final TestServer server = new TestServer();
        server.file("stats/a.json", 10);
        server.file("live/b.dat", 10);
        final Path outside = Files.createTempDirectory(server.root.toPath(), "elsewhere");
        Files.write(outside.resolve("linked.dat"), new byte[10]);
        // DIM1 is a symbolic link to a folder outside the world, holding linked.dat and
        // data/gated.dat.
        Files.createSymbolicLink(new File(server.world, "DIM1").toPath(), outside.toAbsolutePath());
        Files.createDirectories(outside.resolve("data"));
        Files.write(outside.resolve("data/gated.dat"), new byte[10]);
        final File ranks = new File(server.root, "ranks.txt");
        ranks.createNewFile();

        final Path world = server.world.toPath().toAbsolutePath().normalize();
        final BackupCandidates candidates = BackupCandidates.scanWorld(server.world, server.backups, true, null, null);
        // other.txt was never created, and it does not appear among the copies below.
        candidates.addFile(ranks);
        candidates.addFile(new File(server.root, "other.txt"));
        // The selector gets the world path, the candidates, a set holding the ranks file, and live
        // as the folder for LiveFiles.
        final Predicate<WorldFile> selector = BackupRoutine.snapshotSelector(world, candidates,
                new HashSet<>(Collections.singletonList(ranks)), new LiveFiles(Collections.singletonList("live")));
        final List<String> copied = candidates.getFiles(selector).stream().map(f -> f.relativePath()).collect(Collectors.toList());

        // live/b.dat, under the folder given to LiveFiles, is left out. Files reached through the
        // DIM1 link are listed by their paths inside it.
        assertEquals(Arrays.asList("data/gated.dat", "linked.dat", "session.lock", "stats/a.json", server.root + "/ranks.txt"), copied);
    }

    /** A world that records its saves, and can fail them. */
    private static final class TestWorld extends WorldServer {
        /**
         * The number of times func_73044_a ran without failing.
         */
        int saves;
        /**
         * When set, func_73044_a throws instead of counting.
         */
        boolean fail;

        TestWorld(int dimension, boolean levelSaving) {
            super(() -> new File("."), new WorldProvider(dimension));
            // The flag read by the suspend and resume checks starts from the constructor's
            // argument.
            field_73058_d = levelSaving;
        }

        @Override
        public void func_73044_a(boolean all, IProgressUpdate progress) throws MinecraftException {
            if (fail) {
                throw new MinecraftException("disk full");
            }
            saves++;
        }
    }

    @Test
    void worldSavingIsHeldAndRestored() throws Exception {
        final Object owner = new Object();
        final TestWorld on = new TestWorld(0, false);
        final TestWorld off = new TestWorld(-1, true);
        final TestWorld busy = new TestWorld(7, false);
        // One entry in field_73010_i makes this world count as having a player.
        busy.field_73010_i.add(null);
        final TestWorld empty = new TestWorld(8, false);
        // Before any suspend there is nothing to hold.
        assertFalse(BackupRoutine.holdDirectSave());

        // The null entry is skipped. Each world is saved once before its flag is set, including
        // off, whose flag was already set.
        BackupRoutine.suspendWorldSaving(owner, new WorldServer[]{on, null, off});
        assertEquals(1, on.saves);
        assertEquals(1, off.saves);
        assertTrue(on.field_73058_d && off.field_73058_d && BackupRoutine.isSavingFrozen() && BackupRoutine.holdDirectSave());
        // While one owner holds saving, another owner's suspend is refused.
        assertThrows(IllegalStateException.class, () -> BackupRoutine.suspendWorldSaving(new Object(), new WorldServer[]{on}));
        // Resuming with an owner that does not hold saving changes nothing.
        BackupRoutine.resumeWorldSaving(new Object());
        assertTrue(BackupRoutine.isWorldSavingSuspended());

        final TestWorld loaded = new TestWorld(3, false);
        // A world loaded while saving is held gets its flag set as well.
        BackupRoutine.suspendLoadedWorld(loaded);
        assertTrue(loaded.field_73058_d);
        final List<Integer> queue = new ArrayList<>(Arrays.asList(7, 8));
        // While saving is held, both pending unloads are taken off the queue.
        BackupRoutine.deferUnloads(queue, id -> id == 7 ? busy : empty);
        assertTrue(queue.isEmpty());

        BackupRoutine.resumeWorldSaving(owner);
        // Resuming with the right owner clears the flags it set and both hold states.
        assertFalse(on.field_73058_d || loaded.field_73058_d || BackupRoutine.isSavingFrozen() || BackupRoutine.holdDirectSave());
        // off had its flag set before the suspend, so it keeps it.
        assertTrue(off.field_73058_d);
        BackupRoutine.deferUnloads(queue, id -> id == 7 ? busy : empty);
        // Once resumed, the next call puts back only id 8, whose world has no player, and leaves
        // out id 7.
        assertEquals(Collections.singletonList(8), queue);
        BackupRoutine.suspendLoadedWorld(loaded);
        // After resume, a newly loaded world is left as it is.
        assertFalse(loaded.field_73058_d);

        // A failed save leaves nothing suspended.
        off.fail = true;
        // off fails while being saved, so the suspend throws.
        assertThrows(MinecraftException.class, () -> BackupRoutine.suspendWorldSaving(owner, new WorldServer[]{on, off}));
        // on's flag is restored and nothing stays held; off keeps the flag it started with.
        assertFalse(on.field_73058_d || BackupRoutine.isWorldSavingSuspended());
        assertTrue(off.field_73058_d);
    }

    /**
     * Has a static INSTANCE and a flush that always fails, the shape flushWorldDataSaver is given.
     */
    public static final class Saver {
        public static final Saver INSTANCE = new Saver();

        public void flush() throws IOException {
            throw new IOException("write failed");
        }
    }

    @Test
    void worldDataSaverFailuresFailTheBackup() throws Exception {
        assertEquals("write failed", assertThrows(IOException.class, () -> BackupRoutine.flushWorldDataSaver(Saver.class)).getMessage());
        // Object has neither member, and passing it is expected to complete without error.
        BackupRoutine.flushWorldDataSaver(Object.class);
    }
}
