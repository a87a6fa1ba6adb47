// Stand-in for the host (Minecraft): a living entity of this kind.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity {
  public EnderDragon(EntityType<?> type, Level level) {
    super(type, level);
  }
}
