// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    /** "minecraft:zombie", or "zombie" in the minecraft namespace. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
