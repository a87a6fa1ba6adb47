// Stand-in for the host (Minecraft): an entity's model.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
  public abstract void renderToBuffer(PoseStack stack, VertexConsumer consumer);
}
