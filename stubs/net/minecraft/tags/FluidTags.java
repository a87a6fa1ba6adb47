// Stand-in for the host (Minecraft): the fluid tags the mod tests for.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
  public static final TagKey<Fluid> f_13131_ = new TagKey<>("minecraft:water");

  private FluidTags() {
  }
}
