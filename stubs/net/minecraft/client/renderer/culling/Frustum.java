// Stand-in for the host (Minecraft): the view volume, from a projection, view and camera matrix.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public final class Frustum {
  private final FrustumIntersection intersection;

  public Frustum(Matrix4f matrix) {
    this.intersection = new FrustumIntersection(matrix);
  }

  public boolean m_113029_(AABB box) {
    return intersection.testAab((float) box.f_82288_, (float) box.f_82289_, (float) box.f_82290_,
        (float) box.f_82291_, (float) box.f_82292_, (float) box.f_82293_);
  }
}
