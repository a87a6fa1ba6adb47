// Stand-in for the host (Minecraft): the client's level, which keeps the particles spawned in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
  public record Particle(ParticleOptions type, Vec3 pos) {
  }

  public final List<Particle> particles = new ArrayList<>();

  public ClientLevel() {
    super(true);
  }

  @Override
  public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
    particles.add(new Particle(type, new Vec3(x, y, z)));
  }
}
