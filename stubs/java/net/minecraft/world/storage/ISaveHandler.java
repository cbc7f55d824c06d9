// Stand-in for Minecraft's ISaveHandler (stubs/, not the game).
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    /** The world folder. */
    File func_75765_b();
}
