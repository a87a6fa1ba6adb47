/*
 * Covers the server side of a death. It checks which entities RagdollRules lets ragdoll, how long
 * a held body stays before removal, and when and where its items and experience appear, including
 * when the server stops. Each test gets its own TestHost and server level from the instance
 * fields, then loads its config before spawning. The helpers read the level's entity list: items()
 * lists item names in list order, and experience() sums the orbs' values.
 */
package com.valnovik.enableragdolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 5: who ragdolls, the body held on the server, its drops delayed, and flushed on stop. */
class ServerEventsTest {
  /**
   * The "othermod" namespace lets the blacklist's "othermod:*" wildcard catch a type that is not
   * named in full.
   */
  private static final EntityType<LivingEntity> BEAST = new EntityType<>("othermod:beast", 1.0f, 1.0f);
  /**
   * The bosses are built with a type that is not blacklisted. That way their normal death must
   * come from their class and not from their type, and a plain skeleton-typed entity is shown to
   * hold its body.
   */
  private static final EntityType<LivingEntity> SKELETON = new EntityType<>("minecraft:skeleton", 0.6f, 1.99f);
  private final TestHost host = new TestHost();
  private final ServerLevel level = host.serverLevel;

  private LivingEntity zombie() {
    LivingEntity zombie = TestHost.spawn(new LivingEntity(TestHost.ZOMBIE, level), 2.5, 1.0, 3.5);
    zombie.loot.addAll(List.of("rotten_flesh", "carrot"));
    zombie.experience = 5;
    return zombie;
  }

  private List<String> items() {
    return level.entities.stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).item).toList();
  }

  private int experience() {
    return level.entities.stream().filter(e -> e instanceof ExperienceOrb).mapToInt(e -> ((ExperienceOrb) e).value).sum();
  }

  /** Ticks until the entity is removed, and answers how many ticks that took. */
  private int ticksToRemoval(LivingEntity entity) {
    int ticks = 0;
    // The 1000-tick cap ends the loop if the entity is never removed; the count then fails the
    // callers' exact equality checks instead of hanging.
    while (!entity.m_213877_() && ticks < 1000) {
      host.server.tick();
      ticks++;
    }
    return ticks;
  }

  @Test
  void bossesArmorStandsAndBlacklistedTypesKeepTheNormalDeathAndPlayersRagdollUnheld() throws Exception {
    TestHost.load("blacklist = [\"minecraft:zombie\", \"othermod:*\"]\n");

    for (LivingEntity normal : List.of(new EnderDragon(SKELETON, level), new WitherBoss(SKELETON, level),
        new Warden(SKELETON, level), new ArmorStand(EntityType.f_20529_, level),
        new LivingEntity(TestHost.ZOMBIE, level), new LivingEntity(BEAST, level))) {
      assertFalse(RagdollRules.allows(normal), normal.getClass().getSimpleName());
      normal.setHealth(0);
      // 20 ticks is the removal time for a normal death, which every excluded entity must keep.
      assertEquals(20, ticksToRemoval(TestHost.spawn(normal, 0.5, 1, 0.5)));
    }
    Player player = new Player(level);
    assertTrue(RagdollRules.allows(player));
    // A player may ragdoll, but its body is not held on the server the way a mob's is.
    assertFalse(RagdollRules.holdsBody(player));
    assertTrue(RagdollRules.holdsBody(new LivingEntity(SKELETON, level)));
  }

  @Test
  void deadMobStaysForBodySecondsThenIsRemoved() throws Exception {
    TestHost.load(null);
    LivingEntity zombie = zombie();
    zombie.setHealth(0);
    // The default 5 seconds gives 5 × 20 = 100 ticks.
    assertEquals(100, ticksToRemoval(zombie));

    TestHost.load("bodySeconds = 1\n");
    LivingEntity quick = zombie();
    quick.setHealth(0);
    // With bodySeconds = 1, the body goes after 1 × 20 = 20 ticks.
    assertEquals(20, ticksToRemoval(quick));
  }

  @Test
  void dropsAppearWhenTheBodyGoesMovedAsTheBodyMoved() throws Exception {
    TestHost.load(null);
    LivingEntity zombie = zombie();
    zombie.setHealth(0);
    host.server.tick();
    // The body is moved after its first held tick, from x 2.5 to x 4.5, so the drops must follow
    // the body rather than its place of death.
    zombie.m_6034_(4.5, 1.0, 3.5);
    // Ticks 2 to 99 add 98 ticks to the one above, for 99 in all with nothing dropped; the tick
    // after is the 100th, which removes the body and releases the drops.
    for (int tick = 2; tick < 100; tick++) {
      host.server.tick();
      assertEquals(List.of(), items());
      assertEquals(0, experience());
    }
    host.server.tick();

    assertTrue(zombie.m_213877_());
    assertEquals(List.of("rotten_flesh", "carrot"), items());
    assertEquals(5, experience());
    // Every entity left in the level, the dropped items and orbs alike, must stand at the moved x
    // 4.5, z 3.5 and not at the spawn x 2.5.
    assertTrue(level.entities.stream().allMatch(e -> e.m_20185_() == 4.5 && e.m_20189_() == 3.5));
  }

  @Test
  void playerDropsWaitFortyTicks() throws Exception {
    TestHost.load(null);
    Player player = TestHost.spawn(new Player(level), 0.5, 1.0, 0.5);
    player.loot.add("iron_sword");
    player.setHealth(0);
    // Forty ticks is the player's wait, even though bodySeconds stays at its default of 5: nothing
    // appears after 39 ticks, and the sword appears on the 40th.
    host.tick(39);
    assertEquals(List.of(), items());
    host.tick(1);
    assertEquals(List.of("iron_sword"), items());
  }

  @Test
  void dropsAppearAtOnceWhenNotDelayed() throws Exception {
    // Each of the three configs must give the drops on the death itself. The level is cleared on
    // every pass, so one pass's items and orbs do not add to the next pass's counts.
    for (String config : List.of("delayDrops = false\n", "bodySeconds = 1\n", "blacklist = [\"minecraft:zombie\"]\n")) {
      TestHost.load(config);
      level.entities.clear();
      zombie().setHealth(0);
      assertEquals(List.of("rotten_flesh", "carrot"), items(), config);
      assertEquals(5, experience(), config);
    }
  }

  @Test
  void heldDropsAppearWhenTheServerStops() throws Exception {
    TestHost.load(null);
    zombie().setHealth(0);
    host.server.tick();
    assertEquals(List.of(), items());

    // Stopping the server must release drops that are still held.
    host.server.stop();

    assertEquals(List.of("rotten_flesh", "carrot"), items());
    assertEquals(5, experience());
  }
}
