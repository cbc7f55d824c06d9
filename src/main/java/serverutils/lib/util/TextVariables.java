/*
 * Expands {name} placeholders in text using two static tables filled once in the static
 * initializer, one keyed to the server and one to a player. The public replace builds a lookup
 * that tries the server table first and the player table only when a player is given, then hands
 * it to the single-pass regex engine. hasVariables and hasPlayerVariables scan with the same
 * pattern against the tables' keys. The only mutable state is the uptime anchor, set by
 * serverStarted or lazily on the first uptime query.
 */
package serverutils.lib.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatList;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;

import serverutils.lib.data.ForgePlayer;
import serverutils.lib.data.Universe;

/**
 * The {@code {variable}} placeholder system for text. Placeholders are substituted by {@link #replace}.
 *
 * <p>Unknown names, and player variables when no player is supplied, are left as-is.
 */
public final class TextVariables {

	/**
	 * Only ASCII letters are matched inside the braces, so {x} is a placeholder but {max_players}
	 * or {a1} never is.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z]+)}");
	private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.0");
	private static final long MEGABYTE = 1024L * 1024L;

	/**
	 * Names are looked up in SERVER before PLAYER, so a name present in both would always resolve
	 * as a server value.
	 */
	private static final Map<String, Function<MinecraftServer, String>> SERVER = new HashMap<>();
	private static final Map<String, Function<EntityPlayerMP, String>> PLAYER = new HashMap<>();

	/**
	 * Zero means not yet anchored, and startTime treats it that way.
	 */
	private static long serverStartTime;

	static {
		SERVER.put("players", server -> String.valueOf(server.func_71233_x()));
		SERVER.put("maxPlayers", server -> String.valueOf(server.func_71275_y()));
		SERVER.put("uniquePlayers", server -> Universe.loaded() ? String.valueOf(Universe.get().getPlayers().size()) : "0");
		SERVER.put("tps", server -> ONE_DECIMAL.format(tps(server)));
		// tps is capped at 20, so a 10 ms tick (1000/10 = 100) still reads 20 and takes the first
		// code; 62.5 ms gives 16, which takes the middle code.
		SERVER.put("tpsColor", server -> tps(server) >= 19 ? "§a" : tps(server) >= 15 ? "§e" : "§c");
		SERVER.put("mspt", server -> ONE_DECIMAL.format(mspt(server)));
		SERVER.put("msptColor", server -> mspt(server) <= 40 ? "§a" : mspt(server) <= 50 ? "§e" : "§c");
		SERVER.put("memory", server -> usedMemory() + "/" + maxMemory() + "MB");
		SERVER.put("memoryUsed", server -> String.valueOf(usedMemory()));
		SERVER.put("memoryMax", server -> String.valueOf(maxMemory()));
		// Dividing by at least 1 avoids a zero divisor; integer math truncates, so 700 of 1024 MB
		// gives 68.
		SERVER.put("memoryPercent", server -> String.valueOf(usedMemory() * 100 / Math.max(1, maxMemory())));
		// If serverStarted was never called, the first uptime query anchors the clock and reports
		// 0s.
		SERVER.put("uptime", server -> formatDuration(System.currentTimeMillis() - startTime()));
		SERVER.put("entities", server -> String.valueOf(count(server, world -> world.field_72996_f.size())));
		SERVER.put("tileEntities", server -> String.valueOf(count(server, world -> world.field_147482_g.size())));
		SERVER.put("chunks", server -> String.valueOf(count(server, world -> world.field_73059_b.func_73152_e())));
		// Counts each non-null world as one.
		SERVER.put("dimensions", server -> String.valueOf(count(server, world -> 1)));
		// A new SimpleDateFormat is made per call because that class is not thread-safe to share.
		SERVER.put("time", server -> new SimpleDateFormat("HH:mm").format(new Date()));
		SERVER.put("date", server -> new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Days are one-based: tick 0 gives day 1, tick 30000 gives day 2.
		SERVER.put("day", server -> String.valueOf(overworldTime(server) / 24000L + 1));
		SERVER.put("worldTime", server -> formatWorldTime(overworldTime(server)));

		PLAYER.put("player", EntityPlayer::func_70005_c_);
		PLAYER.put("ping", player -> String.valueOf(player.field_71138_i));
		PLAYER.put("pingColor", player -> pingColor(player.field_71138_i));
		PLAYER.put("dimension", player -> ServerUtils.getDimensionName(player.field_71093_bK).func_150260_c());
		PLAYER.put("x", player -> String.valueOf(MathHelper.func_76128_c(player.field_70165_t)));
		PLAYER.put("y", player -> String.valueOf(MathHelper.func_76128_c(player.field_70163_u)));
		PLAYER.put("z", player -> String.valueOf(MathHelper.func_76128_c(player.field_70161_v)));
		PLAYER.put("biome", player -> player.field_70170_p
				.func_72807_a(MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70161_v)).field_76791_y);
		PLAYER.put("health", player -> String.valueOf(MathHelper.func_76123_f(player.func_110143_aJ())));
		PLAYER.put("food", player -> String.valueOf(player.func_71024_bL().func_75116_a()));
		PLAYER.put("level", player -> String.valueOf(player.field_71068_ca));
		PLAYER.put("gamemode", player -> player.field_71134_c.func_73081_b().func_77149_b());
		PLAYER.put("team", TextVariables::teamTitle);
		// The stat count is scaled by 50 ms each before being formatted as a duration.
		PLAYER.put("playtime", player -> formatDuration(player.func_147099_x().func_77444_a(StatList.field_75948_k) * 50L));
		PLAYER.put("deaths", player -> String.valueOf(player.func_147099_x().func_77444_a(StatList.field_75960_y)));
	}

