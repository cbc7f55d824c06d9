/*
 * Checks TextVariables: placeholder replacement, the tests for server and player placeholders, and
 * the formatters for durations, world time and ping colours.
 */
package serverutils.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

import serverutils.TestServer;

class TextVariablesTest {

    @Test
    void unknownAndPlayerNamesWithoutAPlayerStay() throws Exception {
        final TestServer server = new TestServer();
        final EntityPlayerMP player = server.join("{players}$1", new ArrayList<>());
        // Without a player, only {players} is filled, counting the one joined player. {player},
        // unknown names and {max_players} stay as written.
        assertEquals("1 {player} {unknown} {max_players}", TextVariables.replace("{players} {player} {unknown} {max_players}", server.server, null));
        // Single pass: a substituted name is not read again, and $ stays literal.
        assertEquals("{players}$1 on 1", TextVariables.replace("{player} on {players}", server.server, player));
        assertTrue(TextVariables.hasVariables("{tps}") && TextVariables.hasPlayerVariables("a {ping}"));
        assertFalse(TextVariables.hasVariables("{unknown}") || TextVariables.hasPlayerVariables("{tps}"));
    }

    @Test
    void durationsClockAndPingColours() {
        // 59999 ms gives 59s, so units are cut rather than rounded. 90061000 ms, which is 1d 1h 1m
        // 1s, shows only its two largest units.
        assertEquals("59s", TextVariables.formatDuration(59999L));
        assertEquals("2m", TextVariables.formatDuration(120000L));
        assertEquals("3h 5m", TextVariables.formatDuration((3 * 60 + 5) * 60000L));
        assertEquals("1d 1h", TextVariables.formatDuration(90061000L));
        // Time 0 reads 06:00 and 500 reads 06:30, so 1000 ticks make an hour. -7000 wraps to
        // 23:00, and 23999 to 05:59.
        assertEquals("06:00", TextVariables.formatWorldTime(0L));
        assertEquals("06:30", TextVariables.formatWorldTime(500L));
        assertEquals("23:00", TextVariables.formatWorldTime(-7000L));
        assertEquals("05:59", TextVariables.formatWorldTime(23999L));
        // Each pair of pings brackets a boundary. Negative pings and pings of 1000 or more share
        // §8, and the bands change at 0, 150, 300, 600 and 1000.
        final int[] pings = {-1, 0, 149, 150, 299, 300, 599, 600, 999, 1000};
        final String[] colours = {"§8", "§a", "§a", "§e", "§e", "§c", "§c", "§4", "§4", "§8"};
        for (int i = 0; i < pings.length; i++) {
            assertEquals(colours[i], TextVariables.pingColor(pings[i]), "ping " + pings[i]);
        }
    }
}
