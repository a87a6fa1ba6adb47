// Stand-in for the host (Forge): collects what the mod being constructed registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
  private static final ModLoadingContext INSTANCE = new ModLoadingContext();

  String modId;
  final List<ModConfig> configs = new ArrayList<>();

  public static ModLoadingContext get() {
    return INSTANCE;
  }

  public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
    configs.add(new ModConfig(type, spec, modId));
  }
}
