// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {
    private final EntityType type;
    private final BlockPos position;

    public Entity(EntityType type, BlockPos position) {
        this.type = type;
        this.position = position;
    }

    public EntityType getType() {
        return type;
    }

    /** The stand-in world never removes an entity. */
    public boolean isRemoved() {
        return false;
    }

    public BlockPos blockPosition() {
        return position;
    }
}
