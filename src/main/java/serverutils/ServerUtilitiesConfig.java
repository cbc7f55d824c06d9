/*
 * The mod's settings: one object per category, whose public fields are the keys. load reads
 * category.field=value lines (lists comma separated) and writes the file with the defaults when it
 * is missing.
 */
package serverutils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class ServerUtilitiesConfig {

    /**
     * load walks getFields(), so each public static field here is a category whose field name
     * becomes the key prefix, as in backups.backup_folder_path.
     */
    public static final Backups backups = new Backups();
    public static final Debugging debugging = new Debugging();
    public static final Tab tab = new Tab();
    public static final Motd motd = new Motd();

    public static class Backups {
        public String backup_folder_path = "./backups/";
        public boolean only_backup_claimed_chunks = false;
        public boolean backup_entire_regions_with_claims = false;
        public boolean prefer_speed_over_backup_consistency = false;
        public boolean use_separate_thread = true;
        /**
         * An empty array is written as an empty value, such as backups.additional_backup_files=,
         * and reads back as an empty array.
         */
        public String[] additional_backup_files = {};
        public String[] excluded_backup_files = {};
        public String[] live_backup_files = {};
        public boolean backup_buildcraft_zone_maps = true;
        public boolean silent_backup = false;
    }

    public static class Debugging {
        public boolean log_backup_writes = false;
    }

    public static class Tab {
        public String headerText = "";
        public String footerText = "";
    }

    public static class Motd {
        public boolean enabled = false;
        public String line1 = "";
        public String line2 = "";
    }

    public static void load(File file) {
        final Properties properties = new Properties();
        try {
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            for (Field category : ServerUtilitiesConfig.class.getFields()) {
                final Object settings = category.get(null);
                for (Field field : settings.getClass().getFields()) {
                    final String key = category.getName() + "." + field.getName();
                    final String value = properties.getProperty(key);
                    // A missing key keeps the field's default and is put into properties, but the
                    // file is only written when it did not exist, so a key missing from an
                    // existing file is not added to it.
                    if (value == null) {
                        final Object current = field.get(settings);
                        properties.setProperty(key, current instanceof String[] ? String.join(",", (String[]) current) : String.valueOf(current));
                    } else if (field.getType() == boolean.class) {
                        // parseBoolean gives true only for "true" in any case, so "yes" or "1"
                        // read as false.
                        field.setBoolean(settings, Boolean.parseBoolean(value.trim()));
                    } else if (field.getType() == String[].class) {
                        // Entries are trimmed and blanks dropped, so "a, ,b," gives [a, b] and an
                        // empty value gives an empty array.
                        field.set(settings, Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
                    } else {
                        // Fields reaching here are Strings and take the value as read, without
                        // trimming.
                        field.set(settings, value);
                    }
                }
            }
            if (!file.exists()) {
                // Creates missing parent folders so the writer below can open the file.
                file.getAbsoluteFile().getParentFile().mkdirs();
                try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                    properties.store(writer, "ServerUtilities");
                }
            }
        } catch (IOException | IllegalAccessException e) {
            // On failure nothing is rethrown: a read error leaves every default in place, and a
            // later error keeps the values set so far.
            ServerUtilities.LOGGER.error("Could not load config {}", file, e);
        }
    }
}
