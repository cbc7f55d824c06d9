/*
 * Files that only world saves write: a dimension's region/ and data/ folders, its level.dat,
 * level.dat_old and forcedchunks.dat. While a backup holds world saving they do not change.
 */
package serverutils.task.backup;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

final class SaveGatedFiles {

    private static final List<String> FILES = Arrays.asList("level.dat", "level.dat_old", "forcedchunks.dat");

    private SaveGatedFiles() {}

    static boolean isSaveGated(WorldFile file, Path world) {
        if (file.dimension == null) {
            return false;
        }
        final String local = file.relativePath();
        return FILES.contains(local) || local.startsWith("region/") || local.startsWith("data/");
    }

    /** The folders whose whole contents only world saves write. */
    static boolean isDeferredDirectory(String dimension, String local) {
        return local.equals("region") || local.equals("data");
    }

    /** The folders where a world save may create new files: the dimension folder, region and data. */
    static boolean maySaveInto(String dimension, String local) {
        return local.isEmpty() || isDeferredDirectory(dimension, local);
    }

    /** Player files, which logouts write whatever the world-saving flag says. */
    static boolean mayChange(WorldFile file, Path world) {
        return PlayerFileGuard.isPlayerFile(file);
    }
}
