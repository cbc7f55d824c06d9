/*
 * File helpers. Relative paths and glob patterns are taken from the working folder, with '/'
 * separators.
 */
package serverutils.lib.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {
	/** Suffix format for getFileWithoutCollision: name_1, name_2, ... */
	public static final String INCREMENTAL_APPEND = "_%d";
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static File ensureExists(File folder) {
		folder.mkdirs();
		return folder;
	}

	public static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0L;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}

	public static String getSizeString(long bytes) {
		int unit = 0;
		double size = bytes;
		while (size >= 1024D && unit < SIZE_UNITS.length - 1) {
			size /= 1024D;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", size, SIZE_UNITS[unit]);
	}

	/** The path from the working folder, such as world/region/r.0.0.mca. */
	public static String getRelativePath(File file) {
		Path path = file.toPath().toAbsolutePath().normalize();
		return Paths.get("").toAbsolutePath().relativize(path).toString().replace(File.separatorChar, '/');
	}

	/** A new empty file beside the given one, for writing before it is moved into place. */
	public static Path createSaveTemporary(Path path) throws IOException {
		return Files.createTempFile(path.getParent(), path.getFileName() + ".", ".tmp");
	}

	/** Whether the file's relative path, or that of a folder holding it, matches the glob; a leading ./ and a trailing / are dropped. */
	public static Predicate<File> matcher(String pattern) {
		PathMatcher glob = FileSystems.getDefault().getPathMatcher("glob:" + pattern.replaceAll("^(\\./)+|/+$", ""));
		return file -> {
			for (Path path = Paths.get(getRelativePath(file)); path != null; path = path.getParent()) {
				if (glob.matches(path)) {
					return true;
				}
			}
			return false;
		};
	}

	/** The files matching the glob, searched from its fixed leading folders and outside the excluded folders. */
	public static List<File> findMatching(String pattern, Path... excluded) throws IOException {
		Predicate<File> matches = matcher(pattern);
		String fixed = pattern.split("[*?\\[{]", 2)[0];
		Path start = Paths.get(fixed.substring(0, Math.max(0, fixed.lastIndexOf('/'))));
		if (!Files.isDirectory(start)) {
			return new ArrayList<>();
		}
		List<Path> skip = new ArrayList<>();
		for (Path path : excluded) {
			skip.add(path.toAbsolutePath().normalize());
		}
		try (Stream<Path> paths = Files.walk(start)) {
			return paths.filter(Files::isRegularFile)
					.filter(path -> skip.stream().noneMatch(path.toAbsolutePath().normalize()::startsWith))
					.map(Path::toFile).filter(matches).sorted().collect(Collectors.toList());
		}
	}

	/** name + extension in the folder, or with the strategy's suffix 1, 2, ... when that exists. */
	public static File getFileWithoutCollision(File folder, String name, String extension, String strategy) {
		File file = new File(folder, name + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + String.format(strategy, i) + extension);
		}
		return file;
	}

	public static boolean isRegionFile(File file) {
		return file.getName().matches("r\\.-?\\d+\\.-?\\d+\\.mca");
	}
}
