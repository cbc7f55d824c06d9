/*
 * Holds the mod's version string as a constant in a non-instantiable class.
 */
package serverutils;

/** Version metadata of the mod. */
public class Tags {

    public static final String GRADLETOKEN_VERSION = "2.5.12";

    private Tags() {}
}
