// Stand-in for the Dashboard HUD mod's element (stubs/, not the mod).
package com.gtnewhorizons.dashboard.api;

public class HudElement {
}
