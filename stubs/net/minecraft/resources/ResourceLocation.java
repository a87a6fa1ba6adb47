// Stand-in for the host (Minecraft): an id written namespace:path.
package net.minecraft.resources;

public final class ResourceLocation {
  private final String namespace;
  private final String path;

  /**
   * No character check; Minecraft throws on invalid ids.
   */
  public ResourceLocation(String id) {
    int colon = id.indexOf(':');
    this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
    this.path = id.substring(colon + 1);
  }

  public String m_135827_() {
    return namespace;
  }

  @Override
  public String toString() {
    return namespace + ":" + path;
  }
}
