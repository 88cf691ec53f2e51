// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
