// Stand-in for the host (Minecraft): a living entity, its death and its death timer.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;

public class LivingEntity extends Entity {
  public float f_20883_;
  public float f_20884_;
  public float f_20885_;
  public float f_20886_;
  public int f_20916_;
  public int f_20919_;
  /** What the host gives the entity to drop when it dies. */
  public final List<String> loot = new ArrayList<>();
  public int experience;

  private float health = 20;

  public LivingEntity(EntityType<?> type, Level level) {
    super(type, level);
  }

  public boolean m_21224_() {
    return health <= 0;
  }

  public void setHealth(float value) {
    boolean dies = health > 0 && value <= 0;
    health = value;
    // Minecraft's setHealth only clamps and stores the value; here it is unclamped, and falling to
    // zero drops experience and loot at once.
    if (dies && m_9236_() instanceof ServerLevel server) {
      LivingExperienceDropEvent orbs = new LivingExperienceDropEvent(this, experience);
      if (!MinecraftForge.EVENT_BUS.post(orbs) && orbs.getDroppedExperience() > 0) {
        ExperienceOrb.m_147082_(server, m_20182_(), orbs.getDroppedExperience());
      }
      List<ItemEntity> drops = new ArrayList<>();
      for (String item : loot) {
        drops.add(new ItemEntity(server, m_20185_(), m_20186_(), m_20189_(), item));
      }
      if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, drops))) {
        drops.forEach(server::m_7967_);
      }
    }
  }

  @Override
  public void tick() {
    if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
      return;
    }
    super.tick();
    f_20884_ = f_20883_;
    f_20886_ = f_20885_;
    if (m_21224_()) {
      f_20919_++;
      if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()) {
        remove();
      }
    }
  }
}
