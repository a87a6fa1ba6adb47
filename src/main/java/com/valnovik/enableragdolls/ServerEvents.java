/*
 * On the server, keeps eligible non-player bodies in the world longer and holds back item and
 * experience drops until the body is gone. A living tick handler stretches the death timer while a
 * counter in the entity's persistent data grows. Drop events are cancelled and their contents
 * parked in PENDING, keyed by entity UUID. A server tick countdown then spawns them, shifted to
 * follow the body, and on shutdown everything still parked is spawned at once.
 */
package com.valnovik.enableragdolls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = EnableRagdolls.MOD_ID)
public final class ServerEvents {
  private static final int PLAYER_DROP_TICKS = 40;
  private static final int HOLD_START = 19;
  private static final String HOLD_TAG = "enableragdolls_hold";
  /**
   * Insertion ordered, so entries whose countdowns end on the same tick are released in the order
   * their entities first dropped something.
   */
  private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

  private ServerEvents() {
  }

  @SubscribeEvent
  public static void onLivingTick(LivingEvent.LivingTickEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.m_9236_().m_5776_() || !entity.m_21224_() || !RagdollRules.holdsBody(entity)
        || entity.f_20919_ < HOLD_START) {
      return;
    }
    // Keep the death timer just short of removal until the body time is used up
    CompoundTag data = entity.getPersistentData();
    // With the default 100 body ticks the limit is 80, so the timer is pinned for 80 ticks before
    // it may run on.
    int held = data.m_128451_(HOLD_TAG);
    if (held >= holdTicks()) {
      return;
    }
    data.m_128405_(HOLD_TAG, held + 1);
    // Setting the timer back by one on each tick keeps it moving between 18 and 19 until the
    // counter reaches its limit.
    entity.f_20919_ = HOLD_START - 1;
  }

  /**
   * Lowest priority lets every other listener change the drop list first. Cancelling then stops
   * the normal spawn, and release adds the stored ItemEntity objects to the level later.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onDrops(LivingDropsEvent event) {
    LivingEntity entity = event.getEntity();
    if (!Config.delayDrops() || !shouldDelay(entity)) {
      return;
    }
    Collection<ItemEntity> drops = event.getDrops();
    if (drops.isEmpty()) {
      return;
    }
    pending(entity).items.addAll(drops);
    event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onExperience(LivingExperienceDropEvent event) {
    LivingEntity entity = event.getEntity();
    if (!Config.delayDrops() || !shouldDelay(entity)) {
      return;
    }
    int amount = event.getDroppedExperience();
    if (amount <= 0) {
      return;
    }
    // Experience from several events for the same entity adds up in one Pending entry.
    pending(entity).experience += amount;
    event.setCanceled(true);
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
      return;
    }
    Iterator<Pending> iterator = PENDING.values().iterator();
    while (iterator.hasNext()) {
      Pending pending = iterator.next();
      pending.ticks--;
      if (pending.ticks <= 0) {
        // Removing through the iterator is the only way to drop the entry while the loop is still
        // walking the map.
        iterator.remove();
        pending.release();
      }
    }
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    for (Pending pending : new ArrayList<>(PENDING.values())) {
      pending.release();
    }
    PENDING.clear();
  }

  private static int holdTicks() {
    // Reserves the last 20 ticks of body time; a body time of 20 ticks or less gives 0, so no
    // holding happens.
    return Math.max(0, Config.bodyTicks() - 20);
  }

  private static boolean shouldDelay(LivingEntity entity) {
    if (!(entity.m_9236_() instanceof ServerLevel) || !RagdollRules.allows(entity)) {
      return false;
    }
    // Players are always delayed. Other entities are delayed only while their hold counter is
    // below its limit, so drops raised after the hold ends are left alone.
    return entity instanceof Player || entity.getPersistentData().m_128451_(HOLD_TAG) < holdTicks();
  }

  private static Pending pending(LivingEntity entity) {
    return PENDING.computeIfAbsent(entity.m_20148_(),
        id -> new Pending((ServerLevel) entity.m_9236_(), entity));
  }

  private static final class Pending {
    final ServerLevel level;
    final LivingEntity entity;
    final Vec3 origin;
    final List<ItemEntity> items = new ArrayList<>();
    int experience;
    int ticks;

    Pending(ServerLevel level, LivingEntity entity) {
      this.level = level;
      this.entity = entity;
      this.origin = entity.m_20182_();
      // Players get a fixed 40 tick wait, and others wait the full body time, counted from their
      // first held drop.
      this.ticks = entity instanceof Player ? PLAYER_DROP_TICKS : Config.bodyTicks();
    }

    // Spawns the held drops shifted by how far the body moved since death
    void release() {
      Vec3 now = entity.m_20182_();
      double dx = now.f_82479_ - origin.f_82479_;
      double dy = now.f_82480_ - origin.f_82480_;
      double dz = now.f_82481_ - origin.f_82481_;
      for (ItemEntity item : items) {
        // Example: for a body that slid from (0, 64, 0) to (2, 63, 0), every item moves by (2, -1,
        // 0) before it is added.
        item.m_6034_(item.m_20185_() + dx, item.m_20186_() + dy, item.m_20189_() + dz);
        level.m_7967_(item);
      }
      if (experience > 0) {
        ExperienceOrb.m_147082_(level, now, experience);
      }
    }
  }
}
