// Stand-in for the host (Forge): asks whether an entity's name tag is drawn (DENY: never).
package net.minecraftforge.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
  private final Entity entity;

  public RenderNameTagEvent(Entity entity) {
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }
}
