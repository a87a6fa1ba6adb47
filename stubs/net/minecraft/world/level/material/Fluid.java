// Stand-in for the host (Minecraft): a fluid, used only as the type of fluid tags.
package net.minecraft.world.level.material;

public final class Fluid {
  private Fluid() {
  }
}
