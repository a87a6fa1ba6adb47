// Stand-in for the host (Forge): posted around a living entity's render.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
  private final T entity;

  protected RenderLivingEvent(T entity) {
    this.entity = entity;
  }

  public T getEntity() {
    return entity;
  }

  /** Canceled, the entity is not drawn. */
  @Cancelable
  public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
    public Pre(T entity) {
      super(entity);
    }
  }
}
