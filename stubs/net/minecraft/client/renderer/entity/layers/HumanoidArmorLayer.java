// Stand-in for the host (Minecraft): a layer of this kind.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
  public HumanoidArmorLayer(LivingEntityRenderer<T, M> parent, RenderType type) {
    super(parent, type);
  }
}
