// Stand-in for the host (Minecraft): a layer of this kind.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public class Deadmau5EarsLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
  public Deadmau5EarsLayer(LivingEntityRenderer<T, M> parent, RenderType type) {
    super(parent, type);
  }
}
