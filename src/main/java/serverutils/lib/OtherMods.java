/*
 * Checks for optional mods that the code works with when they are present.
 */
package serverutils.lib;

import cpw.mods.fml.common.Loader;

public class OtherMods {

    public static boolean isHodgepodgeLoaded() {
        return Loader.isModLoaded("hodgepodge");
    }
}
