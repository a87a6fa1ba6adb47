// Stand-in for the host (Minecraft): the player's options.
package net.minecraft.client;

public final class Options {
  private CameraType cameraType = CameraType.FIRST_PERSON;

  public CameraType m_92176_() {
    return cameraType;
  }

  public void m_92157_(CameraType type) {
    cameraType = type;
  }
}
