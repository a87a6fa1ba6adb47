// Stand-in for the host (Forge): loads the mods that each META-INF/mods.toml names.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Constructs the @Mod classes beside each descriptor on the class path, registers their event
 * subscribers for the side, then loads the configs they registered from the game directory.
 */
public final class ModLoader {
  private ModLoader() {
  }

  public static void load(Path gameDir, Dist dist) throws Exception {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    ModLoadingContext context = ModLoadingContext.get();
    for (var url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
      Set<String> ids = new HashSet<>();
      for (Config mod : TomlFormat.instance().createParser().parse(url).<List<Config>>get("mods")) {
        ids.add(mod.get("modId"));
      }
      Path root = Path.of(url.toURI()).getParent().getParent();
      List<Class<?>> classes = new ArrayList<>();
      try (Stream<Path> files = Files.walk(root)) {
        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
          String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
          classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
        }
      }
      for (Class<?> type : classes) {
        Mod mod = type.getAnnotation(Mod.class);
        if (mod != null && ids.contains(mod.value())) {
          context.modId = mod.value();
          type.getConstructor().newInstance();
        }
      }
      for (Class<?> type : classes) {
        Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (subscriber != null && ids.contains(subscriber.modid()) && List.of(subscriber.value()).contains(dist)) {
          MinecraftForge.EVENT_BUS.register(type);
        }
      }
    }
    // All registered configs are read from the game's config folder here, at once; Forge reads
    // configs of the server type per world, from its serverconfig folder, when a server starts.
    for (ModConfig config : context.configs) {
      config.getSpec().load(gameDir.resolve("config").resolve(config.getFileName()));
    }
    context.configs.clear();
  }
}
