/*
 * Takes a world backup in two phases. preroutine runs on the calling thread: it saves, then sets
 * each world's field_73058_d flag to true so nothing more is saved, and can copy small world files
 * into a spool file. doSave runs on the chosen executor: it drains queued writes, finishes the
 * file list and streams every file into a zip through an ICompress, reading spooled copies in
 * place of live files. Static state under WORLD_SAVING_LOCK records each world's earlier flag and
 * which routine suspended saving, so only one backup holds saving at a time. cleanup always runs
 * last, restores the flags, deletes temporary files and resets every per-run field.
 */
package serverutils.task.backup;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.ThreadedFileIOBase;
import net.minecraftforge.common.DimensionManager;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.logging.log4j.Level;
import org.jetbrains.annotations.NotNull;

import serverutils.ServerUtilities;
import serverutils.ServerUtilitiesConfig;
import serverutils.ServerUtilitiesNotifications;
import serverutils.data.ClaimedChunks;
import serverutils.lib.OtherMods;
import serverutils.lib.data.Universe;
import serverutils.lib.math.ChunkDimPos;
import serverutils.lib.util.CancellationToken;
import serverutils.lib.util.FileUtils;
import serverutils.lib.util.ServerUtils;
import serverutils.lib.util.StringUtils;
import serverutils.lib.util.WorldRegion;
import serverutils.lib.util.compression.ICompress;

public class BackupRoutine {
    /**
     * Used for the default archive name; the fields run from year down to second and are
     * zero-padded, so these names sort in time order.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";
    /**
     * Limit on how many names nameSome lists before it appends ", ...".
     */
    private static final int CHANGED_FILES_NAMED = 10;
    /**
     * Returned by archiveFile when a trimmed region held no claimed chunks and was left out; such
     * a file counts neither as new nor as a region.
     */
    private static final int NOT_ARCHIVED = -1;
    /**
     * Returned by archiveClaimedChunks for a region that cannot be trimmed, which makes
     * archiveFile copy it whole instead.
     */
    private static final int UNTRIMMABLE = -1;
    /**
     * Folder inside the overworld whose contents listWorld skips when excludeZoneMaps is set.
     */
    private static final String ZONE_MAPS = "buildcraft/zonemap";
    /**
     * How long reappeared waits before it checks a missing file a second time.
     */
    private static final long REPLACE_WAIT_MILLIS = 10L;
    /**
     * Stays Instant.MIN until a backup completes; doSave then sets it to that backup's start
     * instant, and only when doSave returns normally.
     */
    private static volatile Instant lastSuccessfulBackup = Instant.MIN;
    /**
     * Guards worldSaveStates, worldSavingOwner and deferredUnloads, which the server thread and
     * the backup worker both use.
     */
    private static final Object WORLD_SAVING_LOCK = new Object();
    /**
     * Maps each suspended world, by identity, to its field_73058_d value from before the backup;
     * the map is non-empty exactly while saving is suspended, and the other methods treat that as
     * the suspension flag.
     */
    private static final IdentityHashMap<WorldServer, Boolean> worldSaveStates = new IdentityHashMap<>();
    /**
     * The routine that suspended saving; resumeWorldSaving(Object) ignores calls from any other
     * owner.
     */
    private static Object worldSavingOwner;
    /**
     * Set only after every world is suspended and cleared on resume; holdDirectSave reads it
     * without taking the lock.
     */
    private static volatile boolean savingFrozen;
    // Dimensions whose unloading was held back while world saving was suspended
    private static final Set<Integer> deferredUnloads = new LinkedHashSet<>();

    /**
     * Copied from Options.logWrites in preroutine and kept static so that holdDirectSave can read
     * it.
     */
    private static volatile boolean logWrites;
    /**
     * Stack traces that holdDirectSave has already logged, so each distinct caller is logged once
     * per backup; emptied on resume.
     */
    private static final Set<String> loggedHolds = ConcurrentHashMap.newKeySet();
    static {
        // Runs when the class loads, and through getDefaultBackupFolder it also creates the
        // folder.
        ServerUtilities.LOGGER.info("Backups folder - {}", getDefaultBackupFolder().getAbsolutePath());
    }

