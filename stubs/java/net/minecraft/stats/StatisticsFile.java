// Stand-in for Minecraft's per-player statistics (stubs/, not the game).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatisticsFile {
    public final Map<StatBase, Integer> values = new HashMap<>();

    public int func_77444_a(StatBase stat) {
        return values.getOrDefault(stat, 0);
    }
}
