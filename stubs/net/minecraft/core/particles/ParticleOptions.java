// Stand-in for the host (Minecraft): a kind of particle.
package net.minecraft.core.particles;

public final class ParticleOptions {
  public final String name;

  public ParticleOptions(String name) {
    this.name = name;
  }
}
