// Stand-in for FML's server stopping event (stubs/, not FML).
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {
}
