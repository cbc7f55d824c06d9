/*
 * What a backup run did, filled in as it goes.
 */
package serverutils.task.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    public static class Save {
        public final File world;
        public final boolean incremental;
        public Throwable error;
        /** Entry names of files that were gone before they could be archived. */
        public final List<String> deletedFiles = new ArrayList<>();
        /** Entry names of files that changed while the backup held world saving. */
        public final List<String> changedFiles = new ArrayList<>();
        public final List<String> liveFilesChanged = new ArrayList<>();
        /** Entry names of files copied up front that were written afterwards. */
        public final List<String> writtenFiles = new ArrayList<>();
        public int newFiles;
        public int playerFilesCopiedBeforeWrite;
        public long bytes;
        public File destination;

        public Save(File world, boolean incremental) {
            this.world = world;
            this.incremental = incremental;
        }

        public Save finished() {
            return this;
        }
    }
}
