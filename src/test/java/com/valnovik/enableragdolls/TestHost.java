package com.valnovik.enableragdolls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part for the tests: loads the mod as Forge does and builds a world with a stone floor
 * (top at y = 1) on a server and a client, the local player standing at z = -5 looking along +z.
 */
public final class TestHost {
  public static final EntityType<LivingEntity> ZOMBIE = new EntityType<>("minecraft:zombie", 0.6f, 1.95f);

  public final ServerLevel serverLevel = new ServerLevel();
  public final ClientLevel clientLevel = new ClientLevel();
  public final MinecraftServer server = new MinecraftServer(serverLevel);
  public final Minecraft mc = new Minecraft();
  public final RenderType zombieSkin = new RenderType("zombie");
  public final LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> zombieRenderer =
      new LivingEntityRenderer<>(new HumanoidModel<>(HumanoidModel.createRoot()), zombieSkin);
  public final LocalPlayer localPlayer = new LocalPlayer(clientLevel);

  /** Loads the mod in a new game directory, with the given config file content unless null. */
  public static Path load(String config) throws Exception {
    Path dir = Files.createTempDirectory("game");
    if (config != null) {
      Files.createDirectories(dir.resolve("config"));
      Files.writeString(dir.resolve("config/enableragdolls-common.toml"), config);
    }
    ModLoader.load(dir, Dist.CLIENT);
    return dir;
  }

  public TestHost() {
    for (Level level : List.of(serverLevel, clientLevel)) {
      for (int x = -16; x < 16; x++) {
        for (int z = -16; z < 16; z++) {
          level.setBlock(new BlockPos(x, 0, z), BlockState.STONE);
        }
      }
    }
    mc.m_91290_().register(ZOMBIE, zombieRenderer);
    mc.m_91290_().register(EntityType.PLAYER, new LivingEntityRenderer<Player, HumanoidModel<Player>>(
        new HumanoidModel<>(HumanoidModel.createRoot()), new RenderType("player")));
    localPlayer.moveTo(0.5, 1.0, -5.0);
    clientLevel.m_7967_(localPlayer);
    mc.f_91073_ = clientLevel;
    mc.f_91074_ = localPlayer;
    mc.m_91118_(localPlayer);
    mc.frame(1.0f);
  }

  /** Adds the entity at the position to its level. */
  public static <T extends LivingEntity> T spawn(T entity, double x, double y, double z) {
    entity.moveTo(x, y, z);
    entity.m_9236_().m_7967_(entity);
    return entity;
  }

  /** A zombie on the client, at the position. */
  public LivingEntity clientZombie(double x, double y, double z) {
    return spawn(new LivingEntity(ZOMBIE, clientLevel), x, y, z);
  }

  /** Ticks the server and the client, with a frame after each client tick. */
  public void tick(int count) {
    for (int i = 0; i < count; i++) {
      server.tick();
      mc.tick();
      mc.frame(1.0f);
    }
  }

  /** The world points the last frame drew in the render type (empty for none). */
  public List<Vec3> drawn(RenderType type) {
    return mc.m_91269_().m_110104_().drawn.getOrDefault(type, List.of());
  }

  public static double lowest(List<Vec3> points) {
    return points.stream().mapToDouble(p -> p.f_82480_).min().orElse(Double.NaN);
  }

  public static double highest(List<Vec3> points) {
    return points.stream().mapToDouble(p -> p.f_82480_).max().orElse(Double.NaN);
  }
}
