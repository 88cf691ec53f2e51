// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.level.block.entity;

/** A kind of block entity; its id lives in BuiltInRegistries.BLOCK_ENTITY_TYPE. */
public final class BlockEntityType {
}
