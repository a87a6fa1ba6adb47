// Stand-in for the host (Forge): events about the view; the host uses the angles that come back.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ViewportEvent extends Event {
  /**
   * Forge's event also carries the game renderer and camera, while this stub keeps only the
   * partial tick and the angles.
   */
  public static class ComputeCameraAngles extends ViewportEvent {
    private final double partialTick;
    private float yaw;
    private float pitch;
    private float roll;

    public ComputeCameraAngles(double partialTick, float yaw, float pitch, float roll) {
      this.partialTick = partialTick;
      this.yaw = yaw;
      this.pitch = pitch;
      this.roll = roll;
    }

    public double getPartialTick() {
      return partialTick;
    }

    public float getYaw() {
      return yaw;
    }

    public void setYaw(float value) {
      yaw = value;
    }

    public float getPitch() {
      return pitch;
    }

    public void setPitch(float value) {
      pitch = value;
    }

    public float getRoll() {
      return roll;
    }

    public void setRoll(float value) {
      roll = value;
    }
  }
}
