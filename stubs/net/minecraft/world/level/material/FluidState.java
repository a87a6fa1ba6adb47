// Stand-in for the host (Minecraft): the fluid in a block, by its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
  public static final FluidState EMPTY = new FluidState(Set.of());
  public static final FluidState WATER = new FluidState(Set.of(FluidTags.f_13131_));

  private final Set<TagKey<Fluid>> tags;

  private FluidState(Set<TagKey<Fluid>> tags) {
    this.tags = tags;
  }

  public boolean m_205070_(TagKey<Fluid> tag) {
    return tags.contains(tag);
  }
}
