/*
 * A chunk position in a dimension.
 */
package serverutils.lib.math;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads and writes the coordinates under the keys x, z and dim.
 */
public final class ChunkDimPos {

    @SerializedName("x")
    public final int posX;
    @SerializedName("z")
    public final int posZ;
    public final int dim;

    public ChunkDimPos(int x, int z, int dim) {
        this.posX = x;
        this.posZ = z;
        this.dim = dim;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChunkDimPos)) {
            return false;
        }
        final ChunkDimPos pos = (ChunkDimPos) o;
        return pos.posX == posX && pos.posZ == posZ && pos.dim == dim;
    }

    @Override
    public int hashCode() {
        // Equal positions give equal hashes, as HashSet keys need; for example (1, 2, dim 0) gives
        // 31 * (31 + 2) + 0 = 1023.
        return 31 * (31 * posX + posZ) + dim;
    }
}
