/*
 * A file chosen for a backup, with where it lies in the world and its mtime when it was listed.
 */
package serverutils.task.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.Nullable;

import serverutils.lib.util.FileUtils;

public final class WorldFile {

    public enum Kind {
        REGION, MISC
    }

    private final File backing;
    /** overworld, the DIM folder name of another dimension, or null outside the world. */
    @Nullable
    public final String dimension;
    private final String relativePath;
    private final boolean listed;
    private final long mtime;
    /** The mtime that the archived copy matches. */
    public long copiedModified;

    WorldFile(File backing, @Nullable String dimension, String relativePath, boolean listed) {
        this.backing = backing;
        this.dimension = dimension;
        this.relativePath = relativePath;
        this.listed = listed;
        long mtime;
        try {
            mtime = currentMtime();
        } catch (IOException e) {
            mtime = 0L;
        }
        this.mtime = mtime;
    }

    public Kind kind() {
        return dimension != null && relativePath.equals("region/" + name()) && FileUtils.isRegionFile(backing) ? Kind.REGION : Kind.MISC;
    }

    public File backing() {
        return backing;
    }

    public String name() {
        return backing.getName();
    }

    /** The path inside its dimension folder, such as region/r.0.0.mca. */
    public String relativePath() {
        return relativePath;
    }

    public long mtime() {
        return mtime;
    }

    /** Throws NoSuchFileException when the file is gone. */
    public long currentMtime() throws IOException {
        return Files.getLastModifiedTime(backing.toPath()).toMillis();
    }

    /** Found by a world scan rather than added by name. */
    public boolean isListed() {
        return listed;
    }
}
