// Stand-in for Minecraft's custom payload packet (stubs/, not the game).
package net.minecraft.network.play.server;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.Packet;

public class S3FPacketCustomPayload extends Packet {
    /**
     * Fields public here, private in the game's packet.
     */
    public final String channel;
    public final byte[] data;

    public S3FPacketCustomPayload(String channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public String toString() {
        return channel + " " + new String(data, StandardCharsets.UTF_8);
    }
}
