// Stand-in for the host (Minecraft): blocks set by the host (air elsewhere) and the entities in them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level {
  public final List<Entity> entities = new ArrayList<>();
  private final boolean clientSide;
  private final Map<Long, BlockState> blocks = new HashMap<>();
  private final Set<Long> chunks = new HashSet<>();

  protected Level(boolean clientSide) {
    this.clientSide = clientSide;
  }

  public boolean m_5776_() {
    return clientSide;
  }

  public void setBlock(BlockPos pos, BlockState state) {
    blocks.put(BlockPos.m_121882_(pos.getX(), pos.getY(), pos.getZ()), state);
    chunks.add(chunk(pos));
  }

  public BlockState m_8055_(BlockPos pos) {
    // Unset positions, even outside the build height, give plain air here; Minecraft gives void
    // air above and below the build limits.
    return blocks.getOrDefault(BlockPos.m_121882_(pos.getX(), pos.getY(), pos.getZ()), BlockState.AIR);
  }

  /** True in the 16 by 16 columns where a block has been set. */
  public boolean m_46805_(BlockPos pos) {
    return chunks.contains(chunk(pos));
  }

  public FluidState m_6425_(BlockPos pos) {
    return m_8055_(pos).fluid();
  }

  public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
  }

  public boolean m_7967_(Entity entity) {
    return entities.add(entity);
  }

  /** Ticks every entity in the level once. */
  public void tick() {
    for (Entity entity : List.copyOf(entities)) {
      if (!entity.m_213877_()) {
        entity.tick();
      }
    }
  }

  private static long chunk(BlockPos pos) {
    return (long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xFFFFFFFFL;
  }
}
