// Stand-in for Minecraft's IProgressUpdate (stubs/, not the game).
package net.minecraft.util;

public interface IProgressUpdate {
}
