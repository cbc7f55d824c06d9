/*
 * Announcements the mod makes to everyone on the server.
 */
package serverutils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

import serverutils.lib.util.ServerUtils;

public enum ServerUtilitiesNotifications {

    BACKUP;

    /** Sends the line to every online player and to the server log. */
    public void sendAll(IChatComponent component) {
        ServerUtils.notifyChat(MinecraftServer.func_71276_C(), null, component);
        ServerUtilities.LOGGER.info(component.func_150260_c());
    }
}
