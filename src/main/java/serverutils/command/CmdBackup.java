/*
 * /backup [name[=overwrite]] starts a backup on one background worker; /backup cancel cancels the
 * running one. A bad name is refused before anything starts.
 */
package serverutils.command;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import serverutils.ServerUtilitiesNotifications;
import serverutils.lib.data.Universe;
import serverutils.lib.util.FileUtils;
import serverutils.lib.util.StringUtils;
import serverutils.task.backup.BackupResult;
import serverutils.task.backup.BackupRoutine;

public class CmdBackup extends CommandBase {

    /**
     * Suffix looked for at the end of the joined name, not in a separate argument.
     */
    private static final String OVERWRITE = "=overwrite";
    /** One worker thread, which ends when it has been idle for a second. */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Volatile because the command thread sets it and the completion callback, which can run on
     * the worker thread, clears it.
     */
    private static volatile BackupRoutine running;

    static {
        WORKER.allowCoreThreadTimeOut(true);
    }

    @Override
    public String func_71517_b() {
        return "backup";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/backup [name[" + OVERWRITE + "]] | /backup cancel";
    }

    @Override
    public int func_82362_a() {
        // Permission level 3 is required to run the command.
        return 3;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // cancel only counts as the sole argument; "/backup cancel old" becomes a backup named
        // "cancel old".
        if (args.length == 1 && args[0].equals("cancel")) {
            // Read once into a local so a callback clearing the field cannot null it between the
            // check and cancel().
            final BackupRoutine routine = running;
            if (routine == null) {
                throw new CommandException("No backup is running");
            }
            routine.cancel();
            return;
        }

        final BackupRoutine.Options options = BackupRoutine.Options.fromConfig();
        if (args.length > 0) {
            // Arguments are joined with spaces: "/backup my world=overwrite" gives customName "my
            // world" with overwrite true.
            final String name = String.join(" ", args);
            options.overwrite = name.endsWith(OVERWRITE);
            options.customName = options.overwrite ? name.substring(0, name.length() - OVERWRITE.length()) : name;
        }
        final BackupRoutine routine = new BackupRoutine(Universe.get(), options);
        try {
            // A bad name is turned into a CommandException whose message goes to the sender before
            // anything is queued on the worker.
            routine.verifyBackupName();
        } catch (IllegalArgumentException e) {
            throw new CommandException(e.getMessage());
        }

        final CompletableFuture<BackupResult.Save> future = routine.save(WORKER);
        // Only a prepared routine is recorded as running; otherwise "/backup cancel" reports that
        // no backup is running.
        if (routine.isPrepared()) {
            running = routine;
        }
        future.thenAccept(result -> {
            // The identity check keeps an earlier backup's completion from clearing a newer
            // routine stored here.
            if (running == routine) {
                running = null;
            }
            // Failures are reported by the routine itself.
            if (result.error != null) {
                return;
            }
            // The size text comes from getSizeString, for example 1536 bytes as "1.5 KB".
            final IChatComponent end = StringUtils.color("cmd.backup_end", EnumChatFormatting.LIGHT_PURPLE, result.destination.getName(), FileUtils.getSizeString(result.bytes));
            // A silent backup tells only the sender; otherwise every player and the server log get
            // the line.
            if (options.silent) {
                sender.func_145747_a(end);
            } else {
                ServerUtilitiesNotifications.BACKUP.sendAll(end);
            }
        });
    }
}
