// Stand-in for the Dashboard HUD mod's registry (stubs/, not the mod): no rendering, it only keeps
// the registered elements and the render scopes that are open.
package com.gtnewhorizons.dashboard.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.ScaledResolution;

public class HudRegistry {
    private static final Map<String, HudElement> ELEMENTS = new HashMap<>();
    public static final Deque<HudElement> OPEN = new ArrayDeque<>();

    public static void register(String id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static HudElement getElement(String id) {
        return ELEMENTS.get(id);
    }

    public static boolean beginRender(HudElement element, ScaledResolution resolution) {
        OPEN.push(element);
        return true;
    }

    public static void endRender() {
        OPEN.pop();
    }
}
