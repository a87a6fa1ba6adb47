// Stand-in for the host (Minecraft): the renderer registered for each entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderDispatcher {
  private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

  public void register(EntityType<?> type, EntityRenderer<?> renderer) {
    renderers.put(type, renderer);
  }

  @SuppressWarnings("unchecked")
  public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
    // Type only; Minecraft picks player renderers by skin model.
    return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
  }
}
