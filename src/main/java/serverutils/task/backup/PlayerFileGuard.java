/*
 * Guards the player files that a snapshot backup leaves to its worker. While a guard is active, the
 * host's player-file writer calls beforeWrite right before it replaces a file, and the guard first
 * appends the file's current bytes to the spool, once; the worker then archives that copy.
 */
package serverutils.task.backup;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.annotation.Nullable;

import serverutils.ServerUtilities;
import serverutils.lib.util.FileUtils;

public final class PlayerFileGuard implements Closeable {

    private static volatile PlayerFileGuard active;
    private final File spool;
    private final boolean logWrites;
    private final Map<Path, WorldFile> files = new HashMap<>();
    private final Map<WorldFile, BackupRoutine.SpoolEntry> copies = new IdentityHashMap<>();
    private final byte[] buffer = new byte[65536];
    private OutputStream output;
    private boolean closed;

    PlayerFileGuard(File spool, List<WorldFile> playerFiles, boolean logWrites) {
        this.spool = spool;
        this.logWrites = logWrites;
        for (WorldFile file : playerFiles) {
            files.put(file.backing().toPath().toAbsolutePath().normalize(), file);
        }
    }

    /** A player's data file: playerdata/*.dat in the overworld. */
    static boolean isPlayerFile(WorldFile file) {
        return "overworld".equals(file.dimension) && file.relativePath().equals("playerdata/" + file.name()) && file.name().endsWith(".dat");
    }

    static void activate(PlayerFileGuard guard) {
        active = guard;
    }

    /** Called by the host's player-file writer right before it replaces the file. */
    public static void beforeWrite(File file) {
        final PlayerFileGuard guard = active;
        if (guard != null) {
            guard.copy(file);
        }
    }

    private synchronized void copy(File file) {
        final WorldFile guarded = files.get(file.toPath().toAbsolutePath().normalize());
        if (closed || guarded == null || copies.containsKey(guarded)) {
            return;
        }
        try {
            if (output == null) {
                output = new FileOutputStream(spool, true);
            }
            final long offset = spool.length();
            final long mtime = guarded.currentMtime();
            final ZipEntry entry = new ZipEntry(FileUtils.getRelativePath(file));
            entry.setTime(mtime);
            BackupRoutine.copySnapshotFile(file, entry, output, buffer);
            guarded.copiedModified = mtime;
            copies.put(guarded, new BackupRoutine.SpoolEntry(entry, offset));
            if (logWrites) {
                ServerUtilities.LOGGER.info("Copied {} for the backup before it was written", entry.getName());
            }
        } catch (IOException e) {
            // The worker then reads the file from the world.
            ServerUtilities.LOGGER.warn("Could not copy {} for the backup before it was written", file, e);
        }
    }

    /** The copy made before a write, or null when the file was not written. */
    @Nullable
    synchronized BackupRoutine.SpoolEntry entry(WorldFile file) {
        return copies.get(file);
    }

    int size() {
        return files.size();
    }

    synchronized int copiedBeforeWrite() {
        return copies.size();
    }

    @Override
    public synchronized void close() throws IOException {
        if (active == this) {
            active = null;
        }
        closed = true;
        if (output != null) {
            output.close();
        }
    }
}