	private TextVariables() {
	}

	/** Called when the server starts, to anchor the uptime counter. */
	public static void serverStarted() {
		serverStartTime = System.currentTimeMillis();
	}

	/**
	 * Replace all known placeholders in {@code text}. Player-only placeholders are only substituted when a player is
	 * supplied. Single-pass, so substituted values are never re-scanned for placeholders.
	 */
	public static String replace(String text, MinecraftServer server, @Nullable EntityPlayerMP player) {
		// The lookup returns null for any name it cannot resolve, which the engine turns back into
		// the untouched placeholder.
		return replace(text, name -> {
			Function<MinecraftServer, String> ofServer = SERVER.get(name);

			if (ofServer != null) {
				return ofServer.apply(server);
			}

			// Without a player the player table is skipped entirely, leaving such names as literal
			// {name} text.
			Function<EntityPlayerMP, String> ofPlayer = player == null ? null : PLAYER.get(name);
			return ofPlayer == null ? null : ofPlayer.apply(player);
		});
	}

	/** Shared single-pass engine: replaces every {@code {name}} via {@code values}, leaving unknown names untouched. */
	static String replace(String text, Function<String, String> values) {
		// Text with no brace cannot hold a placeholder, so the regex is skipped and the same
		// string is returned.
		if (text.indexOf('{') < 0) {
			return text;
		}

		Matcher matcher = VARIABLE.matcher(text);
		// StringBuffer is the type Matcher.appendReplacement accepts here; the 16 extra chars are
		// only an initial capacity.
		StringBuffer result = new StringBuffer(text.length() + 16);

		while (matcher.find()) {
			String value = values.apply(matcher.group(1));
			// quoteReplacement stops a $ or backslash inside a value, such as a player or team
			// name, from being read as a group reference; a null value reinserts the whole matched
			// {name}.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}

		// Copies the text after the last match, or all of it when nothing matched.
		matcher.appendTail(result);
		return result.toString();
	}

	/** Whether {@code text} contains any known placeholder. */
	public static boolean hasVariables(String text) {
		return contains(text, SERVER) || contains(text, PLAYER);
	}

	/** Whether {@code text} contains any <b>player-specific</b> placeholder. */
	public static boolean hasPlayerVariables(String text) {
		return contains(text, PLAYER);
	}

	/**
	 * Returns true on the first known name; text whose braces hold only unknown names yields
	 * false.
	 */
	private static boolean contains(String text, Map<String, ?> variables) {
		if (text.indexOf('{') < 0) {
			return false;
		}

		Matcher matcher = VARIABLE.matcher(text);

		while (matcher.find()) {
			if (variables.containsKey(matcher.group(1))) {
				return true;
			}
		}

		return false;
	}

	private static double mspt(MinecraftServer server) {
		// The result is treated as milliseconds, since tps divides 1000 by it.
		return MathHelper.func_76127_a(server.field_71311_j) * 1.0E-6D;
	}

	private static double tps(MinecraftServer server) {
		// A value of 0 gives infinity, which the cap turns into 20.
		return Math.min(20D, 1000D / mspt(server));
	}

	private static long usedMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Heap in use, in whole megabytes, truncated toward zero.
		return (runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE;
	}

	private static long maxMemory() {
		return Runtime.getRuntime().maxMemory() / MEGABYTE;
	}

	private static long startTime() {
		if (serverStartTime == 0L) {
			serverStarted();
		}

		return serverStartTime;
	}

	/**
	 * Null world slots are skipped; each Integer from perWorld is unboxed and summed into a long.
	 */
	private static long count(MinecraftServer server, Function<WorldServer, Integer> perWorld) {
		long total = 0L;

		for (WorldServer world : server.field_71305_c) {
			if (world != null) {
				total += perWorld.apply(world);
			}
		}

		return total;
	}

	private static long overworldTime(MinecraftServer server) {
		WorldServer overworld = server.func_71218_a(0);
		// A missing world yields tick 0, so day shows 1 and worldTime shows 06:00.
		return overworld == null ? 0L : overworld.func_72820_D();
	}

	/** In-game clock derived from world ticks: tick 0 is 06:00, 1000 ticks per hour. */
	static String formatWorldTime(long worldTime) {
		// The 6000 offset makes tick 0 read as 06:00; 500 becomes 6500, shown as 06:30, since each
		// 1000 ticks is an hour and the remainder scales by 60/1000 into minutes.
		long ticks = (worldTime + 6000L) % 24000L;
		// Java's % keeps the sign, so -7000 first gives -1000; adding 24000 and reducing again
		// yields 23000, shown as 23:00.
		ticks = (ticks + 24000L) % 24000L;
		return String.format("%02d:%02d", ticks / 1000L, (ticks % 1000L) * 60L / 1000L);
	}

	/** Largest-two-units duration: {@code 2m}, {@code 3h 5m}, {@code 1d 4h}. */
	static String formatDuration(long millis) {
		// Each unit is truncated from the one below: 90061000 ms is 90061 s, 1501 m, 25 h and 1 d,
		// printed as 1d 1h.
		long seconds = millis / 1000L;
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;

		if (days > 0) {
			return days + "d " + (hours % 24) + "h";
		} else if (hours > 0) {
			return hours + "h " + (minutes % 60) + "m";
		} else if (minutes > 0) {
			return minutes + "m";
		}

		// Under a minute only seconds are shown, so 59999 ms prints 59s.
		return seconds + "s";
	}

	/** Ping color code: green &lt;150, yellow &lt;300, red &lt;600, dark red &lt;1000, grey otherwise. */
	static String pingColor(int ping) {
		// A negative ping gets the same last code as pings of 1000 and over.
		if (ping < 0) {
			return "§8";
		} else if (ping < 150) {
			return "§a";
		} else if (ping < 300) {
			return "§e";
		} else if (ping < 600) {
			return "§c";
		} else if (ping < 1000) {
			return "§4";
		}

		return "§8";
	}

	private static String teamTitle(EntityPlayerMP mcPlayer) {
		// Players for which ServerUtils.isFake holds and an unloaded universe both give an empty
		// title.
		if (!Universe.loaded() || ServerUtils.isFake(mcPlayer)) {
			return "";
		}

		ForgePlayer player = Universe.get().getPlayer(mcPlayer);
		// An unknown player or one without a team also gets an empty string.
		return player != null && player.hasTeam() ? player.team.getTitle().func_150260_c() : "";
	}
}
