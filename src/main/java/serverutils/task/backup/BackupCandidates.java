/*
 * The files a backup writes, in a stable order. scanWorld lists the world; folders it is told to
 * defer are scanned later by scanDeferred, and the folders a world save may write into are looked at
 * again by scanCreated. Exclusion patterns are FileUtils globs with $WORLDNAME replaced.
 */
package serverutils.task.backup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import serverutils.lib.util.FileUtils;

public final class BackupCandidates {

    private final Path world;
    private final Set<Path> skipped = new HashSet<>();
    private final Map<Path, WorldFile> files = new LinkedHashMap<>();
    private final Set<WorldFile> links = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Folder> deferred = new ArrayList<>();
    private final List<Folder> saveInto = new ArrayList<>();
    private final List<File> removed = new ArrayList<>();

    /** A folder in the world: its dimension, its path inside the dimension folder, and whether a link leads to it. */
    private static final class Folder {
        final File dir;
        final String dimension;
        final String local;
        final boolean link;

        Folder(File dir, String dimension, String local, boolean link) {
            this.dir = dir;
            this.dimension = dimension;
            this.local = local;
            this.link = link;
        }

        String child(String name) {
            return local.isEmpty() ? name : local + "/" + name;
        }
    }

    private BackupCandidates(Path world) {
        this.world = world;
    }

    static BackupCandidates scanWorld(File world, File backupsDirectory, boolean skipBackups,
                                      @Nullable BiPredicate<String, String> deferFolder,
                                      @Nullable BiPredicate<String, String> maySaveInto) {
        final BackupCandidates candidates = new BackupCandidates(path(world));
        if (skipBackups) {
            candidates.skipped.add(path(backupsDirectory));
        }
        candidates.skipped.add(path(BackupRoutine.BACKUP_TEMP_FOLDER));
        candidates.scan(new Folder(world, "overworld", "", false), deferFolder, maySaveInto, null);
        return candidates;
    }

    private static Path path(File file) {
        return file.toPath().toAbsolutePath().normalize();
    }

    private void scan(Folder folder, @Nullable BiPredicate<String, String> defer,
                      @Nullable BiPredicate<String, String> maySaveInto, @Nullable List<WorldFile> found) {
        if (maySaveInto != null && maySaveInto.test(folder.dimension, folder.local)) {
            saveInto.add(folder);
        }
        final File[] children = folder.dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (skipped.contains(path(child))) {
                continue;
            }
            final boolean link = folder.link || Files.isSymbolicLink(child.toPath());
            if (child.isDirectory()) {
                // A DIM folder at the top of the world is another dimension's folder.
                final boolean dimension = folder.local.isEmpty() && "overworld".equals(folder.dimension) && child.getName().startsWith("DIM");
                final Folder sub = dimension ? new Folder(child, child.getName(), "", link) : new Folder(child, folder.dimension, folder.child(child.getName()), link);
                if (defer != null && defer.test(sub.dimension, sub.local)) {
                    deferred.add(sub);
                } else {
                    scan(sub, defer, maySaveInto, found);
                }
            } else if (child.isFile()) {
                add(new WorldFile(child, folder.dimension, folder.child(child.getName()), true), link, found);
            }
        }
    }

    private void add(WorldFile file, boolean link, @Nullable List<WorldFile> found) {
        if (files.putIfAbsent(path(file.backing()), file) == null) {
            if (link) {
                links.add(file);
            }
            if (found != null) {
                found.add(file);
            }
        }
    }

    /** Scans the deferred folders now; returns the files it added. */
    List<WorldFile> scanDeferred() {
        final List<WorldFile> found = new ArrayList<>();
        for (Folder folder : deferred) {
            if (folder.dir.isDirectory()) {
                scan(folder, null, null, found);
            } else {
                removed.add(folder.dir);
            }
        }
        deferred.clear();
        return found;
    }

    /** Deferred folders that were gone when they were to be scanned. */
    List<File> removedDirectories() {
        return removed;
    }

    /** Adds the files that appeared in the folders a world save may write into and that the filter accepts. */
    List<WorldFile> scanCreated(Predicate<WorldFile> filter) {
        final List<WorldFile> created = new ArrayList<>();
        for (Folder folder : saveInto) {
            final File[] children = folder.dir.listFiles(File::isFile);
            if (children == null) {
                continue;
            }
            Arrays.sort(children);
            for (File child : children) {
                if (files.containsKey(path(child)) || skipped.contains(path(child))) {
                    continue;
                }
                final WorldFile file = new WorldFile(child, folder.dimension, folder.child(child.getName()), true);
                if (filter.test(file)) {
                    add(file, folder.link, created);
                }
            }
        }
        return created;
    }

    /** Adds a file by name, unless it is already listed. */
    void addFile(File file) {
        final Path path = path(file);
        String dimension = null;
        String local = FileUtils.getRelativePath(file);
        if (path.startsWith(world) && !path.equals(world)) {
            final Path inWorld = world.relativize(path);
            final boolean other = inWorld.getNameCount() > 1 && inWorld.getName(0).toString().startsWith("DIM");
            dimension = other ? inWorld.getName(0).toString() : "overworld";
            local = (other ? inWorld.subpath(1, inWorld.getNameCount()) : inWorld).toString().replace(File.separatorChar, '/');
        }
        add(new WorldFile(file, dimension, local, false), false, null);
    }

    int count() {
        return files.size();
    }

    int deferredCount() {
        return deferred.size();
    }

    List<WorldFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    List<WorldFile> getFiles(Predicate<WorldFile> filter) {
        return files.values().stream().filter(filter).collect(Collectors.toList());
    }

    boolean isLink(WorldFile file) {
        return links.contains(file);
    }

    void keep(Predicate<WorldFile> filter) {
        files.values().removeIf(filter.negate());
    }

    /** Leaves out the deferred folders that the filter, given dimension and local path, accepts. */
    void skipDeferred(BiPredicate<String, String> filter) {
        deferred.removeIf(folder -> filter.test(folder.dimension, folder.local));
    }

    void removeMatching(List<String> patterns, String worldName) {
        files.values().removeIf(matching(patterns, worldName));
    }

    /** Removes the matching files among the given ones, from both. */
    void removeMatching(List<String> patterns, String worldName, List<WorldFile> among) {
        final Predicate<WorldFile> matches = matching(patterns, worldName);
        among.removeIf(file -> matches.test(file) && files.remove(path(file.backing())) != null);
    }

    /** Removes the matching files among those added by name. */
    void removeMatchingAdditional(List<String> patterns, String worldName) {
        final Predicate<WorldFile> matches = matching(patterns, worldName);
        files.values().removeIf(file -> !file.isListed() && matches.test(file));
    }

    private static Predicate<WorldFile> matching(List<String> patterns, String worldName) {
        Predicate<File> matches = file -> false;
        for (String pattern : patterns) {
            matches = matches.or(FileUtils.matcher(pattern.replace("$WORLDNAME", worldName)));
        }
        final Predicate<File> any = matches;
        return file -> any.test(file.backing());
    }
}
