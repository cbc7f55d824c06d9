/*
 * The mod class that the host loads: loads the config, and joins the universe, the text variables,
 * the backups and the server-list description to the server's start and stop.
 */
package serverutils;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;

import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import serverutils.command.CmdBackup;
import serverutils.lib.data.Universe;
import serverutils.lib.util.MOTDFormatter;
import serverutils.lib.util.TextVariables;
import serverutils.task.backup.BackupRoutine;

/**
 * preInit loads the config before any server exists, so the later handlers and the /backup command
 * read the configured values rather than the field defaults.
 */
@Mod(modid = ServerUtilities.MOD_ID, name = "ServerUtilities", version = Tags.GRADLETOKEN_VERSION)
public class ServerUtilities {

    public static final String MOD_ID = "serverutilities";
    /**
     * Shared logger that the config, the universe and the notifications also write to.
     */
    public static final Logger LOGGER = LogManager.getLogger("ServerUtilities");

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        ServerUtilitiesConfig.load(event.getSuggestedConfigurationFile());
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        final MinecraftServer server = event.getServer();
        // Must run first: it sets the Universe instance and ClaimedChunks.instance that CmdBackup
        // reads through Universe.get(), and an unreadable universe file throws here, which aborts
        // the start.
        Universe.load(server);
        TextVariables.serverStarted();
        BackupRoutine.deleteAbandonedTempFolders();
        event.registerServerCommand(new CmdBackup());
        // Set once at start, so a description is in place before the tick handler's periodic
        // refresh first runs.
        server.func_147134_at().func_151315_a(MOTDFormatter.buildMOTD(server));
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        // Writes universe.json and clears both instances; a second call finds no instance and does
        // nothing.
        Universe.unload();
    }
}
