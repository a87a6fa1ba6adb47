// The host's part, and no more: loads the mod as Forge would, builds a small world, kills a zombie
// and the player on the server and the client, and runs 120 ticks with a frame per client tick.

import com.valnovik.enableragdolls.Config;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * Runs a scripted death of a zombie and a player on both sides and prints, tick by tick, what
 * appears, is drawn or ends.
 */
public final class Example {
  private Example() {
  }

  /**
   * Each server entity is paired with its client copy through counterpart, and the printed events
   * rely on the server tick, the client tick and one frame per loop pass, in that order.
   */
  public static void main(String[] args) throws Exception {
    ModLoader.load(Path.of("run"), Dist.CLIENT);
    // Ticks become whole seconds by integer division at 20 ticks a second, so 90 ticks prints 4.
    System.out.printf("config: bodySeconds=%d maxRagdolls=%d deathCamera=%b delayDrops=%b%n",
        Config.bodyTicks() / 20, Config.maxRagdolls(), Config.deathCamera(), Config.delayDrops());

    ServerLevel serverLevel = new ServerLevel();
    ClientLevel clientLevel = new ClientLevel();
    // Both levels get the same blocks, so the server and the client agree on what lies under each
    // body.
    for (Level level : List.of(serverLevel, clientLevel)) {
      for (int x = -8; x < 8; x++) {
        for (int z = -8; z < 8; z++) {
          // The pool covers x 3 to 5 and z -2 to 1. The player placed at (4.5, 1.0, -0.5) stands
          // over block (4, 0, -1), which is water, while the zombie at (0.5, 1.0, 0.5) stands over
          // stone at (0, 0, 0).
          boolean pool = x >= 3 && x < 6 && z >= -2 && z < 2;
          // The stone layer at y -1 gives the water at y 0 a floor.
          level.setBlock(new BlockPos(x, -1, z), BlockState.STONE);
          level.setBlock(new BlockPos(x, 0, z), pool ? BlockState.WATER : BlockState.STONE);
        }
      }
    }
    EntityType<LivingEntity> zombieType = new EntityType<>("minecraft:zombie", 0.6f, 1.95f);
    Minecraft mc = new Minecraft();
    RenderType zombieSkin = new RenderType("zombie");
    RenderType playerSkin = new RenderType("player");
    // Each kind gets its own RenderType, so the drawn map keeps the zombie's points apart from the
    // player's.
    mc.m_91290_().register(zombieType,
        new LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>(new HumanoidModel<>(HumanoidModel.createRoot()), zombieSkin));
    mc.m_91290_().register(EntityType.PLAYER,
        new LivingEntityRenderer<Player, HumanoidModel<Player>>(new HumanoidModel<>(HumanoidModel.createRoot()), playerSkin));

    LivingEntity zombie = new LivingEntity(zombieType, serverLevel);
    zombie.loot.addAll(List.of("rotten_flesh", "rotten_flesh"));
    zombie.experience = 5;
    Player player = new Player(serverLevel);
    player.loot.add("iron_sword");
    player.experience = 7;
    LivingEntity clientZombie = new LivingEntity(zombieType, clientLevel);
    LocalPlayer localPlayer = new LocalPlayer(clientLevel);
    zombie.counterpart = clientZombie;
    player.counterpart = localPlayer;
    for (Entity entity : List.of(zombie, clientZombie)) {
      entity.moveTo(0.5, 1.0, 0.5);
      entity.m_9236_().m_7967_(entity);
    }
    for (Entity entity : List.of(player, localPlayer)) {
      entity.moveTo(4.5, 1.0, -0.5);
      entity.m_146922_(90.0f);
      entity.m_9236_().m_7967_(entity);
    }
    mc.f_91073_ = clientLevel;
    mc.f_91074_ = localPlayer;
    mc.m_91118_(localPlayer);
    MinecraftServer server = new MinecraftServer(serverLevel);
    mc.frame(1.0f);

    // All four die on the same tick. In the LocalPlayer stub, the drop to zero health asks
    // Minecraft to open a DeathScreen.
    for (LivingEntity entity : List.of(zombie, player, clientZombie, localPlayer)) {
      entity.setHealth(0.0f);
    }
    System.out.println("tick 0: the zombie at " + zombie.m_20182_() + " and the player at " + player.m_20182_() + " die");
    // With an empty seen set, every item or orb already in the server level at death is printed.
    report(0, serverLevel, Set.of());
    // Starting seen with all current server entities keeps later reports to new arrivals, and lets
    // the removal check below fire once per body.
    Set<Entity> seen = new HashSet<>(serverLevel.entities);
    Set<RenderType> drawnBefore = Set.of();
    boolean puffed = false;
    boolean screen = false;
    for (int tick = 1; tick <= 120; tick++) {
      server.tick();
      mc.tick();
      mc.frame(0.5f);
      for (LivingEntity body : List.of(zombie, player)) {
        // remove returns true only while the body is still in seen, so each removal is printed
        // once.
        if (body.m_213877_() && seen.remove(body)) {
          System.out.println("tick " + tick + ": server removes the " + name(body) + "'s body");
        }
      }
      for (LivingEntity entity : List.of(clientZombie, localPlayer)) {
        // add returns true only the first time, so each hidden client entity is reported once.
        if (entity.m_20145_() && seen.add(entity)) {
          System.out.println("tick " + tick + ": ragdoll created for the " + name(entity) + ", which is hidden");
        }
      }
      // The report comes before addAll, so an entity is printed on the tick it appears and never
      // again.
      report(tick, serverLevel, seen);
      seen.addAll(serverLevel.entities);
      var drawn = mc.m_91269_().m_110104_().drawn;
      for (RenderType type : List.of(zombieSkin, playerSkin)) {
        List<Vec3> points = drawn.get(type);
        // Points are printed only every 20th tick, so 6 lines at most per render type over the 120
        // ticks.
        if (points != null && tick % 20 == 0) {
          double low = points.stream().mapToDouble(p -> p.f_82480_).min().orElse(0);
          double high = points.stream().mapToDouble(p -> p.f_82480_).max().orElse(0);
          System.out.printf("tick %d: %s ragdoll drawn, %d points, from y %.2f to y %.2f%n", tick, type, points.size(), low, high);
        }
        // A type present last tick but absent now has just stopped being drawn, so this fires once
        // for each such change.
        if (points == null && drawnBefore.contains(type)) {
          System.out.println("tick " + tick + ": the " + type + " ragdoll has ended");
        }
      }
      // A copy is kept because the key set is a live view of the map.
      drawnBefore = Set.copyOf(drawn.keySet());
      // The flags keep the first puff and the first screen from being printed again.
      if (!clientLevel.particles.isEmpty() && !puffed) {
        puffed = true;
        System.out.println("tick " + tick + ": a puff of smoke at " + clientLevel.particles.get(0).pos());
      }
      if (mc.screen != null && !screen) {
        screen = true;
        System.out.println("tick " + tick + ": the death screen opens");
      }
    }
    server.stop();
    // The report after stop lists anything that appeared during stop, under the tick after the
    // last one run.
    report(121, serverLevel, seen);
  }

  /**
   * Only items and experience orbs are printed, and other entity kinds are skipped.
   */
  private static void report(int tick, ServerLevel level, Set<Entity> seen) {
    for (Entity entity : level.entities) {
      if (seen.contains(entity)) {
        continue;
      }
      if (entity instanceof ItemEntity item) {
        System.out.println("tick " + tick + ": item " + item.item + " appears at " + item.m_20182_());
      } else if (entity instanceof ExperienceOrb orb) {
        System.out.println("tick " + tick + ": " + orb.value + " experience appears at " + orb.m_20182_());
      }
    }
  }

  private static String name(Entity entity) {
    // Any entity that is not a Player is called a zombie, which holds here because only the zombie
    // and the player are passed.
    return entity instanceof Player ? "player" : "zombie";
  }
}
