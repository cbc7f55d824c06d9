// Stand-in for Minecraft's WorldSettings (stubs/, not the game): the game types.
package net.minecraft.world;

import java.util.Locale;

public class WorldSettings {
    public enum GameType {
        SURVIVAL, CREATIVE, ADVENTURE;

        public String func_77149_b() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
