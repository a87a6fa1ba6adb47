// Stand-in for the host (Forge): the registries the mod looks ids up in.
package net.minecraftforge.registries;

import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
  public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>();

  private ForgeRegistries() {
  }
}
