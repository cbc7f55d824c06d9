/*
 * Drives the server and tab-list event handlers by hand, with ticks and login or logout events. It
 * checks what each player receives and what the server-list description shows. Tab header and
 * footer packets are compared by their toString text, with one list per player.
 */
package serverutils.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

import serverutils.ServerUtilities;
import serverutils.ServerUtilitiesConfig;
import serverutils.TestServer;

class HandlersTest {

    /**
     * The tick counter is raised before the handlers run, so on the n-th call they see a value n
     * higher than at the start. Both handlers get only END-phase events.
     */
    private static void tick(TestServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.server.field_71315_w++;
            ServerUtilitiesServerEventHandler.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            ServerUtilitiesTabEventHandler.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Fires the login event to both handlers, in this order, for a player that join has only
     * added.
     */
    private static EntityPlayerMP login(TestServer server, String name, List<String> received) {
        final EntityPlayerMP player = server.join(name, received);
        ServerUtilitiesServerEventHandler.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
        ServerUtilitiesTabEventHandler.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    @Test
    void tabListIsSentAtLoginAndWhenItChanges() throws Exception {
        final TestServer server = new TestServer();
        server.loadUniverse("{\"teams\":[{\"id\":\"red\",\"title\":\"Red\"}],"
                + "\"players\":[{\"uuid\":\"10920508-d5d8-3eed-93d2-92f193afe7d7\",\"name\":\"Alice\",\"team\":\"red\"}]}");
        ServerUtilitiesConfig.tab.headerText = "{player} on {players}/{maxPlayers}";
        ServerUtilitiesConfig.tab.footerText = "Team: {team}, {uniquePlayers} seen, {unknown}";
        final List<String> alice = new ArrayList<>();
        final List<String> bob = new ArrayList<>();

        final EntityPlayerMP player = login(server, "Alice", alice);
        tick(server, 20);
        // Twenty ticks after login Alice has exactly one packet: {team} shows the team's title,
        // and {unknown} is left as written.
        assertEquals(Collections.singletonList("SU|TabHF {\"header\":\"Alice on 1/20\",\"footer\":\"Team: Red, 1 seen, {unknown}\"}"), alice);
        login(server, "Bob", bob);
        tick(server, 40);
        assertEquals("SU|TabHF {\"header\":\"Alice on 2/20\",\"footer\":\"Team: Red, 2 seen, {unknown}\"}", alice.get(1));
        // Bob has no team, so {team} becomes empty. His header names him because {player} is
        // filled for each recipient.
        assertEquals(Collections.singletonList("SU|TabHF {\"header\":\"Bob on 2/20\",\"footer\":\"Team: , 2 seen, {unknown}\"}"), bob);
        // Over the 60 ticks Alice gets one update for the changed count and nothing more, so text
        // that has not changed is not sent again.
        assertEquals(2, alice.size());

        // Plain text goes out once, at login, and again after a logout.
        ServerUtilitiesConfig.tab.headerText = "Welcome";
        ServerUtilitiesConfig.tab.footerText = "";
        tick(server, 20);
        ServerUtilitiesTabEventHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
        ServerUtilitiesTabEventHandler.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
        tick(server, 20);
        // Across the tick, the logout and login, and the second tick, exactly one Welcome packet
        // reaches Alice.
        assertEquals(Arrays.asList("SU|TabHF {\"header\":\"Welcome\",\"footer\":\"\"}"), alice.subList(2, alice.size()));

        ServerUtilitiesConfig.tab.headerText = "";
        ServerUtilitiesTabEventHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
        ServerUtilitiesTabEventHandler.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
        // With header and footer both empty, logging back in sends nothing.
        assertEquals(3, alice.size());
    }

    @Test
    void serverListDescriptionIsFilledAtStartAndEvery100Ticks() throws Exception {
        final TestServer server = new TestServer();
        ServerUtilitiesConfig.motd.enabled = false;
        server.server.motd = "Own text";
        // With the MOTD disabled, starting the server keeps the description the server already
        // had.
        new ServerUtilities().serverStarting(new FMLServerStartingEvent(server.server));
        assertEquals("Own text", server.server.func_147134_at().func_151317_a().func_150260_c());

        ServerUtilitiesConfig.motd.enabled = true;
        ServerUtilitiesConfig.motd.line1 = "Day {day}";
        ServerUtilitiesConfig.motd.line2 = "{players} online {player}";
        login(server, "Alice", new ArrayList<>());
        // After 99 ticks the description is still the old one, and the 100th tick fills it.
        tick(server, 99);
        assertEquals("Own text", server.server.func_147134_at().func_151317_a().func_150260_c());
        tick(server, 1);
        // The two lines are joined by a newline, and {player} is left as written.
        assertEquals("Day 1\n1 online {player}", server.server.func_147134_at().func_151317_a().func_150260_c());
        ServerUtilitiesConfig.motd.enabled = false;
    }
}
