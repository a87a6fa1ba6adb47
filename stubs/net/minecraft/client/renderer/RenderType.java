// Stand-in for the host (Minecraft): what a buffer draws, by name (an entity's texture, say).
package net.minecraft.client.renderer;

public final class RenderType {
  public static final RenderType NAME_TAG = new RenderType("name_tag");

  public final String name;

  public RenderType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
