// Stand-in for the host (Minecraft): hands out a buffer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public interface MultiBufferSource {
  VertexConsumer m_6299_(RenderType type);

  /** Keeps what is written until endBatch, which hands it on to the drawn frame. */
  class BufferSource implements MultiBufferSource {
    /** The frame drawn so far: world points by render type. */
    public final Map<RenderType, List<Vec3>> drawn = new LinkedHashMap<>();
    /** The camera position, which the points written are relative to. */
    public Vec3 origin = Vec3.ZERO;
    private final Map<RenderType, List<Vec3>> pending = new LinkedHashMap<>();

    @Override
    public VertexConsumer m_6299_(RenderType type) {
      List<Vec3> points = pending.computeIfAbsent(type, key -> new ArrayList<>());
      Vec3 base = origin;
      return (x, y, z) -> points.add(new Vec3(base.f_82479_ + x, base.f_82480_ + y, base.f_82481_ + z));
    }

    public void m_109911_() {
      pending.forEach((type, points) -> drawn.computeIfAbsent(type, key -> new ArrayList<>()).addAll(points));
      pending.clear();
    }
  }
}
