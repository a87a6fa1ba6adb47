// Stand-in for the host (Forge): a config registered by a mod, with its file name.
package net.minecraftforge.fml.config;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfig {
  public enum Type {
    COMMON,
    CLIENT,
    SERVER
  }

  private final Type type;
  private final ForgeConfigSpec spec;
  private final String modId;

  public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
    this.type = type;
    this.spec = spec;
    this.modId = modId;
  }

  public ForgeConfigSpec getSpec() {
    return spec;
  }

  public String getFileName() {
    return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
  }
}
