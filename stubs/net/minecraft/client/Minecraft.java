// Stand-in for the host (Minecraft): the client, its ticks, its frames and its screens.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

public class Minecraft {
  private static Minecraft instance;

  public final GameRenderer f_91063_ = new GameRenderer();
  public final Options f_91066_ = new Options();
  public ClientLevel f_91073_;
  public LocalPlayer f_91074_;
  public Screen screen;
  public boolean paused;
  /** Whether the last frame drew the hand. */
  public boolean handDrawn;
  private final RenderBuffers renderBuffers = new RenderBuffers();
  private final EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
  private Entity cameraEntity;

  public Minecraft() {
    instance = this;
  }

  public static Minecraft m_91087_() {
    return instance;
  }

  public boolean m_91104_() {
    return paused;
  }

  public RenderBuffers m_91269_() {
    return renderBuffers;
  }

  public Entity m_91288_() {
    return cameraEntity;
  }

  public void m_91118_(Entity entity) {
    cameraEntity = entity;
  }

  public EntityRenderDispatcher m_91290_() {
    return dispatcher;
  }

  /** Opens the screen unless a handler cancels the opening. */
  public void m_91152_(Screen next) {
    // Sets only the given screen here; Minecraft also turns a null screen into the title or death
    // screen and lets Opening handlers swap the new one.
    if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(next))) {
      screen = next;
    }
  }

  /** One client tick: the level's entities tick between START and END, unless paused. */
  public void tick() {
    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    if (!paused && f_91073_ != null) {
      f_91073_.tick();
    }
    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
  }

  /** Draws one frame: the camera, the entities, the AFTER_ENTITIES stage and the hand. */
  public void frame(float partialTick) {
    Camera camera = f_91063_.m_109153_();
    camera.setup(cameraEntity, partialTick);
    var angles = new ViewportEvent.ComputeCameraAngles(partialTick, camera.yaw, camera.pitch, 0.0f);
    MinecraftForge.EVENT_BUS.post(angles);
    camera.yaw = angles.getYaw();
    camera.pitch = angles.getPitch();
    camera.roll = angles.getRoll();
    Vec3 eye = camera.m_90583_();
    // Field of view and aspect are fixed here; Minecraft takes them from the options and the
    // window.
    Frustum frustum = new Frustum(new Matrix4f()
        .perspective((float) Math.toRadians(70.0), 16.0f / 9.0f, 0.05f, 512.0f)
        .rotateZ((float) Math.toRadians(camera.roll))
        .rotateX((float) Math.toRadians(camera.pitch))
        .rotateY((float) Math.toRadians(camera.yaw + 180.0f))
        .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_));
    MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
    buffers.drawn.clear();
    buffers.origin = eye;
    PoseStack stack = new PoseStack();
    for (Entity entity : List.copyOf(f_91073_.entities)) {
      EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(entity);
      // Nothing is culled here; Minecraft skips entities outside the frustum or render distance.
      if (renderer == null || entity == cameraEntity && f_91066_.m_92176_().m_90612_()) {
        continue;
      }
      Vec3 at = entity.position(partialTick);
      stack.m_85836_();
      stack.m_85837_(at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_, at.f_82481_ - eye.f_82481_);
      renderer.m_7392_(entity, entity.m_146908_(), partialTick, stack, buffers,
          LevelRenderer.m_109541_(f_91073_, BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_)));
      stack.m_85849_();
    }
    buffers.m_109911_();
    MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, camera,
        stack, frustum, partialTick));
    // One RenderHandEvent per frame here; Minecraft posts one for each hand it draws.
    handDrawn = !MinecraftForge.EVENT_BUS.post(new RenderHandEvent());
    buffers.m_109911_();
  }
}
