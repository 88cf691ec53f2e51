// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk is 16x16 blocks; packed, x is the low 32 bits and z the high 32. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public ChunkPos(BlockPos pos) {
        this(pos.x() >> 4, pos.z() >> 4);
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }
}
