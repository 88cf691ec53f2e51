// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/** One dimension: its entities, and its chunks, loaded wherever something stands. */
public class ServerLevel {
    private final ResourceKey dimension;
    private final List<Entity> entities;
    private final ServerChunkCache chunkSource;

    public ServerLevel(ResourceLocation dimension, List<Entity> entities, List<BlockEntity> blockEntities) {
        this.dimension = new ResourceKey(dimension);
        this.entities = entities;
        this.chunkSource = new ServerChunkCache(entities, blockEntities);
    }

    public ResourceKey dimension() {
        return dimension;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }
}
