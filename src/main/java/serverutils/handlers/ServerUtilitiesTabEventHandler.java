/*
 * Pushes the configured tab-list header and footer to each connected player every 20 server ticks,
 * filling in text variables. Server-wide variables are filled once per pass and player variables
 * once per player. A custom payload is sent only when a player's JSON text changes. The shared
 * SENT map remembers what each player last got and is cleared for them on logout. A player who
 * logs in gets the text once, filled for that player, from the login handler.
 */
package serverutils.handlers;

import com.google.gson.JsonObject;
import com.gtnewhorizon.gtnhlib.eventbus.EventBusSubscriber;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.server.MinecraftServer;

import serverutils.ServerUtilitiesConfig;
import serverutils.lib.util.ServerUtils;
import serverutils.lib.util.TextVariables;

@EventBusSubscriber
public class ServerUtilitiesTabEventHandler {

    private static final int UPDATE_INTERVAL_TICKS = 20;
    /**
     * Last JSON sent per player UUID; stale entries are removed only by the logout handler.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = MinecraftServer.func_71276_C();

        // With an interval of 20, this runs on ticks 0, 20, 40 and so on, and only in the END
        // phase.
        if (event.phase != TickEvent.Phase.END || server == null
                || server.func_71259_af() % UPDATE_INTERVAL_TICKS != 0) return;

        String header = ServerUtilitiesConfig.tab.headerText;
        String footer = ServerUtilitiesConfig.tab.footerText;

        // Text without variables never changes, so it is never sent from here.
        if (!TextVariables.hasVariables(header) && !TextVariables.hasVariables(footer)) return;

        header = TextVariables.replace(header, server, null);
        footer = TextVariables.replace(footer, server, null);

        // Player-specific variables are still present after the server-wide pass, so their
        // presence decides whether each player needs a separate replacement.
        boolean varsPerPlayer = TextVariables.hasPlayerVariables(header) || TextVariables.hasPlayerVariables(footer);

        for (EntityPlayerMP player : server.func_71203_ab().field_72404_b) {
            // Fake players and players with no network handler have no connection to send to.
            if (ServerUtils.isFake(player) || player.field_71135_a == null) continue;

            send(player, varsPerPlayer ? TextVariables.replace(header, server, player) : header,
                    varsPerPlayer ? TextVariables.replace(footer, server, player) : footer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        String header = ServerUtilitiesConfig.tab.headerText;
        String footer = ServerUtilitiesConfig.tab.footerText;

        // The one send that text without variables gets; nothing is sent when both are empty.
        if (header.isEmpty() && footer.isEmpty() || !(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        if (ServerUtils.isFake(player) || player.field_71135_a == null) return;

        MinecraftServer server = MinecraftServer.func_71276_C();
        send(player, TextVariables.replace(header, server, player), TextVariables.replace(footer, server, player));
    }

    private static void send(EntityPlayerMP player, String header, String footer) {
        JsonObject json = new JsonObject();
        json.addProperty("header", header);
        json.addProperty("footer", footer);

        String text = json.toString();
        // Only send when the text differs from what this player last received
        if (!text.equals(SENT.put(player.func_110124_au(), text))) {
            player.field_71135_a.func_147359_a(
                    new S3FPacketCustomPayload("SU|TabHF", text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the next login receive the text again.
        SENT.remove(event.player.func_110124_au());
    }
}
