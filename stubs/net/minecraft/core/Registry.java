// Stand-in for the host (Minecraft): only what the mod calls or the stand-in server needs.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    /** The value registered under id, made by create the first time the id is asked for. */
    public T getOrRegister(ResourceLocation id, Supplier<T> create) {
        return byId.computeIfAbsent(id, k -> {
            T value = create.get();
            keys.put(value, k);
            return value;
        });
    }

    /** The id of a registered value, or null. */
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
