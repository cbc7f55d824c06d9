/*
 * Builds the server list message: the server's own text when the feature is off, else two
 * configured lines expanded and newline-joined.
 */
package serverutils.lib.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

import serverutils.ServerUtilitiesConfig;

public class MOTDFormatter {
	public static IChatComponent buildMOTD(MinecraftServer server) {
		if (!ServerUtilitiesConfig.motd.enabled) {
			return new ChatComponentText(server.func_71273_Y());
		}
		// No player is passed, so player placeholders stay literal.
		String line1 = TextVariables.replace(ServerUtilitiesConfig.motd.line1, server, null);
		String line2 = TextVariables.replace(ServerUtilitiesConfig.motd.line2, server, null);
		return new ChatComponentText(line1 + "\n" + line2);
	}

}
