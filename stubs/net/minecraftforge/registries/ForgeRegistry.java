// Stand-in for the host (Forge): ids of registered values.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ForgeRegistry<V> {
  private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

  public void register(String id, V value) {
    keys.put(value, new ResourceLocation(id));
  }

  /** The id the value was registered under, or null. */
  public ResourceLocation getKey(V value) {
    return keys.get(value);
  }
}
