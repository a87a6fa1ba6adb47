// Stand-in for the host (Minecraft): a model part, its cubes (in pixels) and its child parts.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
  public float f_104200_;
  public float f_104201_;
  public float f_104202_;
  public float f_104203_;
  public float f_104204_;
  public float f_104205_;
  public boolean f_104207_ = true;

  private final List<Cube> cubes;
  private final Map<String, ModelPart> children;

  public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
    this.cubes = List.copyOf(cubes);
    this.children = new LinkedHashMap<>(children);
  }

  public ModelPart m_171324_(String name) {
    ModelPart child = children.get(name);
    if (child == null) {
      throw new NoSuchElementException("Can't find part " + name);
    }
    return child;
  }

  /** Draws the eight corners of each cube, then the children; a hidden part draws nothing. */
  public void render(PoseStack stack, VertexConsumer consumer) {
    if (!f_104207_) {
      return;
    }
    stack.m_85836_();
    translateAndRotate(stack);
    for (Cube cube : cubes) {
      // Only the eight corners go to the consumer here; Minecraft draws each cube's six faces as
      // textured quads with light, overlay and normal.
      for (int corner = 0; corner < 8; corner++) {
        Vector3f point = new Vector3f(
            (corner & 1) == 0 ? cube.f_104335_ : cube.f_104338_,
            (corner & 2) == 0 ? cube.f_104336_ : cube.f_104339_,
            (corner & 4) == 0 ? cube.f_104337_ : cube.f_104340_).div(16);
        stack.m_85850_().m_252922_().transformPosition(point);
        consumer.vertex(point.x, point.y, point.z);
      }
    }
    for (ModelPart child : children.values()) {
      child.render(stack, consumer);
    }
    stack.m_85849_();
  }

  public void m_171309_(PoseStack stack, Visitor visitor) {
    visit(stack, visitor, "");
  }

  private void visit(PoseStack stack, Visitor visitor, String path) {
    if (cubes.isEmpty() && children.isEmpty()) {
      return;
    }
    stack.m_85836_();
    translateAndRotate(stack);
    for (int index = 0; index < cubes.size(); index++) {
      visitor.m_171341_(stack.m_85850_(), path, index, cubes.get(index));
    }
    children.forEach((name, child) -> child.visit(stack, visitor, path + "/" + name));
    stack.m_85849_();
  }

  private void translateAndRotate(PoseStack stack) {
    stack.m_85837_(f_104200_ / 16.0, f_104201_ / 16.0, f_104202_ / 16.0);
    stack.mulPose(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
  }

  public static final class Cube {
    public final float f_104335_;
    public final float f_104336_;
    public final float f_104337_;
    public final float f_104338_;
    public final float f_104339_;
    public final float f_104340_;

    /** A box from (x, y, z) of the given size, in pixels. */
    public Cube(float x, float y, float z, float width, float height, float depth) {
      this.f_104335_ = x;
      this.f_104336_ = y;
      this.f_104337_ = z;
      this.f_104338_ = x + width;
      this.f_104339_ = y + height;
      this.f_104340_ = z + depth;
    }
  }

  public interface Visitor {
    void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
  }
}
