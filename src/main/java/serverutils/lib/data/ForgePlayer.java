/*
 * A player the universe has seen, with the id of its team in the universe file.
 */
package serverutils.lib.data;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class ForgePlayer {

    public UUID uuid;
    public String name;
    @SerializedName("team")
    String teamId;
    /** Null when the player has no team. */
    public transient ForgeTeam team;

    public boolean hasTeam() {
        return team != null;
    }
}
