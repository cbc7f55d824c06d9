/*
 * Runs whole backups against a TestServer and inspects the archives they leave in its backups
 * folder. The cases are the backup command with and without a name, refusing and then allowing an
 * overwrite, trimming region files to claimed chunks, extra and excluded paths, snapshot copies
 * taken before files change, and failures that must leave no archive. Each test builds its own
 * server; options come from server.options() and are passed to a BackupRoutine whose save result
 * carries the destination, errors and counts.
 */
package serverutils.task.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import serverutils.ServerUtilitiesConfig;
import serverutils.TestServer;
import serverutils.command.CmdBackup;
import serverutils.lib.data.Universe;
import serverutils.lib.util.FileUtils;

class BackupJobsTest {
    private final List<String> console = new ArrayList<>();
    private final ICommandSender sender = line -> console.add(line.func_150260_c());

    @BeforeEach
    void inline() {
        // The worker then runs on the command's thread, so the test sees the finished backup.
        ServerUtilitiesConfig.backups.use_separate_thread = false;
    }

    /**
     * Compares by entry name first and then by content, after dropping the metadata entry. An
     * extra, missing or changed file fails, with the entry name as the message.
     */
    private static void assertArchiveHolds(Map<String, byte[]> files, File zip) throws Exception {
        final Map<String, byte[]> entries = TestServer.entries(zip);
        entries.remove(ArchiveStore.METADATA);
        assertEquals(files.keySet(), entries.keySet());
        files.forEach((name, data) -> assertArrayEquals(data, entries.get(name), name));
    }

