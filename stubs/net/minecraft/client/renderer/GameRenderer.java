// Stand-in for the host (Minecraft): holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public final class GameRenderer {
  private final Camera camera = new Camera();

  public Camera m_109153_() {
    return camera;
  }
}
