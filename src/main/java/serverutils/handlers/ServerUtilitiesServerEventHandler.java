/*
 * Refreshes the server-list description every 100 server ticks and lets the universe learn each
 * player who logs in.
 */
package serverutils.handlers;

import com.gtnewhorizon.gtnhlib.eventbus.EventBusSubscriber;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import serverutils.lib.data.Universe;
import serverutils.lib.util.MOTDFormatter;

/**
 * Registered through the annotation, so both handlers are static and need no instance.
 */
@EventBusSubscriber
public class ServerUtilitiesServerEventHandler {

    private static final int MOTD_INTERVAL_TICKS = 100;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server can be null, which the condition below checks before use.
        MinecraftServer server = MinecraftServer.func_71276_C();

        // Only the END phase is used, so each tick counts once; with the interval of 100 the
        // description is rebuilt at ticks 100, 200, and so on.
        if (event.phase == TickEvent.Phase.END && server != null && server.func_71259_af() % MOTD_INTERVAL_TICKS == 0) {
            server.func_147134_at().func_151315_a(MOTDFormatter.buildMOTD(server));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Logins while no universe is loaded are ignored, as are player objects that are not
        // EntityPlayerMP.
        if (Universe.loaded() && event.player instanceof EntityPlayerMP) {
            Universe.get().onPlayerLoggedIn((EntityPlayerMP) event.player);
        }
    }
}
