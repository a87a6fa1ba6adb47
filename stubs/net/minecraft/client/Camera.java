// Stand-in for the host (Minecraft): the view, at the camera entity's eye.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class Camera {
  public float yaw;
  public float pitch;
  public float roll;
  private Vec3 position = Vec3.ZERO;

  public Vec3 m_90583_() {
    return position;
  }

  /** Moves to the entity's interpolated eye and takes its turn. */
  public void setup(Entity entity, float partialTick) {
    position = new Vec3(entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick,
        entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick + entity.m_20192_(),
        entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick);
    yaw = entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick;
    pitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick;
    roll = 0.0f;
  }
}
