/*
 * Eligibility rules shared by client and server: allows rejects ender dragons, withers, wardens,
 * armor stands and blacklisted entities, and holdsBody also rejects players; the server uses
 * holdsBody to pick which bodies stay in the world.
 */
package com.valnovik.enableragdolls;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

public final class RagdollRules {
  private RagdollRules() {
  }

  public static boolean allows(LivingEntity entity) {
    return !(entity instanceof EnderDragon)
        && !(entity instanceof WitherBoss)
        && !(entity instanceof Warden)
        && !(entity instanceof ArmorStand)
        && !Config.blacklisted(entity);
  }

  public static boolean holdsBody(LivingEntity entity) {
    return allows(entity) && !(entity instanceof Player);
  }
}
