// Stand-in for the host (Minecraft): a block position.
package net.minecraft.core;

public class BlockPos {
  protected int x;
  protected int y;
  protected int z;

  public BlockPos(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getZ() {
    return z;
  }

  /** Packs the position into one long: 26 bits of x, 26 of z, 12 of y. */
  public static long m_121882_(int x, int y, int z) {
    return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
  }

  public static BlockPos m_274561_(double x, double y, double z) {
    return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
  }

  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() {
      super(0, 0, 0);
    }

    public MutableBlockPos m_122178_(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
      return this;
    }
  }
}
