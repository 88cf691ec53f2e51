// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();
    public static final Registry<BlockEntityType> BLOCK_ENTITY_TYPE = new Registry<>();
}
