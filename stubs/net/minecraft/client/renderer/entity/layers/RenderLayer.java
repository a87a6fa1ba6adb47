// Stand-in for the host (Minecraft): draws a model over an entity in a render type of its own.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public class RenderLayer<T extends LivingEntity, M extends EntityModel<T>> {
  private final LivingEntityRenderer<T, M> parent;
  private final RenderType type;

  public RenderLayer(LivingEntityRenderer<T, M> parent, RenderType type) {
    this.parent = parent;
    this.type = type;
  }

  /** The model drawn: the parent's, posed as the entity is. */
  protected EntityModel<?> model() {
    return parent.m_7200_();
  }

  public void render(PoseStack stack, MultiBufferSource buffers, int light, T entity) {
    model().renderToBuffer(stack, buffers.m_6299_(type));
  }
}