    /**
     * Returns the configured backup_folder_path, or /backups/ when that setting is empty, and
     * calls mkdirs when the folder is missing.
     */
    public static File getDefaultBackupFolder() {
        final File folder;
        if (ServerUtilitiesConfig.backups.backup_folder_path.isEmpty()) {
            folder = new File("/backups/");
        } else {
            folder = new File(ServerUtilitiesConfig.backups.backup_folder_path);
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Removes BACKUP_TEMP_FOLDER with everything in it; a runtime failure is logged and never
     * thrown.
     */
    public static void deleteAbandonedTempFolders() {
        try {
            FileUtils.delete(BACKUP_TEMP_FOLDER);
        } catch (RuntimeException e) {
            ServerUtilities.LOGGER.warn("Could not delete abandoned temporary backup folders", e);
        }
    }

    /**
     * True from the moment suspendWorldSaving records its first world until resumeWorldSaving
     * clears the map, which includes the short time before savingFrozen is set.
     */
    public static boolean isWorldSavingSuspended() {
        synchronized (WORLD_SAVING_LOCK) {
            return !worldSaveStates.isEmpty();
        }
    }

    /**
     * Unlike isWorldSavingSuspended, this reads only the volatile flag and takes no lock.
     */
    public static boolean isSavingFrozen() {
        return savingFrozen;
    }

    /**
     * Returns true when the caller should skip a direct save because a backup has frozen saving.
     * With logWrites on, the current stack is captured and logged only the first time that exact
     * trace is seen, so repeated saves from one place do not flood the log.
     */
    public static boolean holdDirectSave() {
        if (!savingFrozen) {
            return false;
        }
        if (logWrites) {
            final Throwable caller = new Throwable("Held save called from");
            if (loggedHolds.add(Arrays.toString(caller.getStackTrace()))) {
                ServerUtilities.LOGGER.info("Holding back a world data save until the backup ends", caller);
            }
        }
        return true;
    }

    // Suspends saving for a world that loaded while a backup holds world saving
    public static void suspendLoadedWorld(WorldServer world) {
        // Does nothing unless a backup holds saving. putIfAbsent keeps the first recorded flag, so
        // a world seen twice still gets back its original value on resume; the flag is set to true
        // in both cases.
        synchronized (WORLD_SAVING_LOCK) {
            if (worldSaveStates.isEmpty()) return;
            if (worldSaveStates.putIfAbsent(world, world.field_73058_d) == null) {
                ServerUtilities.LOGGER.info("Dimension {} loaded during a backup; world saving suspended there until it finishes", world.field_73011_w.field_76574_g);
            }

            world.field_73058_d = true;
        }
    }

    /**
     * Overload for a backup that does not follow an autosave, so every world is saved before it is
     * suspended.
     */
    static void suspendWorldSaving(Object owner, WorldServer[] worlds) throws MinecraftException {
        suspendWorldSaving(owner, worlds, false);
    }

    // With afterAutosave set, worlds whose saving is enabled only get their session lock checked instead of a save
    static int suspendWorldSaving(Object owner, WorldServer[] worlds, boolean afterAutosave) throws MinecraftException {
        // Returns how many worlds were saved. If anything throws, the worlds already recorded get
        // their flags back and the exception is rethrown, so a failed call leaves nothing
        // suspended.
        synchronized (WORLD_SAVING_LOCK) {
            // This check runs before worldSavingOwner is replaced, so a rejected second backup
            // never takes ownership away from the first.
            if (!worldSaveStates.isEmpty()) {
                throw new IllegalStateException("World saving is already suspended, likely because another backup is running or has just completed");
            }
            worldSavingOwner = owner;
            try {
                int saved = 0;
                // Identity-based, so save handlers are compared by reference and not by equals.
                Set<ISaveHandler> lockChecked = Collections.newSetFromMap(new IdentityHashMap<>());
                for (WorldServer world : worlds) {
                    if (world == null) continue;
                    // Records the flag before this method changes it, so resume restores the value
                    // the world had before the backup.
                    worldSaveStates.putIfAbsent(world, world.field_73058_d);
                    // With afterAutosave set, a world whose flag is false only gets func_72906_B,
                    // and only for the first world that uses its save handler. Any other world,
                    // and every world when afterAutosave is false, gets its flag cleared, is saved
                    // through func_73044_a(true, null) and is counted. Either way the flag ends as
                    // true.
                    if (afterAutosave && !world.field_73058_d) {
                        // Once per save handler
                        if (lockChecked.add(world.func_72860_G())) {
                            world.func_72906_B();
                        }
                    } else {
                        world.field_73058_d = false;
                        world.func_73044_a(true, null);
                        saved++;
                    }
                    world.field_73058_d = true;
                }
                // Set only after the loop, so holdDirectSave starts holding saves once every world
                // is handled.
                savingFrozen = true;
                ServerUtilities.LOGGER.info("Suspended world saving in {} dimensions for backup", worldSaveStates.size());
                return saved;
            } catch (Exception e) {
                resumeWorldSaving();
                throw e;
            }
        }
    }

    /**
     * A routine whose preparation failed before it suspended anything cannot undo another
     * routine's suspension, because its owner check fails.
     */
    static void resumeWorldSaving(Object owner) {
        synchronized (WORLD_SAVING_LOCK) {
            if (owner == worldSavingOwner) {
                resumeWorldSaving();
            }
        }
    }

    /**
     * Restores every recorded flag, then clears the map, owner, frozen flag and logged traces in
     * finally, so saving counts as resumed even if a restore throws.
     */
    static void resumeWorldSaving() {
        synchronized (WORLD_SAVING_LOCK) {
            if (!worldSaveStates.isEmpty()) {
                ServerUtilities.LOGGER.info("Restored previous world-saving states in {} dimensions after backup", worldSaveStates.size());
            }
            try {
                worldSaveStates.forEach((world, levelSaving) -> world.field_73058_d = levelSaving);
            } finally {
                worldSaveStates.clear();
                worldSavingOwner = null;
                savingFrozen = false;
                loggedHolds.clear();
            }
        }
    }

    // Holds back dimension unloads while world saving is suspended and queues them again once it has resumed
    public static void deferUnloads(List<Integer> queue) {
        deferUnloads(queue, DimensionManager::getWorld);
    }

    /**
     * While saving is suspended, each queued id moves into deferredUnloads and the caller's list
     * is emptied in place, so nothing unloads. After resume, the first call puts back the deferred
     * ids whose world is still loaded, has an empty field_73010_i and is not already queued, and
     * then forgets every deferred id. Example: ids 1 and 7 are deferred, and after the backup
     * dimension 7 has players; an empty queue passed in comes back holding only 1.
     */
    static void deferUnloads(List<Integer> queue, IntFunction<WorldServer> worlds) {
        synchronized (WORLD_SAVING_LOCK) {
            if (!worldSaveStates.isEmpty()) {
                for (Integer id : queue) {
                    if (deferredUnloads.add(id)) {
                        ServerUtilities.LOGGER.info("Dimension {} will unload after the backup", id);
                    }
                }
                queue.clear();
                return;
            }
            if (deferredUnloads.isEmpty()) return;
            for (Integer id : deferredUnloads) {
                WorldServer world = worlds.apply(id);
                // Only worlds that are still loaded and have no players are queued again
                if (world != null && world.field_73010_i.isEmpty() && !queue.contains(id)) queue.add(id);
            }
            deferredUnloads.clear();
        }
    }

    /**
     * Forgets pending deferred unloads without queueing them.
     */
    public static void clearDeferredUnloads() {
        synchronized (WORLD_SAVING_LOCK) {
            deferredUnloads.clear();
        }
    }

    /**
     * Instant.MIN means no backup has completed since the class loaded.
     */
    public static Instant getLastSuccessTime() {
        return lastSuccessfulBackup;
    }

    /**
     * Uses ROOT locale, so the default name does not depend on the server's language settings.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN).withLocale(Locale.ROOT);
    /**
     * Phase name mapped to the time since the previous phase, in recording order; logged and
     * cleared at the end of preroutine and again when the worker finishes.
     */
    private final Map<String, Duration> timings = new LinkedHashMap<>();
    /**
     * Optional detail text for a phase, which logTiming prints in parentheses.
     */
    private final Map<String, String> timingDetails = new HashMap<>();
    private final Universe universe;
    private final Options options;
    /**
     * Enabled only for the worker phase; doArchiveSave checks it before each file and again before
     * the final move.
     */
    private final CancellationToken cancellation = new CancellationToken();
    /**
     * Dimension folder name, then region name such as r.-1.1, then the claimed chunks in that
     * region; filled by preroutine for claim-only backups only.
     */
    private final Map<String, Map<String, List<ChunkDimPos>>> dimToRegionToChunkPos = new HashMap<>();
    // Files in the world copied while world saving was suspended, byte for byte as they were then.
    // The archive writer reads this copy instead of the file.
    private final Map<String, SpoolEntry> snapshot = new HashMap<>();
    /**
     * Spool file written by snapshotFiles; stays null when no snapshot was taken, and archiveFile
     * then skips its changedWhileFrozen check.
     */
    private File spool;
    /**
     * Opened by doArchiveSave; archiveFile moves it to each entry's offset before the compressor
     * reads from the stream built on it.
     */
    private FileChannel spoolChannel;
    /**
     * Guard over the player files that are left to the worker; activated in preroutine and closed
     * in cleanup before spoolChannel.
     */
    private PlayerFileGuard playerFiles;
    /**
     * Entries archived from the snapshot, in archive order, so logWritesDuringBackup can check
     * later whether the real file changed.
     */
    private final Map<String, WorldFile> copiedUpFront = new LinkedHashMap<>();

    // Files from live_backup_files, which the world may write while its saving is suspended
    private LiveFiles live = LiveFiles.NONE;
    // Files that vanished before they could be snapshotted; the archive skips them
    private final Set<WorldFile> deletedBeforeArchive = Collections.newSetFromMap(new IdentityHashMap<>());
    // Server data files (ranks.txt, players.txt) added to the backup from outside the world
    private final Set<File> serverFiles = new HashSet<>();
    // Storage time when the worker started, and the storage clock's offset from the JVM clock
    private long frozenAt;
    private long storageClockOffset;

    /**
     * Set by startAfterAutosave; makes preroutine check session locks instead of saving worlds
     * whose field_73058_d is false.
     */
    private boolean afterAutosave;
    /**
     * Copy of the server's world array made in preroutine, so doSave flushes the same worlds that
     * were suspended.
     */
    private WorldServer[] savedWorlds = new WorldServer[0];
    /**
     * nanoTime of the last recordTiming call; each phase is measured from this value.
     */
    private long timing;
    /**
     * Filled lazily by verifyBackupName and reset to null by cleanup, so the next run picks a
     * fresh name.
     */
    private String backupName;
    @Getter
    private boolean prepared;
    private Instant startedAtInstant;
    /**
     * nanoTime base for the total printed by logTiming; doSave resets it, so the worker's total
     * leaves out preparation.
     */
    private long startedAt;
    /**
     * Partial archive beside the destination; cleanup deletes it, and after a successful move
     * nothing is left there to delete.
     */
    private File temporary;
    /**
     * Folder unique to this run under BACKUP_TEMP_FOLDER; it holds the spool and the region
     * scratch files.
     */
    private File tempFolder;
    private ICompress compressor;
    /**
     * Called once per save, so each run writes through a new compressor.
     */
    private Supplier<ICompress> compressorSupplier = ICompress::createCompressor;
    /**
     * Files chosen for the archive; built in preroutine when snapshotting is on, otherwise in
     * doSave.
     */
    private BackupCandidates candidates;
    /**
     * A relative path, so it resolves against the process working directory.
     */
    public static final File BACKUP_TEMP_FOLDER = new File("serverutilities/temp/");

    public BackupRoutine(Universe universe, Options options, Supplier<ICompress> compressorSupplier) {
        this.universe = universe;
        this.compressorSupplier = compressorSupplier;
        this.options  = options;
    }

    public BackupRoutine(Universe universe, Options options) {
        this.universe = universe;
        this.options  = options;
    }

    /**
     * Where one snapshot copy sits in the spool: the zip entry carrying its size, time and CRC,
     * plus the byte offset where its data begins.
     */
    static final class SpoolEntry {
        final ZipEntry entry;
        /**
         * Computed as the spool's byte count after the copy minus the copy's size.
         */
        final long offset;

        SpoolEntry(ZipEntry entry, long offset) {
            this.entry = entry;
            this.offset = offset;
        }
    }

    /**
     * Keeps the name until cleanup clears it. determineBackupName throws for a bad or clashing
     * custom name, and that happens before any world is suspended.
     */
    public void verifyBackupName() {
        if (backupName == null) {
            backupName = determineBackupName(options);
        }
    }

    /**
     * Runs the whole backup on the calling thread and unwraps the future: runtime exceptions are
     * rethrown unchanged, other causes are wrapped in a RuntimeException.
     */
    public BackupResult.Save save() {
        try {
            return save(Runnable::run).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The order of steps matters: the name is fixed, clocks and a new compressor are set, then
     * preroutine suspends saving on this thread. If it fails, the future completes at once with
     * the error in the result. Otherwise the worker runs on the executor only when
     * useSeparateThread is set, and inline when it is not. If handing the task over throws,
     * cleanup restores saving before the exception propagates.
     */
    public CompletableFuture<BackupResult.Save> save(Executor executor) {
        BackupResult.Save result = new BackupResult.Save(this.options.world, this.options.incremental);
        verifyBackupName();
        startedAtInstant = Instant.now();
        startedAt = System.nanoTime();
        timing = System.nanoTime();
        compressor = compressorSupplier.get();
        prepared = preroutine(result);
        if (!prepared) {
            return CompletableFuture.completedFuture(result.finished());
        }

        executor = options.useSeparateThread ? executor : Runnable::run;
        try {
            return CompletableFuture.supplyAsync(() -> doSaveAndFinish(result), executor);
        } catch (RuntimeException | Error e) {
            cleanup();
            throw e;
        }
    }
    /**
     * Only marks the token; the worker notices at its next cancellation.check(), and cleanup then
     * deletes the partial archive.
     */
    public void cancel() {
        cancellation.cancel();
    }

    // Marks this backup as started right after an autosave
    void startAfterAutosave() {
        afterAutosave = true;
    }

    boolean isAfterAutosave() {
        return afterAutosave;
    }

    /**
     * Every throwable, including errors, is stored on the result instead of failing the future.
     * finish always runs, so saving is always restored.
     */
    private BackupResult.Save doSaveAndFinish(BackupResult.Save result) {
        try {
            doSave(result);
        } catch (Throwable t) {
            result.error = t;
            reportFailure(t);
        } finally {
            finish();
        }
        return result.finished();
    }

    /**
     * A cancellation is only logged. Any other failure is logged and announced in chat, and a
     * failed announcement is caught so it cannot hide the original error.
     */
    private void reportFailure(Throwable t) {
        if (isCancellation(t)) {
            ServerUtilities.LOGGER.info("Backup cancelled, deleting partial archive");
            return;
        }
        ServerUtilities.LOGGER.error("An error occurred while saving backup", t);
        try {
            ServerUtils.notifyChat(universe.server, null, StringUtils.color("cmd.backup_fail", EnumChatFormatting.RED, t.getMessage()));
        } catch (RuntimeException e) {
            ServerUtilities.LOGGER.warn("Could not report the backup failure", e);
        }
    }

    /**
     * Logging timings is guarded so that cleanup still runs if it throws.
     */
    private void finish() {
        try {
            logTiming("archive");
        } catch (RuntimeException e) {
            ServerUtilities.LOGGER.warn("Could not log backup timing", e);
        }
        cleanup();
    }
    /**
     * An interrupt that surfaces as InterruptedIOException or ClosedByInterruptException counts as
     * a cancellation even when cancel was never called.
     */
    private boolean isCancellation(Throwable t) {
        return cancellation.isCancelled() ||
            t instanceof InterruptedIOException ||
            t instanceof ClosedByInterruptException;
    }

    /**
     * Runs on the calling thread while the server is live. Returns true only when every step
     * succeeded; on failure the error goes on the result and the finally block cleans up, because
     * no worker will run.
     */
    private boolean preroutine(BackupResult.Save result) {
        boolean prepared = false;
        try {
            // Read by holdDirectSave while saving is frozen
            logWrites = options.logWrites;
            // Copied before suspension so flushChunkSaves later sees exactly the worlds being
            // backed up.
            savedWorlds = universe.server.field_71305_c.clone();

            if (afterAutosave) {
                final int saved = suspendWorldSaving(this, universe.server.field_71305_c, true);
                recordTiming("world save", "after the autosave; saved " + saved + " worlds with saving off");
            } else {
                // Recorded as the player save phase; it runs while world saving is still enabled.
                universe.server.func_71203_ab().func_72389_g();
                recordTiming("player save");
                suspendWorldSaving(this, universe.server.field_71305_c, false);
                recordTiming("world save");
            }
            if (!this.options.silent) {
                ServerUtilitiesNotifications.BACKUP.sendAll(StringUtils.color("cmd.backup_start", EnumChatFormatting.LIGHT_PURPLE));
            }

            // A new uniquely named folder per run, so abandoned runs never share scratch files
            // with this one.
            tempFolder = Files.createTempDirectory(FileUtils.ensureExists(BACKUP_TEMP_FOLDER).toPath(), "backup-").toFile();

            // Claim-only backups need chunk claiming to be active; otherwise preparation fails.
            if (options.onlyClaimed) {
                if (!ClaimedChunks.isActive()) {
                    throw new IllegalStateException("Chunk claiming is not active");
                }
                ClaimedChunks.instance.processQueue();
                final Set<ChunkDimPos> claimed = ClaimedChunks.instance.getAllClaimedPositions();
                final Map<Integer, String> dimensionFolders = resolveDimensionFolders();
                // Every resolved dimension folder gets an entry even with no claims, so
                // isKnownDimension treats it as known and its unclaimed regions are dropped
                // instead of kept whole.
                for (String folder : dimensionFolders.values()) {
                    dimToRegionToChunkPos.computeIfAbsent(folder, dim -> new HashMap<>());
                }
                claimed.forEach(pos -> {
                    // Claims in dimensions without a known save folder are skipped
                    final String dimName = dimensionFolders.getOrDefault(pos.dim, pos.dim == 0 ? "overworld" : null);
                    if (dimName == null) {
                        return;
                    }
                    final Map<String, List<ChunkDimPos>> positions = dimToRegionToChunkPos.computeIfAbsent(dimName, dim -> new HashMap<>());
                    // Shifting a chunk coordinate right by 5 gives its region coordinate, 32
                    // chunks per region; chunk (-1, 40) falls in r.-1.1, because the shift rounds
                    // toward negative infinity.
                    final String region = "r." + (pos.posX >> 5) + "." + (pos.posZ >> 5);
                    positions.computeIfAbsent(region, r -> new ArrayList<>()).add(pos);
                });
                // Even with no claims, the empty entries made above mean every known dimension's
                // regions are left out.
                if (claimed.isEmpty()) {
                    ServerUtilities.LOGGER.warn("Claim-only backup has no claimed chunks; known dimension regions will be omitted");
                }
            }
            recordTiming("setup");

            universe.saveForBackup();
            recordTiming("SU data save");

            // Without both options there is no spool, and the worker lists and reads every file
            // itself.
            if (options.snapshotMetaFiles && options.useSeparateThread) {
                live = new LiveFiles(options.liveBackupFiles);
                // Listing with deferral leaves save-gated and live folders for the worker to scan.
                candidates = listWorld(true);
                recordTiming("file scan", candidates.count() + " files, " + candidates.deferredCount() + " folders left to the worker");
                final long bytes = snapshotFiles(candidates, result.deletedFiles);
                // Player files are not copied here; the guard receives the spool and the listed
                // player files and is activated for the rest of the backup.
                playerFiles = new PlayerFileGuard(spool, candidates.getFiles(PlayerFileGuard::isPlayerFile), options.logWrites);
                PlayerFileGuard.activate(playerFiles);
                recordTiming("file snapshot", snapshot.size() + " files, " + FileUtils.getSizeString(bytes) + ", " + playerFiles.size() + " player files left to the worker");
            }
            prepared = true;
        } catch (Exception e) {
            ServerUtils.notifyChat(universe.server, null, new ChatComponentText(EnumChatFormatting.RED + "An error occurred while preparing backup. " + e.getMessage()));
            ServerUtilities.LOGGER.info("An error occurred while preparing backup, Aborting!", e);
            result.error = e;
            return prepared;
        } finally {
            // Timings of the part run on the server thread
            logTiming("server-thread");
            // Cleared so the worker's timings start from nothing.
            timings.clear();
            timingDetails.clear();

            // Once prepared, doSaveAndFinish cleans up
            if (!prepared) {
                cleanup();
            }
        }
        return prepared;
    }


    /**
     * Worker phase. Flushes chunk saves and queued data writes, reads the storage clock, finishes
     * or builds the file list, trims claim-only regions, adds extra files and writes the archive.
     * lastSuccessfulBackup changes only when all of this returns normally.
     */
    private void doSave(BackupResult.Save result) throws Exception {
        // The token is enabled for the worker phase only; cleanup disables it again.
        cancellation.enable();
        startedAt = System.nanoTime();
        timing = startedAt;
        final boolean isIncremental = options.incremental;

        // Both flushes happen while saving is suspended, so after them world saves no longer
        // change the files that are read.
        flushChunkSaves(savedWorlds);
        recordTiming("chunk flush");
        drainQueuedWrites();
        // Storage time at this point, and its offset from the JVM clock, for changedWhileFrozen
        final long now = System.currentTimeMillis();
        // Example: the JVM reads 1000 and the probe file is stamped 1003, so frozenAt is 1003 and
        // the offset is 3; later JVM times are shifted by 3 before they are compared with file
        // mtimes.
        frozenAt = storageTime(now);
        storageClockOffset = frozenAt - now;
        recordTiming("queued data flush");

        // With no snapshot, the whole world is listed here, after the flushes.
        if (candidates == null) {
            candidates = listWorld(false);
        } else {
            // The folders left to the worker are scanned now. Files newly created in save-gated
            // places are added, and folders that disappeared are recorded as deleted with a
            // trailing slash.
            final List<WorldFile> found = candidates.scanDeferred();

            for (File gone : candidates.removedDirectories()) {
                result.deletedFiles.add(FileUtils.getRelativePath(gone) + "/");
            }

            final Path world = options.world.toPath().toAbsolutePath().normalize();
            found.addAll(candidates.scanCreated(f -> SaveGatedFiles.isSaveGated(f, world)));
            // Exclusions for the files found after the first scan
            candidates.removeMatching(options.excludedBackupFiles, options.world.getName(), found);
        }

        // Unclaimed regions are dropped before the extra files are added, so extra files are never
        // filtered by claims.
        if (options.onlyClaimed) {
            keepClaimedRegions(candidates);
        }

        addAdditionalFiles(candidates, options.world);
        recordTiming("file scan", candidates.count() + " files");

        ServerUtilities.LOGGER.info("Performing {} backup of {} files...", isIncremental ? "incremental" : "full", candidates.count());

        if (isIncremental) {
            throw new UnsupportedOperationException("Incremental backups are not supported yet");
        } else {
            doArchiveSave(universe, candidates, result);
            recordTiming("save");
        }
        lastSuccessfulBackup = startedAtInstant;
    }

    private void doSnapshotSave(Universe universe) {
    }

    /**
     * Writes the metadata, then every candidate in list order, into a temporary zip beside the
     * destination. The zip is moved into place only after the compressor closes and cancellation
     * is checked once more. A file deleted while the archive is written is recorded and skipped,
     * but if neither level.dat nor level.dat_old was archived, the whole backup fails.
     */
    private void doArchiveSave(Universe universe, BackupCandidates candidates, BackupResult.Save result) throws IOException {
        // A custom name that already ends in .zip is used exactly; a dated name gets .zip and a
        // numeric suffix when it would collide.
        final File destination = prepareDestination(backupName, ".zip");
        // Keep the partial archive beside the destination so the final move stays on the same filesystem.
        this.temporary = FileUtils.createSaveTemporary(destination.toPath().toAbsolutePath()).toFile();

        compressor.createOutputStream(temporary);
        // Archive metadata goes in first
        ArchiveStore.writeMetadata(compressor, universe.getUUID().toString(), options.createdAt.toEpochMilli(), options.customName != null);
        final List<WorldFile> files = candidates.getFiles();
        final Path world = options.world.toPath().toAbsolutePath().normalize();
        final int fileCount = files.size();
        // The first progress line is logged at once, then at most every five seconds, and always
        // for the last file.
        long logTimer = System.currentTimeMillis();

        int regionCount = 0, chunkCount = 0;
        boolean hasWorldMetadata = false;
        final List<String> changed = result.changedFiles;
        final List<String> liveChanged = result.liveFilesChanged;

        // Snapshot copies are read back from the spool file
        InputStream spoolInput = null;
        if (spool != null) {
            spoolChannel = FileChannel.open(spool.toPath(), StandardOpenOption.READ);
            spoolInput = Channels.newInputStream(spoolChannel);
        }

        for (int i = 0; i < fileCount; ++i) {
            WorldFile file = files.get(i);
            cancellation.check();

            final String entry = FileUtils.getRelativePath(file.backing());
            if (i == fileCount - 1 || System.currentTimeMillis() >= logTimer) {
                logTimer = System.currentTimeMillis() + 5000L;
                ServerUtilities.LOGGER.info("[{} | {}%]: {}", i, StringUtils.formatDouble00((double) i / fileCount * 100), file.backing().getAbsolutePath());
            }

            // Files that vanished before the snapshot were already recorded as deleted
            if (deletedBeforeArchive.contains(file)) {
                continue;
            }

            // Claims are looked up only when regions are trimmed to claimed chunks; null means the
            // file is copied whole.
            final List<ChunkDimPos> claims = options.onlyClaimed && options.writeOnlyClaimedChunks ? getClaims(file) : null;
            // A file that vanished while being opened gets one retry if it reappears
            boolean retried = false;
            // The loop breaks after a success or after recording the file as deleted. A deleted
            // file that exists again, at once or after REPLACE_WAIT_MILLIS, is tried one more
            // time, which covers files replaced by delete and re-create.
            while (true) {
                try {
                    final int chunks = archiveFile(file, entry, claims, world, spoolInput, result);
                    if (chunks != NOT_ARCHIVED) {
                        result.newFiles++;
                    }
                    hasWorldMetadata |= isArchivedWorldMetadata(file, entry, world);
                    if (chunks > 0) {
                        regionCount++;
                        chunkCount += chunks;
                    }
                    break;
                } catch (IOException e) {
                    // Any other IO error aborts the backup.
                    if (!wasDeleted(e, file.backing())) {
                        throw e;
                    }
                    if (!retried && reappeared(file.backing())) {
                        retried = true;
                        continue;
                    }
                    result.deletedFiles.add(entry);
                    break;
                }
            }
        }

        if (options.onlyClaimed) {
            ServerUtilities.LOGGER.info("Backed up {} regions containing {} claimed chunks", regionCount, chunkCount);
        }

        logWritesDuringBackup(result);
        if (!changed.isEmpty()) {
            ServerUtilities.LOGGER.warn("{} files changed during the backup, so their copies in it may be inconsistent: {}", changed.size(), nameSome(changed));
        }
        if (!result.deletedFiles.isEmpty()) {
            ServerUtilities.LOGGER.warn("{} files were deleted during the backup and are not in it: {}", result.deletedFiles.size(), nameSome(result.deletedFiles));
        }
        if (!liveChanged.isEmpty()) {
            ServerUtilities.LOGGER.warn("{} files from live_backup_files changed during the backup, so their copies in it may be inconsistent. Use excluded_backup_files to leave them out: {}", liveChanged.size(), nameSome(liveChanged));
        }

        // The archive must contain the world's metadata
        if (!hasWorldMetadata) {
            throw new IOException("Neither level.dat nor level.dat_old could be backed up from " + options.world);
        }

        // Closing completes the zip, and it must finish before the move so the destination is
        // never incomplete.
        try {
            compressor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        final Path temporaryPath = temporary.toPath();
        final Path destinationPath = destination.toPath();

        cancellation.check();

        // Overwriting replaces the file atomically; without overwrite the move has no
        // REPLACE_EXISTING, so it fails if anything already sits at the destination.
        if (options.overwrite) {
            // Keep the permissions of the backup being replaced
            if (destination.exists() && Files.getFileAttributeView(destinationPath, PosixFileAttributeView.class) != null) {
                // Runs only when the file system offers a POSIX view; a directory or special file
                // at the destination is refused instead of replaced.
                if (!Files.isRegularFile(destinationPath)) {
                    throw new IllegalStateException("Destination is not a regular file");
                }
                Files.setPosixFilePermissions(temporaryPath, Files.getPosixFilePermissions(destinationPath));
            }
            Files.move(temporaryPath, destinationPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(temporaryPath, destinationPath);
        }
        result.bytes = FileUtils.getSize(destination);
        result.destination = destination;
    }

    /**
     * Each step is guarded on its own so that one failure cannot skip the rest, above all
     * resumeWorldSaving. Afterwards every per-run field is reset so the same instance can run
     * again.
     */
    private void cleanup() {
        try {
            cancellation.disable();
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("Failed to disable cancellation", e);
        }

        try {
            compressor.close();
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("Failed to close compressor", e);
        }

        try {
            if (temporary != null) {
                Files.deleteIfExists(temporary.toPath());
            }
        } catch (IOException e) {
            ServerUtilities.LOGGER.warn("Could not delete partial archive {}", temporary, e);
        }

        // Close the guard before the spool channel
        try {
            if (playerFiles != null) {
                playerFiles.close();
            }
        } catch (IOException e) {
            ServerUtilities.LOGGER.warn("Could not close backup snapshot {}", spool, e);
        }

        try {
            if (spoolChannel != null) {
                spoolChannel.close();
            }
        } catch (IOException e) {
            ServerUtilities.LOGGER.warn("Could not close backup snapshot {}", spool, e);
        }

        try {
            if (tempFolder != null) {
                FileUtils.delete(tempFolder);
            }
        } catch (RuntimeException e) {
            ServerUtilities.LOGGER.warn("Could not delete temporary backup folder {}", tempFolder, e);
        }

        try {
            // Restores only when this routine is the owner, so a failed second backup leaves the
            // first one's suspension in place.
            resumeWorldSaving(this);
        } catch (RuntimeException e) {
            ServerUtilities.LOGGER.warn("Could not restore world saving", e);
        }

        cancellation.clear();
        snapshot.clear();
        spool = null;
        spoolChannel = null;
        playerFiles = null;
        live = LiveFiles.NONE;
        deletedBeforeArchive.clear();
        serverFiles.clear();
        copiedUpFront.clear();
        savedWorlds = new WorldServer[0];
        dimToRegionToChunkPos.clear();
        timings.clear();
        timingDetails.clear();
        candidates = null;
        backupName = null;
        tempFolder = null;
    }

    /**
     * Example: a start at nanoTime 0 followed by calls at 5,000,000 and 12,000,000 records 5 ms
     * and then 7 ms.
     */
    private void recordTiming(String phase) {
        final long now = System.nanoTime();
        timings.put(phase, Duration.ofNanos(now - timing));
        timing = now;
    }

    private void recordTiming(String phase, String detail) {
        recordTiming(phase);
        timingDetails.put(phase, detail);
    }

    /**
     * Builds one line such as "total=12 ms; chunk flush=5 ms; file scan=7 ms (120 files)".
     */
    private void logTiming(String stage) {
        final StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Duration> entry : timings.entrySet()) {
            if (line.length() > 0) {
                line.append("; ");
            }
            line.append(entry.getKey()).append('=').append(entry.getValue().toMillis()).append(" ms");
            final String detail = timingDetails.get(entry.getKey());
            if (detail != null) {
                line.append(" (").append(detail).append(')');
            }
        }
        ServerUtilities.LOGGER.info("Backup {} timing: started={}; total={} ms; {}", stage, startedAtInstant, (System.nanoTime() - startedAt) / 1_000_000L, line);
    }

    /**
     * Each pattern has $WORLDNAME replaced by the world folder's name and is resolved by
     * FileUtils.findMatching. The backup properties file is never added, and the exclusion
     * patterns are then applied to the added files.
     */
    private void addAdditionalFiles(BackupCandidates candidates, File world) throws IOException {
        for (String pattern : options.additionalBackupFiles) {
            final List<File> matchedFiles = FileUtils.findMatching(pattern.replace("$WORLDNAME", world.getName()), options.backupsDirectory.toPath(), BACKUP_TEMP_FOLDER.toPath());
            for (File match : matchedFiles) {
                if (match.getName().equals(ArchiveStore.METADATA)) {
                    continue;
                }
                candidates.addFile(match);
            }
        }
        candidates.removeMatchingAdditional(options.excludedBackupFiles, world.getName());
    }

    /**
     * @param  filename The filename to write to
     * @param  extension The file extension to be used
     * @return The destination file. Will increment to prevent collision.
     * */
    private File prepareDestination(String filename, String extension) {
        // Names from determineBackupName that already carry the extension are used as given, since
        // overwrite has to hit that exact file.
        if (filename.endsWith(extension)) {
            return new File(options.getWorldBackupDirectory(), filename);
        }
        return FileUtils.getFileWithoutCollision(
            options.getWorldBackupDirectory(),
            filename,
            extension,
            FileUtils.INCREMENTAL_APPEND
        );
    }

    /**
     * Lists the world, adds the server's ranks.txt and players.txt when they are regular files,
     * drops zone maps if asked and applies the exclusions. With defer set, save-gated and live
     * folders stay unscanned and are left to the worker.
     */
    private BackupCandidates listWorld(boolean defer) throws IOException {
        final BackupCandidates candidates = BackupCandidates.scanWorld(
            options.world,
            options.backupsDirectory,
            !options.incremental,
            defer ? (dimension, local) -> SaveGatedFiles.isDeferredDirectory(dimension, local) || live.containsFolder(dimension, local) : null,
            defer ? SaveGatedFiles::maySaveInto : null
        );
        // Recorded in serverFiles so that snapshotSelector copies them up front.
        for (String name : new String[]{"ranks.txt", "players.txt"}) {
            final File file = new File("serverutilities/server/", name);
            if (file.isFile()) {
                candidates.addFile(file);
                serverFiles.add(file);
            }
        }

        if (options.excludeZoneMaps) {
            candidates.skipDeferred(BackupRoutine::isZoneMapFolder);
            candidates.keep(f -> !isZoneMap(f));
        }

        candidates.removeMatching(options.excludedBackupFiles, options.world.getName());
        return candidates;
    }

    // Whether this file is the world's own level.dat or level.dat_old with non-empty archived contents
    private boolean isArchivedWorldMetadata(WorldFile file, String entry, Path world) {
        // The cheap name check comes first; the path comparison then rejects level.dat files in
        // dimension subfolders. The size comes from the snapshot copy when there is one, because
        // that copy is what the archive holds.
        if (!file.backing().getName().startsWith("level.dat")) return false;
        final Path path = file.backing().toPath().toAbsolutePath().normalize();
        if (!path.equals(world.resolve("level.dat")) && !path.equals(world.resolve("level.dat_old"))) return false;
        final SpoolEntry captured = snapshot.get(entry);
        return (captured != null ? captured.entry.getSize() : file.backing().length()) > 0;
    }

    /**
     * Matches the zone map folder itself or anything beneath it, but not a sibling such as
     * buildcraft/zonemapx.
     */
    private static boolean isZoneMapFolder(String dimension, String local) {
        return "overworld".equals(dimension) && (local.equals(ZONE_MAPS) || local.startsWith(ZONE_MAPS + "/"));
    }

    private static boolean isZoneMap(WorldFile file) {
        return "overworld".equals(file.dimension) && file.relativePath().startsWith(ZONE_MAPS + "/");
    }

    /**
     * Keeps every misc file and every region of a dimension with no claim map. Regions in known
     * dimensions stay only when getClaims finds a claim list for their name, and each unknown
     * dimension is warned about once.
     */
    private void keepClaimedRegions(BackupCandidates candidates) {
        final Set<String> unknownDimensions = new HashSet<>();
        candidates.keep(f -> {
            if (f.kind() == WorldFile.Kind.MISC) {
                return true;
            }
            // Regions of unknown dimensions are kept whole
            if (!isKnownDimension(f.dimension)) {
                unknownDimensions.add(f.dimension);
                return true;
            }
            return getClaims(f) != null;
        });
        for (String dimension : unknownDimensions) {
            ServerUtilities.LOGGER.warn("Cannot identify dimension for region files in {}; copying them unchanged", dimension);
        }
    }

    // Copies the selected files into a spool file while world saving is suspended
    private long snapshotFiles(BackupCandidates candidates, List<String> deleted) throws IOException {
        // A file that is gone before it can be copied is recorded as deleted and added to
        // deletedBeforeArchive, so the archive loop skips it. Example offsets: a first copy of 100
        // bytes and a second of 40 get offsets 0 and 100.
        final Predicate<WorldFile> needsSnapshot = snapshotSelector(
            options.world.toPath().toAbsolutePath().normalize(), candidates, serverFiles, live);
        final File spoolFile = new File(FileUtils.ensureExists(new File(tempFolder, "snapshot")), "world-data.bin");
        // One 64 KiB buffer serves both the copy loop and the size of the output stream's buffer.
        final byte[] buffer = new byte[65536];
        final CountingOutputStream output = new CountingOutputStream(new BufferedOutputStream(Files.newOutputStream(spoolFile.toPath()), buffer.length));
        // Closing flushes the buffered stream before the spool is read, and spool is assigned only
        // after that.
        try (OutputStream closing = output) {
            for (WorldFile file : candidates.getFiles(needsSnapshot)) {
                final ZipEntry entry = new ZipEntry(FileUtils.getRelativePath(file.backing()));
                try {
                    captureFile(file, entry, output, buffer);
                } catch (NoSuchFileException e) {
                    deletedBeforeArchive.add(file);
                    deleted.add(entry.getName());
                    continue;
                }
                snapshot.put(entry.getName(), new SpoolEntry(entry, output.getByteCount() - entry.getSize()));
            }
        }
        this.spool = spoolFile;
        return output.getByteCount();
    }

    // Selects the files copied up front: server files, and misc world files that are neither region, player nor
    // live files
    static Predicate<WorldFile> snapshotSelector(Path world, BackupCandidates candidates,
                                                 Set<File> serverFiles, LiveFiles live) throws IOException {
        // toRealPath throws when the world folder is missing, so building the selector fails
        // early. For a save-gated file, the parent folder's real path is compared with the path
        // the same folder would have inside the real world. A match means it lies in the world and
        // is left to the worker; a folder that resolves elsewhere, or that cannot be resolved, is
        // copied now. Results are cached per parent folder.
        final Path realWorld = world.toRealPath();
        final Map<String, Boolean> worldDirectories = new HashMap<>();
        return f -> {
            if (f.kind() != WorldFile.Kind.MISC) {
                return false;
            }
            if (f.dimension == null) {
                return serverFiles.contains(f.backing());
            }
            if (FileUtils.isRegionFile(f.backing()) || PlayerFileGuard.isPlayerFile(f) || live.contains(f, world)) {
                return false;
            }
            if (SaveGatedFiles.isSaveGated(f, world) && !candidates.isLink(f)) {
                // Save-gated files are copied up front only when their folder does not resolve inside the real world
                return !worldDirectories.computeIfAbsent(f.backing().getAbsoluteFile().getParent(), parent -> {
                    try {
                        final Path dir = Paths.get(parent).normalize();
                        return dir.toRealPath().equals(realWorld.resolve(world.relativize(dir)));
                    } catch (IOException e) {
                        return false;
                    }
                });
            }
            return true;
        };
    }

    // Copies a file into the snapshot. It is copied once more if it vanished while being opened, or if a listed file
    // changed while it was copied; returns the bytes written to the output.
    static long captureFile(WorldFile file, ZipEntry entry, OutputStream output, byte[] buffer) throws IOException {
        // Example: a file listed with mtime 500 is copied, and its mtime then reads 520; it is
        // copied again with entry time 520, and a second change fails the snapshot. appended
        // counts both copies, matching what went into the output, and copiedModified records the
        // mtime that the kept copy matches.
        long appended = 0L;
        long before = file.mtime();
        boolean retried = false;
        while (true) {
            entry.setTime(before);
            try {
                copySnapshotFile(file.backing(), entry, output, buffer);
            } catch (NoSuchFileException e) {
                // A file replaced by delete and re-create exists again, so it gets one retry using
                // its new mtime.
                if (!retried && file.backing().exists()) {
                    retried = true;
                    before = file.currentMtime();
                    continue;
                }
                throw e;
            }
            appended += entry.getSize();

            final long after;
            try {
                after = file.currentMtime();
            } catch (NoSuchFileException e) {
                // A file deleted after it was copied keeps its copy.
                file.copiedModified = before;
                return appended;
            }
            if (after == before) {
                file.copiedModified = before;
                return appended;
            }
            // Files that were not listed get no second copy, and neither does a file that changes
            // a second time.
            if (retried || !file.isListed()) {
                throw new IOException("File changed during backup snapshot: " + file.backing());
            }

            before = after;
            retried = true;
        }
    }

    /**
     * Besides NoSuchFileException, a not-found or access-denied error counts as deletion only if
     * the file really is missing now.
     */
    static boolean wasDeleted(IOException e, File file) {
        return e instanceof NoSuchFileException ||
                ((e instanceof FileNotFoundException || e instanceof AccessDeniedException) && !file.exists());
    }

    /**
     * Checks at once, then once more after REPLACE_WAIT_MILLIS. An interrupt is restored on the
     * thread and turned into InterruptedIOException, which isCancellation treats as a cancel.
     */
    static boolean reappeared(File file) throws InterruptedIOException {
        if (file.exists()) {
            return true;
        }
        try {
            Thread.sleep(REPLACE_WAIT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Backup cancelled");
        }
        return file.exists();
    }

    /**
     * The size is fixed when the channel opens. An EOFException from copyExactly is reported as
     * the file shrinking, and any extra byte after the copy means it grew; either way the copy
     * fails instead of storing a size that disagrees with the data. The CRC covers exactly the
     * copied bytes.
     */
    static void copySnapshotFile(File file, ZipEntry entry, OutputStream output, byte[] buffer) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            entry.setSize(channel.size());
            final CheckedInputStream input = new CheckedInputStream(Channels.newInputStream(channel), new CRC32());
            try {
                ICompress.copyExactly(input, output, entry.getSize(), buffer);
            } catch (EOFException e) {
                throw new IOException("File shrank during backup snapshot: " + file, e);
            }
            if (input.read() != -1) {
                throw new IOException("File grew during backup snapshot: " + file);
            }
            entry.setCrc(input.getChecksum().getValue());
        }
    }

    /**
     * For each snapshot copy, a real file that has changed or vanished means the archive holds the
     * earlier copy, so its name goes into writtenFiles; read errors are only logged at debug. The
     * messages are INFO when logWrites is on, otherwise DEBUG.
     */
    private void logWritesDuringBackup(BackupResult.Save result) {
        final List<String> written = result.writtenFiles;
        copiedUpFront.forEach((entry, file) -> {
            try {
                if (file.currentMtime() != file.copiedModified) {
                    written.add(entry);
                }
            } catch (NoSuchFileException e) {
                written.add(entry);
            } catch (IOException e) {
                ServerUtilities.LOGGER.debug("Could not check whether {} changed during the backup", file.backing(), e);
            }
        });
        if (playerFiles != null) {
            result.playerFilesCopiedBeforeWrite = playerFiles.copiedBeforeWrite();
        }

        final Level level = options.logWrites ? Level.INFO : Level.DEBUG;
        if (!written.isEmpty()) {
            ServerUtilities.LOGGER.log(level, "{} files the backup copied up front were written or deleted while it ran, outside world saves. It has their earlier copies: {}",
                    written.size(), nameFolders(written));
        }
        if (result.playerFilesCopiedBeforeWrite > 0) {
            ServerUtilities.LOGGER.log(level, "The backup copied {} player files right before they were written", result.playerFilesCopiedBeforeWrite);
        }
    }

    /**
     * Groups entries by folder, meaning the text up to and including the last slash. A folder with
     * one entry is named by that entry, others as folder plus count, largest first and then by
     * name. Example: a/1, a/2 and b/3 give "a/ (2 files), b/3".
     */
    static String nameFolders(List<String> entries) {
        final Map<String, List<String>> folders = new HashMap<>();
        for (String entry : entries) {
            folders.computeIfAbsent(entry.substring(0, entry.lastIndexOf('/') + 1), f -> new ArrayList<>()).add(entry);
        }
        // Biggest folders first
        final List<Map.Entry<String, List<String>>> sorted = new ArrayList<>(folders.entrySet());
        sorted.sort(Comparator.<Map.Entry<String, List<String>>>comparingInt(f -> -f.getValue().size()).thenComparing(Map.Entry::getKey));
        final List<String> named = new ArrayList<>();
        for (Map.Entry<String, List<String>> folder : sorted) {
            final List<String> files = folder.getValue();
            named.add(files.size() == 1 ? files.get(0) : folder.getKey() + " (" + files.size() + " files)");
        }
        return nameSome(named);
    }

    /**
     * Example: with 12 entries only the first 10 are joined and ", ..." is appended.
     */
    private static String nameSome(List<String> entries) {
        final String named = String.join(", ", entries.subList(0, Math.min(entries.size(), CHANGED_FILES_NAMED)));
        return entries.size() > CHANGED_FILES_NAMED ? named + ", ..." : named;
    }

    // Reads the clock of the world's storage through a probe file, falling back to the given time
    private long storageTime(long now) {
        // Creating a file in the world folder and reading its mtime gives the time as the storage
        // stamps it. The probe is deleted in every case.
        Path probe = null;
        try {
            probe = Files.createTempFile(options.world.toPath(), ".serverutilities-clock-", ".tmp");
            return Files.getLastModifiedTime(probe).toMillis();
        } catch (IOException e) {
            ServerUtilities.LOGGER.debug("Could not read the clock of the world's storage", e);
            return now;
        } finally {
            if (probe != null) {
                try {
                    Files.deleteIfExists(probe);
                } catch (IOException e) {
                    ServerUtilities.LOGGER.warn("Could not delete {}", probe, e);
                }
            }
        }
    }

    /**
     * True for a misc world file with a dimension whose mtime is after frozenAt and not after the
     * current storage-clock time, or which no longer exists. Example: with frozenAt 1003, offset 3
     * and JVM time 2000, mtimes from 1004 to 2003 count as changed, while 1003 or earlier, or
     * after 2003, do not. Region files and files without a dimension always return false.
     */
    private boolean changedWhileFrozen(WorldFile file) {
        if (file.kind() != WorldFile.Kind.MISC || file.dimension == null) {
            return false;
        }
        final long modified;
        try {
            modified = file.currentMtime();
        } catch (NoSuchFileException e) {
            return true;
        } catch (IOException e) {
            ServerUtilities.LOGGER.debug("Could not check whether {} changed during the backup", file.backing(), e);
            return false;
        }
        return modified > frozenAt && modified <= System.currentTimeMillis() + storageClockOffset;
    }

    /**
     * Maps a region file such as r.-1.1.mca to the key r.-1.1. Returns null for non-region files,
     * for dimensions without a claim map and for regions without claims.
     */
    private List<ChunkDimPos> getClaims(WorldFile file) {
        if (file.kind() != WorldFile.Kind.REGION) {
            return null;
        }
        final Map<String, List<ChunkDimPos>> regions = dimToRegionToChunkPos.get(file.dimension);
        return regions == null ? null : regions.get(file.name().replace(".mca", ""));
    }

    /**
     * overworld is always known; any other dimension only when preroutine resolved its folder.
     */
    private boolean isKnownDimension(String dimension) {
        return "overworld".equals(dimension) || dimToRegionToChunkPos.containsKey(dimension);
    }

    /**
     * A dimension whose provider throws is left out, so its regions are kept whole; a null save
     * folder is mapped to overworld.
     */
    private static Map<Integer, String> resolveDimensionFolders() {
        final Map<Integer, String> folders = new HashMap<>();
        for (int dimension : DimensionManager.getStaticDimensionIDs()) {
            try {
                final String folder = DimensionManager.createProviderFor(dimension).getSaveFolder();
                folders.put(dimension, folder == null ? "overworld" : folder);
            } catch (RuntimeException e) {
                ServerUtilities.LOGGER.warn("Cannot resolve save folder for dimension {}; keeping its regions unchanged", dimension, e);
            }
        }
        return folders;
    }

    /**
     * Returns NOT_ARCHIVED for a trimmed region without claims, the chunk count for a trimmed
     * region, and 0 for any file copied whole. A snapshot copy is used first, then a player-file
     * guard copy, and otherwise the live file. A live file that SaveGatedFiles.mayChange rejects
     * and that changed while frozen is reported in changedFiles or liveFilesChanged.
     */
    private int archiveFile(WorldFile file, String entry, @Nullable List<ChunkDimPos> claims,
                            Path world, @Nullable InputStream spoolInput, BackupResult.Save result) throws IOException {
        if (claims != null) {
            final int chunks = archiveClaimedChunks(file, entry, claims);
            if (chunks == 0) {
                return NOT_ARCHIVED;
            }
            if (chunks > 0) {
                return chunks;
            }
            // A malformed region falls through to the normal copy
        }

        SpoolEntry captured = snapshot.get(entry);
        if (captured != null) {
            copiedUpFront.put(entry, file);
        } else if (playerFiles != null) {
            captured = playerFiles.entry(file);
            if (captured != null && file.isListed() && file.copiedModified != file.mtime()) {
                // The listed file was written after it was listed
                result.changedFiles.add(entry);
            }
        }
        if (captured == null) {
            compressor.addFileToArchive(file.backing(), entry);
            if (spool != null && !SaveGatedFiles.mayChange(file, world) && changedWhileFrozen(file)) {
                (live.contains(file, world) ? result.liveFilesChanged : result.changedFiles).add(entry);
            }
        } else {
            // Moving the channel also moves the stream built on it, so the compressor reads this
            // entry's bytes from its offset; the copied ZipEntry carries the captured size, time
            // and CRC.
            spoolChannel.position(captured.offset);
            compressor.addStreamToArchive(spoolInput, new ZipEntry(captured.entry));
        }
        return 0;
    }

    /**
     * Copies the region into a scratch file, then copies only the claimed chunks into a second
     * scratch file, which is archived when at least one chunk was copied. Both scratch files are
     * deleted in every case, including the UNTRIMMABLE return.
     */
    private int archiveClaimedChunks(WorldFile file, String entry, List<ChunkDimPos> claims) throws IOException {
        final File source = Files.createTempFile(tempFolder.toPath(), "region-", ".mca").toFile();
        final File trimmed = Files.createTempFile(tempFolder.toPath(), "claimed-", ".mca").toFile();
        try {
            try (InputStream input = ICompress.openForReading(file.backing()); OutputStream output = Files.newOutputStream(source.toPath())) {
                ICompress.copyInterruptibly(input, output);
            }
            if (!canTrimRegion(file.backing(), source.length())) {
                return UNTRIMMABLE;
            }
            final int chunks;
            try (WorldRegion region = new WorldRegion(source, file.dimension);
                 WorldRegion claimed = new WorldRegion(trimmed, file.dimension)) {
                chunks = region.copyTo(claimed, claims);
            }
            if (chunks > 0) {
                // Only regions with claimed chunks are archived
                compressor.addFileToArchive(trimmed, entry);
            }
            return chunks;
        } finally {
            Files.deleteIfExists(source.toPath());
            Files.deleteIfExists(trimmed.toPath());
        }
    }

    /**
     * Accepts only sizes of at least 8192 bytes that are also whole multiples of 4096. Example:
     * 12288 passes, while 8000 (too small) and 10000 (not a multiple) do not.
     */
    private static boolean canTrimRegion(File region, long size) {
        if (size >= 8192L && size % 4096L == 0L) {
            return true;
        }
        ServerUtilities.LOGGER.warn("Cannot trim malformed region {}; copying it unchanged", region);
        return false;
    }

    /**
     * Waits on the file IO queue, calls func_104112_b on each world's field_73059_b when present,
     * then waits again so that writes queued by those calls are finished too.
     */
    static void flushChunkSaves(WorldServer[] worlds) throws InterruptedException {
        ThreadedFileIOBase.field_75741_a.func_75734_a();
        for (WorldServer world : worlds) {
            if (world != null && world.field_73059_b != null) {
                world.field_73059_b.func_104112_b();
            }
        }
        ThreadedFileIOBase.field_75741_a.func_75734_a();
    }

    // Waits for the file IO thread, and for Hodgepodge's threaded world data saver when it is enabled
    private static void drainQueuedWrites() throws Exception {
        // Each check that finds the optional mod, its config class or its field missing simply
        // returns, and only an enabled threaded saver is flushed. Reflection means the mod is not
        // needed at compile time.
        ThreadedFileIOBase.field_75741_a.func_75734_a();
        if (!OtherMods.isHodgepodgeLoaded()) {
            return;
        }
        final Class<?> tweaks;
        try {
            tweaks = Class.forName("com.mitchej123.hodgepodge.config.TweaksConfig");
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            if (!tweaks.getField("threadedWorldDataSaving").getBoolean(null)) {
                return;
            }
        } catch (NoSuchFieldException e) {
            return; // This Hodgepodge version has no such option
        }
        flushWorldDataSaver(Class.forName("com.mitchej123.hodgepodge.util.WorldDataSaver"));
    }

    // Calls WorldDataSaver.INSTANCE.flush(), rethrowing whatever it throws
    static void flushWorldDataSaver(Class<?> saver) throws Exception {
        // A missing flush method only gets a warning. Exceptions thrown by flush are unwrapped, so
        // the real cause fails the backup instead of InvocationTargetException.
        final Method flush;
        try {
            flush = saver.getMethod("flush");
        } catch (NoSuchMethodException e) {
            ServerUtilities.LOGGER.warn("Hodgepodge WorldDataSaver has no flush(); queued writes drained, but write failures cannot be confirmed");
            return;
        }
        try {
            flush.invoke(saver.getField("INSTANCE").get(null));
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Incremental backups keep the custom name as it is, possibly null. Otherwise an empty name
     * becomes the formatted creation time, which overwrite refuses. A custom name must pass
     * validateBackupName, gets .zip, and must neither clash without overwrite nor point at a
     * non-regular file or outside the backups directory.
     */
    private static String determineBackupName(Options options) {
        String backupName = options.customName;
        if (options.incremental) {
            return backupName;
        }

        if (backupName == null) {
            backupName = "";
        }

        final boolean overwrite = options.overwrite;
        // Uses the system zone, so the default name shows the server's local time.
        final ZonedDateTime createdAt = options.createdAt.atZone(ZoneId.systemDefault());
        if (backupName.isEmpty()) {
            if (overwrite) {
                throw new IllegalArgumentException("Overwrite requires a custom backup name");
            }
            backupName = createdAt.format(DATE_FORMATTER);
        } else {
            validateBackupName(backupName);
            backupName += ".zip";
            final Path destinationPath = getDestinationPath(options, backupName, overwrite);
            if (Files.exists(destinationPath, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(destinationPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("Backup destination must be a regular file");
            }
        }

        return backupName;
    }

    @NotNull
    private static Path getDestinationPath(Options options, String backupName, boolean overwrite) {
        // For non-incremental backups getWorldBackupDirectory is backupsDirectory itself, so the
        // parent check passes for any name without separators.
        final File destination = new File(options.getWorldBackupDirectory(), backupName);
        if (!overwrite && destination.exists()) {
            throw new IllegalArgumentException(
                "Backup already exists: " + backupName + ". Use =overwrite to replace it explicitly"
            );
        }
        if (!destination.getParentFile().equals(options.backupsDirectory)) {
            throw new IllegalArgumentException("Backup destination must be in the backups directory");
        }
        return destination.toPath();
    }

    /**
     * Rejects control characters (below 0x20, and 0x7f) and the characters reserved in Windows
     * file names, including both kinds of slash.
     */
    private static void validateBackupName(String name) {
        if (name == null || name.chars().anyMatch(c -> c < 0x20 || c == 0x7f || "\\/:*?\"<>|".indexOf(c) >= 0)) {
            throw new IllegalArgumentException(
                "Backup name must be a filename without path separators or reserved characters"
            );
        }
    }


    @Builder
    public static final class Options {
        public File backupsDirectory;
        public File world;
        public boolean onlyClaimed;
        public boolean writeOnlyClaimedChunks;
        public boolean incremental;
        public boolean snapshotMetaFiles;
        public boolean useSeparateThread;
        public boolean silent;
        public String customName;
        public boolean overwrite;
        public Instant createdAt;
        public List<String> additionalBackupFiles;
        public List<String> excludedBackupFiles;
        public List<String> liveBackupFiles;
        public boolean excludeZoneMaps;
        /** Report files the world writes during the backup. Sampled once, before the archive starts. */
        public boolean logWrites;

        /**
         * Several options are stored inverted from their config keys; for example,
         * writeOnlyClaimedChunks is the opposite of backup_entire_regions_with_claims. createdAt
         * is taken here, so the default name reflects when the options were built, not when the
         * worker runs.
         */
        public static Options fromConfig() {
            return builder()
                .backupsDirectory(getDefaultBackupFolder())
                .world(DimensionManager.getCurrentSaveRootDirectory())
                .onlyClaimed(ServerUtilitiesConfig.backups.only_backup_claimed_chunks)
                .writeOnlyClaimedChunks(!ServerUtilitiesConfig.backups.backup_entire_regions_with_claims)
                .snapshotMetaFiles(!ServerUtilitiesConfig.backups.prefer_speed_over_backup_consistency)
                .useSeparateThread(ServerUtilitiesConfig.backups.use_separate_thread)
                .additionalBackupFiles(Arrays.asList(ServerUtilitiesConfig.backups.additional_backup_files))
                .excludedBackupFiles(Arrays.asList(ServerUtilitiesConfig.backups.excluded_backup_files))
                .liveBackupFiles(Arrays.asList(ServerUtilitiesConfig.backups.live_backup_files))
                .excludeZoneMaps(!ServerUtilitiesConfig.backups.backup_buildcraft_zone_maps)
                .overwrite(false)
                .silent(ServerUtilitiesConfig.backups.silent_backup)
                .logWrites(ServerUtilitiesConfig.debugging.log_backup_writes)
                .createdAt(Instant.now())
                .build();
        }

        /**
         * Incremental backups go into a subfolder named after the world folder; full backups go
         * straight into backupsDirectory.
         */
        public File getWorldBackupDirectory() {
            if (incremental) {
                return new File(backupsDirectory, world.getName());
            }
            return backupsDirectory;
        }
    }
}
