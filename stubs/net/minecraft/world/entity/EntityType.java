// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.entity;

/** A kind of entity; its id lives in BuiltInRegistries.ENTITY_TYPE. */
public final class EntityType {
}
