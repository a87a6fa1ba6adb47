// Stand-in for the host (Minecraft): a block's collision shape as boxes in block-local units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
  private final List<AABB> boxes;

  public VoxelShape(List<AABB> boxes) {
    this.boxes = List.copyOf(boxes);
  }

  public boolean m_83281_() {
    return boxes.isEmpty();
  }

  public List<AABB> m_83299_() {
    return boxes;
  }
}
