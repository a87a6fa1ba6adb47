// Stand-in for the host (Minecraft): a model drawn from one root part.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
  public abstract ModelPart m_142109_();

  @Override
  public void renderToBuffer(PoseStack stack, VertexConsumer consumer) {
    m_142109_().render(stack, consumer);
  }
}
