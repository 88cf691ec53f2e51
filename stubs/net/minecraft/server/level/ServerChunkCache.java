// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    /** Loaded chunks keyed by packed chunk position; WorldScanner finds this field by reflection. */
    private final Long2ObjectMap<LevelChunk> loadedChunks = new Long2ObjectOpenHashMap<>();

    ServerChunkCache(List<Entity> entities, List<BlockEntity> blockEntities) {
        for (Entity e : entities) {
            chunkAt(new ChunkPos(e.blockPosition()));
        }
        for (BlockEntity be : blockEntities) {
            chunkAt(new ChunkPos(be.getBlockPos())).getBlockEntities().put(be.getBlockPos(), be);
        }
    }

    private LevelChunk chunkAt(ChunkPos pos) {
        long key = ChunkPos.asLong(pos.x, pos.z);
        LevelChunk chunk = loadedChunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk();
            loadedChunks.put(key, chunk);
        }
        return chunk;
    }

    public int getLoadedChunksCount() {
        return loadedChunks.size();
    }

    /** Never loads: every chunk here is already FULL, and any other is absent. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loadedChunks.get(ChunkPos.asLong(x, z));
    }
}
