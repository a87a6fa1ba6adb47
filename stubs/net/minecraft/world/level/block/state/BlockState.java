// Stand-in for the host (Minecraft): a block, with its fluid and collision boxes in block-local units.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
  public static final BlockState AIR = new BlockState(FluidState.EMPTY);
  public static final BlockState STONE = new BlockState(FluidState.EMPTY, new AABB(0, 0, 0, 1, 1, 1));
  public static final BlockState WATER = new BlockState(FluidState.WATER);

  private final FluidState fluid;
  private final VoxelShape shape;

  public BlockState(FluidState fluid, AABB... boxes) {
    this.fluid = fluid;
    this.shape = new VoxelShape(List.of(boxes));
  }

  public FluidState fluid() {
    return fluid;
  }

  public boolean m_60795_() {
    // Only this one AIR instance counts; Minecraft also treats cave and void air as air.
    return this == AIR;
  }

  public VoxelShape m_60812_(Level level, BlockPos pos) {
    return shape;
  }
}
