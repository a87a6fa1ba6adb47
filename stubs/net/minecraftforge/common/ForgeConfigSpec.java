// Stand-in for the host (Forge): a config's values, read from and defaulted into a TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

public final class ForgeConfigSpec {
  private final List<ConfigValue<?>> values;
  private boolean loaded;

  private ForgeConfigSpec(List<ConfigValue<?>> values) {
    this.values = values;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /** Reads the file, first writing the defaults with their comments where it is missing. */
  public void load(Path file) throws IOException {
    if (!Files.exists(file)) {
      CommentedConfig defaults = TomlFormat.newConfig(LinkedHashMap::new);
      for (ConfigValue<?> value : values) {
        defaults.set(value.name, value.defaultValue);
        defaults.setComment(value.name, " " + value.comment);
      }
      Files.createDirectories(file.getParent());
      TomlFormat.instance().createWriter().write(defaults, file, WritingMode.REPLACE);
    }
    CommentedConfig config = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR);
    for (ConfigValue<?> value : values) {
      value.set(config.get(value.name));
    }
    loaded = true;
  }

  public static final class Builder {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private String comment = "";

    public Builder comment(String text) {
      comment = text;
      return this;
    }

    public IntValue defineInRange(String name, int defaultValue, int min, int max) {
      return add(new IntValue(name, comment, defaultValue, v -> v instanceof Integer i && i >= min && i <= max));
    }

    public BooleanValue define(String name, boolean defaultValue) {
      return add(new BooleanValue(name, comment, defaultValue));
    }

    public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
        Predicate<Object> elementValidator) {
      return add(new ConfigValue<>(name, comment, defaultValue,
          v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
    }

    public ForgeConfigSpec build() {
      return new ForgeConfigSpec(List.copyOf(values));
    }

    private <V extends ConfigValue<?>> V add(V value) {
      values.add(value);
      comment = "";
      return value;
    }
  }

  public static class ConfigValue<T> {
    final String name;
    final String comment;
    final T defaultValue;
    private final Predicate<Object> validator;
    private T value;

    ConfigValue(String name, String comment, T defaultValue, Predicate<Object> validator) {
      this.name = name;
      this.comment = comment;
      this.defaultValue = defaultValue;
      this.validator = validator;
    }

    /** A missing or invalid value takes the default. */
    @SuppressWarnings("unchecked")
    void set(Object read) {
      // The file keeps the bad value here, while Forge's spec also corrects it in the file and
      // saves it.
      value = validator.test(read) ? (T) read : defaultValue;
    }

    public T get() {
      return value == null ? defaultValue : value;
    }
  }

  public static final class IntValue extends ConfigValue<Integer> {
    IntValue(String name, String comment, int defaultValue, Predicate<Object> validator) {
      super(name, comment, defaultValue, validator);
    }
  }

  public static final class BooleanValue extends ConfigValue<Boolean> {
    BooleanValue(String name, String comment, boolean defaultValue) {
      super(name, comment, defaultValue, v -> v instanceof Boolean);
    }
  }
}
