/*
 * The chunks that teams claim. Claim changes wait in a queue until processQueue applies them; the
 * instance exists while the universe is loaded.
 */
package serverutils.data;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import serverutils.lib.math.ChunkDimPos;

public class ClaimedChunks {

    public static ClaimedChunks instance;
    private final Set<ChunkDimPos> claimed = new HashSet<>();
    private final Queue<ChunkDimPos> queue = new ConcurrentLinkedQueue<>();

    public static boolean isActive() {
        return instance != null;
    }

    public void queueClaim(ChunkDimPos pos) {
        queue.add(pos);
    }

    public void processQueue() {
        for (ChunkDimPos pos; (pos = queue.poll()) != null; ) {
            claimed.add(pos);
        }
    }

    public Set<ChunkDimPos> getAllClaimedPositions() {
        return new HashSet<>(claimed);
    }
}
