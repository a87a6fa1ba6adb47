// Stand-in for the host (Minecraft): takes the points a model draws.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
  void vertex(float x, float y, float z);
}
