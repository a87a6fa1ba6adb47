// Stand-in for the host (Minecraft): named values kept with an entity.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public final class CompoundTag {
  private final Map<String, Object> values = new HashMap<>();

  public int m_128451_(String key) {
    // Integers only here; Minecraft reads any number, booleans included.
    return values.get(key) instanceof Integer i ? i : 0;
  }

  public void m_128405_(String key, int value) {
    values.put(key, value);
  }

  public boolean m_128471_(String key) {
    return values.get(key) instanceof Boolean b && b;
  }

  public void m_128379_(String key, boolean value) {
    values.put(key, value);
  }

  public void m_128473_(String key) {
    values.remove(key);
  }
}
