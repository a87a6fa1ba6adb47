/*
 * Declares the mod's five settings in one Forge config spec and exposes them through static
 * accessors. Until the spec is loaded, each accessor returns a fixed value equal to that setting's
 * declared default, and the blacklist matches nothing, so callers can query them at any time.
 */
package com.valnovik.enableragdolls;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public final class Config {
  public static final ForgeConfigSpec SPEC;

  private static final ForgeConfigSpec.IntValue BODY_SECONDS;
  private static final ForgeConfigSpec.IntValue MAX_RAGDOLLS;
  private static final ForgeConfigSpec.BooleanValue DEATH_CAMERA;
  private static final ForgeConfigSpec.BooleanValue DELAY_DROPS;
  private static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST;

  static {
    ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
    BODY_SECONDS = builder
        .comment("Seconds a body stays on the ground before vanishing")
        .defineInRange("bodySeconds", 5, 1, 30);
    MAX_RAGDOLLS = builder
        .comment("Maximum number of ragdolls simulated at the same time on the client")
        .defineInRange("maxRagdolls", 12, 1, 128);
    DEATH_CAMERA = builder
        .comment("First person falling camera when the local player dies")
        .define("deathCamera", true);
    DELAY_DROPS = builder
        .comment("Drops and experience appear only when the body vanishes")
        .define("delayDrops", true);
    BLACKLIST = builder
        .comment("Entities that keep their normal death. Use modid:name or modid:* for a whole mod")
        .defineList("blacklist", List.of(), value -> value instanceof String);
    SPEC = builder.build();
  }

  private Config() {
  }

  public static int bodyTicks() {
    // Converts seconds to ticks at 20 per second: the default 5 gives 100, and the allowed range
    // of 1 to 30 seconds gives 20 to 600 ticks.
    return SPEC.isLoaded() ? BODY_SECONDS.get() * 20 : 100;
  }

  public static int maxRagdolls() {
    return SPEC.isLoaded() ? MAX_RAGDOLLS.get() : 12;
  }

  public static boolean deathCamera() {
    return !SPEC.isLoaded() || DEATH_CAMERA.get();
  }

  public static boolean delayDrops() {
    return !SPEC.isLoaded() || DELAY_DROPS.get();
  }

  public static boolean blacklisted(LivingEntity entity) {
    if (!SPEC.isLoaded()) {
      return false;
    }
    // An entity type with no registry key is never treated as blacklisted.
    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
    if (id == null) {
      return false;
    }
    String full = id.toString();
    // An entry matches either the full id or the id's first part followed by :*, so one entry can
    // cover every entity that shares that part.
    String wildcard = id.m_135827_() + ":*";
    for (String entry : BLACKLIST.get()) {
      if (entry.equals(full) || entry.equals(wildcard)) {
        return true;
      }
    }
    return false;
  }
}