    @Test
    void backupCommandArchivesTheWholeWorld() throws Exception {
        final TestServer server = new TestServer();
        final List<String> chat = new ArrayList<>();
        server.join("Alice", chat);

        // No arguments means no custom name, so the archive gets a generated name.
        new CmdBackup().func_71515_b(sender, new String[0]);

        final File[] archives = server.backups.listFiles();
        assertEquals(1, archives.length);
        // A generated name is six dash-separated number groups, four digits and then five pairs,
        // followed by .zip.
        assertTrue(archives[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.zip"), archives[0].getName());
        assertArchiveHolds(server.worldFiles(), archives[0]);
        final String metadata = new String(TestServer.entries(archives[0]).get(ArchiveStore.METADATA), StandardCharsets.UTF_8);
        // The metadata entry records the universe's UUID and that no custom name was used.
        assertTrue(metadata.contains("universe=" + Universe.get().getUUID()) && metadata.contains("custom=false"), metadata);
        // The joined player is told twice: when the backup starts, and when it is done with the
        // archive's name and size.
        assertEquals(Arrays.asList("Starting server backup...", "Backup done: " + archives[0].getName() + " (" + FileUtils.getSizeString(archives[0].length()) + ")"), chat);
        // Saving must be running again once the command returns.
        assertFalse(BackupRoutine.isWorldSavingSuspended());
    }

    @Test
    void customNameIsOverwrittenOnlyWhenAsked() throws Exception {
        final TestServer server = new TestServer();
        final CmdBackup command = new CmdBackup();
        command.func_71515_b(sender, new String[]{"mine"});
        final File mine = new File(server.backups, "mine.zip");
        final byte[] first = Files.readAllBytes(mine.toPath());
        // The world changes after the first archive, so the byte comparison below shows that the
        // refused call left mine.zip untouched.
        server.file("level.dat", 400);

        final CommandException refused = assertThrows(CommandException.class, () -> command.func_71515_b(sender, new String[]{"mine"}));
        assertEquals("Backup already exists: mine.zip. Use =overwrite to replace it explicitly", refused.getMessage());
        assertArrayEquals(first, Files.readAllBytes(mine.toPath()));

        // The =overwrite suffix replaces the archive in place, and the single file left shows no
        // second archive is made beside it.
        command.func_71515_b(sender, new String[]{"mine=overwrite"});
        assertEquals(1, server.backups.list().length);
        assertArchiveHolds(server.worldFiles(), mine);
    }

    @Test
    void claimOnlyBackupKeepsClaimedChunks() throws Exception {
        final TestServer server = new TestServer();
        // Team red claims chunks 0, 0 and 5, 5 in dimension 0 and chunk 2, 2 in dimension -1.
        server.loadUniverse("{\"teams\":[{\"id\":\"red\",\"title\":\"Red\",\"claims\":["
                + "{\"dim\":0,\"x\":0,\"z\":0},{\"dim\":0,\"x\":5,\"z\":5},{\"dim\":-1,\"x\":2,\"z\":2}]}]}");
        final Map<String, byte[]> world = server.worldFiles();
        final String region = server.world + "/region/r.0.0.mca";

        // With both flags set, region files are rewritten to hold only claimed chunks.
        final BackupResult.Save trimmed = new BackupRoutine(Universe.get(), server.options().onlyClaimed(true).writeOnlyClaimedChunks(true).customName("trimmed").build()).save();
        final Map<String, byte[]> entries = TestServer.entries(trimmed.destination);
        // Region -1, 0 holds no claim, so it is left out entirely.
        assertFalse(entries.containsKey(server.world + "/region/r.-1.0.mca"));
        assertArrayEquals(world.get(server.world + "/DIM-1/region/r.0.0.mca"), entries.get(server.world + "/DIM-1/region/r.0.0.mca"));
        // Chunks 0,0 and 5,5 stay, in the order claimed; chunk 1,0 is left out.
        final byte[] kept = entries.get(region);
        // Two kept chunks: the two header sectors plus two data sectors.
        assertEquals(8192 + 2 * 4096, kept.length);
        // The first data sector equals the source's sector at byte 8192, so chunk 0, 0 is copied
        // first.
        assertArrayEquals(Arrays.copyOfRange(world.get(region), 8192, 12288), Arrays.copyOfRange(kept, 8192, 12288));
        // Entry 1 is chunk 1, 0 (x + z * 32 = 1), which must have no location.
        assertEquals(0, ByteBuffer.wrap(kept).getInt(4));

        // Without writeOnlyClaimedChunks, a claimed region file is copied whole, but a region file
        // without claims is still left out.
        final BackupResult.Save whole = new BackupRoutine(Universe.get(), server.options().onlyClaimed(true).customName("whole").build()).save();
        final Map<String, byte[]> wholeEntries = TestServer.entries(whole.destination);
        assertArrayEquals(world.get(region), wholeEntries.get(region));
        assertFalse(wholeEntries.containsKey(server.world + "/region/r.-1.0.mca"));
    }

    @Test
    void filteredBackupAddsAndLeavesOutTheConfiguredPaths() throws Exception {
        final TestServer server = new TestServer();
        server.file("stats/a.json", 10);
        // This file lies outside the world folder and reaches the archive only through
        // additionalBackupFiles.
        final File extra = new File(server.root, "config/a.cfg");
        extra.getParentFile().mkdirs();
        Files.write(extra.toPath(), new byte[]{1});
        // Paths written as an admin would: from ./, and a folder with a trailing slash.
        final BackupResult.Save result = new BackupRoutine(Universe.get(), server.options()
                .additionalBackupFiles(Arrays.asList("./" + server.root + "/config"))
                .excludedBackupFiles(Arrays.asList(server.root + "/$WORLDNAME/stats/")).build()).save();
        final Map<String, byte[]> files = server.worldFiles();
        files.remove(server.world + "/stats/a.json");
        // The added file is stored under its path from the server root, without the leading ./.
        files.put(server.root + "/config/a.cfg", new byte[]{1});
        assertArchiveHolds(files, result.destination);
    }

    @Test
    void snapshotBackupArchivesTheCopiesTakenWhileSavingWasHeld() throws Exception {
        final TestServer server = new TestServer();
        // Saving first puts the world's current state on disk, so the files read next are what the
        // snapshot should capture.
        Universe.get().saveForBackup();
        final Map<String, byte[]> before = server.worldFiles();
        final File lock = new File(server.world, "session.lock");
        final File player = new File(server.world, "playerdata/0a2d3b0c-0000-0000-0000-000000000000.dat");
        final BackupRoutine routine = new BackupRoutine(Universe.get(), server.options().snapshotMetaFiles(true).useSeparateThread(true).build());

        // Between the snapshot and the worker, a file is rewritten, and the host replaces a player file through the guard.
        final BackupResult.Save result = routine.save(task -> {
            try {
                Files.write(lock.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
                PlayerFileGuard.beforeWrite(player);
                Files.write(player.toPath(), "written".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
            task.run();
        }).get();

        assertNull(result.error);
        // The archive holds the files as they were before the changes, which shows the worker used
        // the snapshot copies.
        assertArchiveHolds(before, result.destination);
        // The result names the file that was rewritten during the backup.
        assertEquals(Arrays.asList(server.world + "/session.lock"), result.writtenFiles);
        // Calling the guard before replacing the player file makes the routine copy it first,
        // counted once here.
        assertEquals(1, result.playerFilesCopiedBeforeWrite);

        // Without the snapshot the worker reads the files as they are now.
        final BackupResult.Save live = new BackupRoutine(Universe.get(), server.options().useSeparateThread(true).customName("live").build()).save();
        // Without snapshotMetaFiles the later write to session.lock shows up in the archive.
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), TestServer.entries(live.destination).get(server.world + "/session.lock"));
    }

    @Test
    void failedBackupsLeaveNoArchive() throws Exception {
        final TestServer server = new TestServer();
        final BackupRoutine routine = new BackupRoutine(Universe.get(), server.options().useSeparateThread(true).build());
        final BackupResult.Save cancelled = routine.save(task -> {
            // Cancelling before the task runs gives a CancellationException as the result's error,
            // and no archive is written.
            routine.cancel();
            task.run();
        }).get();
        assertInstanceOf(CancellationException.class, cancelled.error);
        assertEquals(0, server.backups.list().length);

        // Without level.dat (and with no level.dat_old) the backup fails with the message below.
        // It leaves no archive and does not keep saving held.
        new File(server.world, "level.dat").delete();
        final BackupResult.Save broken = new BackupRoutine(Universe.get(), server.options().build()).save();
        assertEquals("Neither level.dat nor level.dat_old could be backed up from " + server.world, broken.error.getMessage());
        assertEquals(0, server.backups.list().length);
        assertFalse(BackupRoutine.isWorldSavingSuspended());
    }
}
