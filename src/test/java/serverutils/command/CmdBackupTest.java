/*
 * Runs CmdBackup against a TestServer and checks how it parses arguments: refused arguments throw
 * CommandException and write no archive, and several words become one archive name.
 */
package serverutils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;

import org.junit.jupiter.api.Test;

import serverutils.ServerUtilitiesConfig;
import serverutils.TestServer;
import serverutils.task.backup.BackupRoutine;

class CmdBackupTest {

    @Test
    void namesAndCancelAreParsed() throws Exception {
        final TestServer server = new TestServer();
        final List<String> console = new ArrayList<>();
        final ICommandSender sender = line -> console.add(line.func_150260_c());
        final CmdBackup command = new CmdBackup();
        // The zip is checked right after the command returns, so the backup has to run inside the
        // call. The silent setting keeps its message to the sender alone.
        ServerUtilitiesConfig.backups.use_separate_thread = false;
        ServerUtilitiesConfig.backups.silent_backup = true;

        assertEquals("No backup is running", assertThrows(CommandException.class, () -> command.func_71515_b(sender, new String[]{"cancel"})).getMessage());
        assertThrows(CommandException.class, () -> command.func_71515_b(sender, new String[]{"a/b"}));
        // A rejected name must not leave anything in the backups folder.
        assertFalse(server.backups.exists() && server.backups.list().length > 0);
        assertEquals("Overwrite requires a custom backup name", assertThrows(CommandException.class, () -> command.func_71515_b(sender, new String[]{"=overwrite"})).getMessage());

        // Words make one name; a silent backup tells only the sender.
        command.func_71515_b(sender, new String[]{"my", "world"});
        assertTrue(new File(server.backups, "my world.zip").isFile());
        assertTrue(console.get(0).startsWith("Backup done: my world.zip ("), console.toString());
        // The hold on world saving must be released by the time the command returns.
        assertFalse(BackupRoutine.isWorldSavingSuspended());
        // Config fields are static and shared by every test, so the silent flag is put back.
        ServerUtilitiesConfig.backups.silent_backup = false;
    }
}
