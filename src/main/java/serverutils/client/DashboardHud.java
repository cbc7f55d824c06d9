/*
 * Wraps notification drawing in a Dashboard render scope for one text element. Callers pair
 * beginNotification before drawing with endNotification after. A static flag records whether a
 * scope was really opened.
 */
package serverutils.client;

import com.gtnewhorizons.dashboard.api.HudElement;
import com.gtnewhorizons.dashboard.api.HudRegistry;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.ScaledResolution;

/**
 * Wraps notification rendering in Dashboard's render scope for the above-hotbar text element.
 */
@SideOnly(Side.CLIENT)
public final class DashboardHud {

    private static final String ABOVE_HOTBAR_TEXT = "gtnhlib:above_hotbar_text";

    private static boolean moved;

    private DashboardHud() {}

    /**
     * Begins Dashboard rendering for the above-hotbar text element. Returns true when the element is not registered,
     * otherwise the result of {@link HudRegistry#beginRender}.
     */
    public static boolean beginNotification(ScaledResolution resolution) {
        final HudElement text = HudRegistry.getElement(ABOVE_HOTBAR_TEXT);
        // With no registered element, no scope opens and callers still draw as usual.
        if (text == null) {
            return true;
        }

        // The flag keeps beginRender's result so the end call only closes a scope that was opened.
        moved = HudRegistry.beginRender(text, resolution);
        return moved;
    }

    /** Ends the Dashboard render started by {@link #beginNotification}, if one was started. */
    public static void endNotification() {
        if (moved) {
            // Cleared first so a repeated end call does nothing.
            moved = false;
            HudRegistry.endRender();
        }
    }
}
