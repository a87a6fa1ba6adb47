// Stand-in for the host (Minecraft): a position or motion.
package net.minecraft.world.phys;

public final class Vec3 {
  public static final Vec3 ZERO = new Vec3(0, 0, 0);

  public final double f_82479_;
  public final double f_82480_;
  public final double f_82481_;

  public Vec3(double x, double y, double z) {
    this.f_82479_ = x;
    this.f_82480_ = y;
    this.f_82481_ = z;
  }

  @Override
  public String toString() {
    // Two decimals here; Minecraft prints full doubles.
    return String.format("(%.2f, %.2f, %.2f)", f_82479_, f_82480_, f_82481_);
  }
}
