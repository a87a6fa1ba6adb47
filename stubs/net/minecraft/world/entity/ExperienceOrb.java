// Stand-in for the host (Minecraft): experience lying in the level.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
  private static final EntityType<ExperienceOrb> TYPE = new EntityType<>("minecraft:experience_orb", 0.5f, 0.5f);

  public final int value;

  public ExperienceOrb(Level level, Vec3 pos, int value) {
    super(TYPE, level);
    this.value = value;
    moveTo(pos.f_82479_, pos.f_82480_, pos.f_82481_);
  }

  public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
    // One orb carries all; Minecraft splits the amount into several orbs.
    level.m_7967_(new ExperienceOrb(level, pos, amount));
  }
}
