/*
 * Small helpers about the server: fake players, dimension names and chat to players.
 */
package serverutils.lib.util;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.util.FakePlayer;

public class ServerUtils {
	public static boolean isFake(EntityPlayerMP player) {
		return player instanceof FakePlayer;
	}

	public static IChatComponent getDimensionName(int dimension) {
		switch (dimension) {
			case 0:
				return new ChatComponentText("Overworld");
			case -1:
				return new ChatComponentText("Nether");
			case 1:
				return new ChatComponentText("The End");
			default:
				return new ChatComponentText("DIM" + dimension);
		}
	}

	/** Sends the line to the given players, or to every online player when players is null. */
	public static void notifyChat(MinecraftServer server, @Nullable Collection<EntityPlayerMP> players, IChatComponent component) {
		for (EntityPlayerMP player : players == null ? server.func_71203_ab().field_72404_b : players) {
			player.func_145747_a(component);
		}
	}
}
