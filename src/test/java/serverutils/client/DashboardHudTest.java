/*
 * Checks that DashboardHud's notification scope opens a HUD element only once one is registered
 * under the name it uses, and that extra end calls leave nothing open.
 */
package serverutils.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gtnewhorizons.dashboard.api.HudElement;
import com.gtnewhorizons.dashboard.api.HudRegistry;

import net.minecraft.client.gui.ScaledResolution;

import org.junit.jupiter.api.Test;

class DashboardHudTest {

    @Test
    void scopeOpensAndClosesOnlyForARegisteredElement() {
        assertTrue(DashboardHud.beginNotification(new ScaledResolution()));
        assertEquals(0, HudRegistry.OPEN.size());
        DashboardHud.endNotification();

        HudRegistry.register("gtnhlib:above_hotbar_text", new HudElement());
        assertTrue(DashboardHud.beginNotification(new ScaledResolution()));
        assertEquals(1, HudRegistry.OPEN.size());
        DashboardHud.endNotification();
        // This second end has nothing left to close and must be harmless, leaving OPEN empty.
        DashboardHud.endNotification();
        assertEquals(0, HudRegistry.OPEN.size());
    }
}
