// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
