/*
 * A team as the universe file lists it: its id, title and claimed chunks.
 */
package serverutils.lib.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

import serverutils.lib.math.ChunkDimPos;

public class ForgeTeam {

    public String id;
    public String title;
    public List<ChunkDimPos> claims = new ArrayList<>();

    public IChatComponent getTitle() {
        return new ChatComponentText(title);
    }
}
