// Stand-in for the host (Minecraft): an item lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
  private static final EntityType<ItemEntity> TYPE = new EntityType<>("minecraft:item", 0.25f, 0.25f);

  public final String item;

  public ItemEntity(Level level, double x, double y, double z, String item) {
    super(TYPE, level);
    this.item = item;
    moveTo(x, y, z);
  }
}
