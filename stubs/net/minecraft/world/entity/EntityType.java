// Stand-in for the host (Minecraft): a kind of entity, with its size, registered under its id.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class EntityType<T extends Entity> {
  public static final EntityType<ArmorStand> f_20529_ = new EntityType<>("minecraft:armor_stand", 0.5f, 1.975f);
  public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6f, 1.8f);

  final float width;
  final float height;

  /** A null id leaves the type unregistered. */
  public EntityType(String id, float width, float height) {
    this.width = width;
    this.height = height;
    if (id != null) {
      ForgeRegistries.ENTITY_TYPES.register(id, this);
    }
  }
}
