/*
 * On the client, turns entities that pass the death state check and the rules into ragdolls. Each
 * client tick it advances them under a time budget, and it draws them after the world's entities
 * while cancelling their normal render, their name tag and, during the death camera, the hand.
 * ACTIVE maps each entity, by identity, to its ragdoll and is shared by every handler. The
 * persistent STARTED_TAG limits creation to one attempt per death. The local player's ragdoll can
 * start DeathCamera, which also gets the tick, screen and camera angle events.
 */
package com.valnovik.enableragdolls.client;

import com.valnovik.enableragdolls.Config;
import com.valnovik.enableragdolls.EnableRagdolls;
import com.valnovik.enableragdolls.RagdollRules;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = EnableRagdolls.MOD_ID, value = Dist.CLIENT)
public final class ClientEvents {
  private static final int CREATIONS_PER_TICK = 2;
  private static final long BUDGET_NANOS = 2_500_000;
  private static final long HARD_BUDGET_NANOS = 6_000_000;
  private static final double MAX_DISTANCE_SQUARED = 56.0 * 56.0;
  private static final String STARTED_TAG = "enableragdolls_started";
  private static final Map<LivingEntity, Ragdoll> ACTIVE = new IdentityHashMap<>();
  private static int created;
  private static int rotation;

  private ClientEvents() {
  }

  /**
   * True only while this ragdoll is still the one mapped to its entity, so a reference kept after
   * removal or replacement reads as inactive.
   */
  static boolean isActive(Ragdoll ragdoll) {
    return ragdoll != null && ACTIVE.get(ragdoll.entity) == ragdoll;
  }

  @SubscribeEvent
  public static void onLivingTick(LivingEvent.LivingTickEvent event) {
    LivingEntity entity = event.getEntity();
    if (!entity.m_9236_().m_5776_() || !entity.m_21224_()) {
      return;
    }
    CompoundTag data = entity.getPersistentData();
    if (data.m_128471_(STARTED_TAG) || !RagdollRules.allows(entity)) {
      return;
    }
    // At most maxRagdolls live at once and at most two are created per client tick. Entities
    // turned away here stay unmarked and are tried again on the next tick.
    if (ACTIVE.size() >= Config.maxRagdolls() || created >= CREATIONS_PER_TICK) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
    // Bodies farther than 56 blocks from the camera are marked without a ragdoll, so they are
    // never retried. The local player is exempt from this distance test.
    if (entity != mc.f_91074_ && entity.m_20238_(camera) > MAX_DISTANCE_SQUARED) {
      data.m_128379_(STARTED_TAG, true);
      return;
    }
    created++;
    // The entity is marked before create, so a create that returns null is not retried for this
    // death either.
    data.m_128379_(STARTED_TAG, true);

    Ragdoll ragdoll = Ragdoll.create(entity, mc);
    if (ragdoll != null) {
      ACTIVE.put(entity, ragdoll);
      entity.m_6842_(true);
      if (entity == mc.f_91074_ && Config.deathCamera()) {
        DeathCamera.start(mc, ragdoll, entity);
      }
    }
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    created = 0;
    Minecraft mc = Minecraft.m_91087_();
    Level level = mc.f_91073_;
    if (level == null) {
      ACTIVE.clear();
    } else if (!mc.m_91104_() && !ACTIVE.isEmpty()) {
      List<Ragdoll> ragdolls = new ArrayList<>(ACTIVE.values());
      int count = ragdolls.size();
      long start = System.nanoTime();
      // Start at a different ragdoll each tick so the time budget is shared fairly
      for (int index = 0; index < count; index++) {
        // Example: with three ragdolls and rotation 4, they are visited in the order 1, 2, 0.
        Ragdoll ragdoll = ragdolls.get((index + rotation) % count);
        LivingEntity entity = ragdoll.entity;
        if (entity.m_9236_() != level) {
          ACTIVE.remove(entity);
        } else if (ragdoll.failed) {
          ACTIVE.remove(entity);
          entity.m_6842_(false);
        } else if (!entity.m_21224_()) {
          ACTIVE.remove(entity);
          entity.m_6842_(false);
          // Clearing the tag lets the same entity get a new ragdoll if it dies again.
          entity.getPersistentData().m_128473_(STARTED_TAG);
        } else {
          long elapsed = System.nanoTime() - start;
          // After 6 ms of work in this tick, the remaining ragdolls are only skipped. After 2.5 ms
          // they still tick, but with true as the second argument.
          if (elapsed > HARD_BUDGET_NANOS) {
            ragdoll.skip();
          } else if (!ragdoll.tick(level, elapsed > BUDGET_NANOS)) {
            // A false return from tick ends the ragdoll: finish runs and the entry is dropped.
            ragdoll.finish(level);
            ACTIVE.remove(entity);
          }
        }
      }
      rotation++;
    }
    DeathCamera.tick(mc);
  }

  @SubscribeEvent
  public static void onRenderLevel(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) {
      return;
    }
    Vec3 camera = event.getCamera().m_90583_();
    PoseStack stack = event.getPoseStack();
    Frustum frustum = event.getFrustum();
    float delta = event.getPartialTick();
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
    Entity body = mc.m_91288_();
    boolean dying = DeathCamera.active();

    boolean rendered = false;
    // While this flag is set, onRenderLiving lets living renders through, so the ragdolls' own
    // drawing is not cancelled. The finally block clears the flag even if rendering throws.
    Ragdoll.rendering = true;
    try {
      for (Ragdoll ragdoll : ACTIVE.values()) {
        boolean self = ragdoll.entity == mc.f_91074_;
        // In first person, the camera entity's own ragdoll is not drawn unless the death camera is
        // running.
        if (firstPerson && ragdoll.entity == body && !dying) {
          continue;
        }
        if (ragdoll.distanceSquared(camera) > MAX_DISTANCE_SQUARED
            || !frustum.m_113029_(ragdoll.bounds())) {
          continue;
        }
        ragdoll.render(stack, buffers, camera, delta, self && dying);
        rendered = true;
      }
      if (rendered) {
        buffers.m_109911_();
      }
    } finally {
      Ragdoll.rendering = false;
    }
  }

  @SubscribeEvent
  public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
    if (!Ragdoll.rendering && ACTIVE.containsKey(event.getEntity())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onRenderNameTag(RenderNameTagEvent event) {
    if (event.getEntity() instanceof LivingEntity living && ACTIVE.containsKey(living)) {
      // Denying the result hides the name tag of any entity that has a ragdoll.
      event.setResult(Event.Result.DENY);
    }
  }

  @SubscribeEvent
  public static void onRenderHand(RenderHandEvent event) {
    if (DeathCamera.active()) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onScreenOpening(ScreenEvent.Opening event) {
    DeathCamera.onScreen(event);
  }

  @SubscribeEvent
  public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
    DeathCamera.angles(event);
  }
}
