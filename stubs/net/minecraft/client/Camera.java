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
    Vec3 feet = entity.position(partialTick);
    position = new Vec3(feet.f_82479_, feet.f_82480_ + entity.m_20192_(), feet.f_82481_);
    yaw = entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick;
    pitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick;
    roll = 0.0f;
  }
}
