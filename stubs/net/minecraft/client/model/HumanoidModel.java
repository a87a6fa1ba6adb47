// Stand-in for the host (Minecraft): a model with a head, a body, two arms and two legs.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
  public final ModelPart f_102808_;
  public final ModelPart hat;
  public final ModelPart body;
  public final ModelPart rightArm;
  public final ModelPart leftArm;
  public final ModelPart rightLeg;
  public final ModelPart leftLeg;

  public HumanoidModel(ModelPart root) {
    f_102808_ = root.m_171324_("head");
    hat = root.m_171324_("hat");
    body = root.m_171324_("body");
    rightArm = root.m_171324_("right_arm");
    leftArm = root.m_171324_("left_arm");
    rightLeg = root.m_171324_("right_leg");
    leftLeg = root.m_171324_("left_leg");
  }

  /** A root part holding the usual humanoid parts, two blocks tall with its feet at y = 24. */
  public static ModelPart createRoot() {
    Map<String, ModelPart> parts = new LinkedHashMap<>();
    parts.put("head", part(0, 0, new ModelPart.Cube(-4, -8, -4, 8, 8, 8)));
    parts.put("hat", part(0, 0, new ModelPart.Cube(-4.5f, -8.5f, -4.5f, 9, 9, 9)));
    parts.put("body", part(0, 0, new ModelPart.Cube(-4, 0, -2, 8, 12, 4)));
    parts.put("right_arm", part(-5, 2, new ModelPart.Cube(-3, -2, -2, 4, 12, 4)));
    parts.put("left_arm", part(5, 2, new ModelPart.Cube(-1, -2, -2, 4, 12, 4)));
    parts.put("right_leg", part(-1.9f, 12, new ModelPart.Cube(-2, 0, -2, 4, 12, 4)));
    parts.put("left_leg", part(1.9f, 12, new ModelPart.Cube(-2, 0, -2, 4, 12, 4)));
    return new ModelPart(List.of(), parts);
  }

  private static ModelPart part(float x, float y, ModelPart.Cube cube) {
    ModelPart part = new ModelPart(List.of(cube), Map.of());
    part.f_104200_ = x;
    part.f_104201_ = y;
    return part;
  }

  @Override
  public void renderToBuffer(PoseStack stack, VertexConsumer consumer) {
    // Draws each part at rest with no baby scaling; Minecraft's HumanoidModel scales a young
    // entity's head and body and poses the limbs in setupAnim.
    for (ModelPart part : List.of(f_102808_, hat, body, rightArm, leftArm, rightLeg, leftLeg)) {
      part.render(stack, consumer);
    }
  }
}
