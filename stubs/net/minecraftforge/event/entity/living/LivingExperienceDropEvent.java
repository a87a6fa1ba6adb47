// Stand-in for the host (Forge): a death's experience; canceled, none appears.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
  private final int experience;

  public LivingExperienceDropEvent(LivingEntity entity, int experience) {
    super(entity);
    this.experience = experience;
  }

  public int getDroppedExperience() {
    return experience;
  }
}
