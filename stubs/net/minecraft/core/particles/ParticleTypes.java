// Stand-in for the host (Minecraft): the particle kinds the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
  public static final ParticleOptions f_123759_ = new ParticleOptions();

  private ParticleTypes() {
  }
}
