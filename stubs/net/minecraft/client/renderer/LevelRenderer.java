// Stand-in for the host (Minecraft): light is not simulated, every place is full bright.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
  private LevelRenderer() {
  }

  public static int m_109541_(Level level, BlockPos pos) {
    return 0xF000F0;
  }
}
