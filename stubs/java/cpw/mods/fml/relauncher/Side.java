// Stand-in for FML's Side (stubs/, not FML).
package cpw.mods.fml.relauncher;

public enum Side {
    CLIENT, SERVER
}
