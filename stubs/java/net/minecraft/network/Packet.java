// Stand-in for Minecraft's Packet (stubs/, not the game).
package net.minecraft.network;

public abstract class Packet {
}
