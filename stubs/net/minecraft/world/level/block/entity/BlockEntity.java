// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockEntityType type;
    private final BlockPos position;

    public BlockEntity(BlockEntityType type, BlockPos position) {
        this.type = type;
        this.position = position;
    }

    public BlockEntityType getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return position;
    }
}
