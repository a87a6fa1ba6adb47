// Stand-in for the host (Minecraft): draws a living entity through its model, then its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
  protected final List<RenderLayer<T, M>> layers = new ArrayList<>();
  private final M model;
  private final RenderType type;

  public LivingEntityRenderer(M model, RenderType type) {
    this.model = model;
    this.type = type;
  }

  public M m_7200_() {
    return model;
  }

  public void addLayer(RenderLayer<T, M> layer) {
    layers.add(layer);
  }

  @Override
  public void m_7392_(T entity, float yaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
    if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity))) {
      return;
    }
    stack.m_85836_();
    // Turn to the body yaw and flip, so the model's feet (y = 24 pixels) stand on the position.
    stack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0f - entity.f_20883_)));
    stack.scale(-1.0f, -1.0f, 1.0f);
    stack.m_85837_(0.0, -1.501, 0.0);
    if (!entity.m_20145_()) {
      model.renderToBuffer(stack, buffers.m_6299_(type));
    }
    // Layers draw even for spectators here; Minecraft skips layers for a spectator.
    for (RenderLayer<T, M> layer : layers) {
      layer.render(stack, buffers, light, entity);
    }
    // No RenderLivingEvent.Post is posted here; Forge posts it after the entity, name tag
    // included, is drawn.
    stack.m_85849_();
    if (entity.customName != null) {
      RenderNameTagEvent tag = new RenderNameTagEvent(entity);
      MinecraftForge.EVENT_BUS.post(tag);
      if (tag.getResult() != Event.Result.DENY) {
        Vector3f above = stack.m_85850_().m_252922_().transformPosition(0.0f, entity.m_20206_() + 0.5f, 0.0f,
            new Vector3f());
        buffers.m_6299_(RenderType.NAME_TAG).vertex(above.x, above.y, above.z);
      }
    }
  }
}
