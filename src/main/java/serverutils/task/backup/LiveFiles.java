/*
 * The files of live_backup_files: paths inside the world, each a file or a whole folder, which the
 * world may write while its saving is held.
 */
package serverutils.task.backup;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LiveFiles {

    static final LiveFiles NONE = new LiveFiles(Collections.emptyList());
    private final List<String> paths = new ArrayList<>();

    LiveFiles(List<String> paths) {
        for (String path : paths) {
            this.paths.add(path.replace('\\', '/').replaceAll("^/+|/+$", ""));
        }
    }

    boolean contains(WorldFile file, Path world) {
        final Path path = file.backing().toPath().toAbsolutePath().normalize();
        for (String live : paths) {
            if (path.startsWith(world.resolve(live))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the folder, given inside its dimension, is or lies in a live path. */
    boolean containsFolder(String dimension, String local) {
        final String folder = "overworld".equals(dimension) ? local : local.isEmpty() ? dimension : dimension + "/" + local;
        for (String live : paths) {
            if (folder.equals(live) || folder.startsWith(live + "/")) {
                return true;
            }
        }
        return false;
    }
}
