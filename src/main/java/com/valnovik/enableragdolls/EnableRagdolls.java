/*
 * Mod entry point whose constructor registers Config.SPEC as a common config; until it loads,
 * Config's accessors return their fixed fallbacks.
 */
package com.valnovik.enableragdolls;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod(EnableRagdolls.MOD_ID)
public final class EnableRagdolls {
  public static final String MOD_ID = "enableragdolls";

  public EnableRagdolls() {
    ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
  }
}
