// Stand-in for Minecraft's chat component (stubs/, not the game).
package net.minecraft.util;

public interface IChatComponent {
    /** The unformatted text. */
    String func_150260_c();

    ChatStyle func_150256_b();
}
