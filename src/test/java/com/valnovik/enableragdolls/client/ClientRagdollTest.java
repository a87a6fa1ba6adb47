/*
 * Checks client ragdolls from creation to end. It covers which deaths get one, how the parts are
 * built from the entity's own renderer model, falling and resting against block shapes, water, and
 * pausing. It also checks the limits on count and distance, and drawing through the entity's
 * renderer with its state put back afterwards. Every test gets a new TestHost and reloads the
 * default config before running. Drawn output is read as the world points each frame records per
 * RenderType, so counts and heights come from those points.
 */
package com.valnovik.enableragdolls.client;

import static com.valnovik.enableragdolls.TestHost.highest;
import static com.valnovik.enableragdolls.TestHost.lowest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.valnovik.enableragdolls.TestHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.Deadmau5EarsLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 8: ragdolls created on the client, simulated each tick and drawn each frame. */
class ClientRagdollTest {
  /**
   * The pig id is not on any blacklist, so a mob of this type ragdolls through the Quadruped model
   * registered for it.
   */
  private static final EntityType<LivingEntity> BEAST = new EntityType<>("minecraft:pig", 0.9f, 0.9f);
  private final TestHost host = new TestHost();
  private final ClientLevel level = host.clientLevel;

  /** A four-legged model with its parts under one root. */
  static final class Quadruped extends HierarchicalModel<LivingEntity> {
    private final ModelPart root;

    Quadruped() {
      // The head is nested under the body. Both get a non-zero f_104203_, so a ragdoll that posed
      // only top-level parts, or ignored that field, would draw differently from the standing
      // model.
      ModelPart head = part(0, -9, -5, Map.of(), new ModelPart.Cube(-4, -4, -8, 8, 8, 8));
      head.f_104203_ = -1.2f;
      Map<String, ModelPart> parts = new LinkedHashMap<>();
      // Insertion order fixes the order in which the parts are drawn, and the nested-pose test
      // compares points index by index. Body, head and four legs make 6 cubes, or 6 × 8 = 48
      // points.
      parts.put("body", part(0, 13, 0, Map.of("head", head), new ModelPart.Cube(-5, -10, -7, 10, 16, 8)));
      parts.get("body").f_104203_ = (float) Math.PI / 2;
      for (int leg = 0; leg < 4; leg++) {
        // Even legs sit at x -3 and odd legs at x 3, while legs 0 and 1 sit at z 7 and legs 2 and
        // 3 at z -5; leg 2, for example, is placed at (-3, 18, -5).
        parts.put("leg" + leg, part(leg % 2 == 0 ? -3 : 3, 18, leg < 2 ? 7 : -5, Map.of(), new ModelPart.Cube(-2, 0, -2, 4, 6, 4)));
      }
      // The root has no cube of its own, so it adds no points.
      root = new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, Map<String, ModelPart> children, ModelPart.Cube cube) {
      ModelPart part = new ModelPart(List.of(cube), children);
      part.f_104200_ = x;
      part.f_104201_ = y;
      part.f_104202_ = z;
      return part;
    }

    @Override
    public ModelPart m_142109_() {
      return root;
    }
  }

  /** A layer that draws a model of its own, which the ragdoll's posed parts would not move. */
  static final class SaddleLayer extends RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> {
    private final HumanoidModel<LivingEntity> own = new HumanoidModel<>(HumanoidModel.createRoot());

    SaddleLayer(LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> parent) {
      super(parent, new RenderType("saddle"));
    }

    @Override
    protected EntityModel<?> model() {
      return own;
    }
  }

  @BeforeEach
  void load() throws Exception {
    // Config is static, so a config loaded by one test would otherwise carry into the next.
    TestHost.load(null);
  }

  private LivingEntity dying(double x, double y, double z) {
    LivingEntity zombie = host.clientZombie(x, y, z);
    zombie.setHealth(0);
    return zombie;
  }

  @Test
  void dyingMobsGetRagdollsBuiltFromTheirOwnModelsAndAreHidden() {
    RenderType pigSkin = new RenderType("pig");
    host.mc.m_91290_().register(BEAST, new LivingEntityRenderer<>(new Quadruped(), pigSkin));
    LivingEntity zombie = dying(0.5, 1, 0.5);
    LivingEntity pig = TestHost.spawn(new LivingEntity(BEAST, level), 3.5, 1, 0.5);
    pig.setHealth(0);

    host.tick(1);

    assertTrue(zombie.m_20145_());
    assertTrue(pig.m_20145_());
    // Each cube yields 8 points, so the zombie shows 56 points and the Quadruped pig shows 6 × 8 =
    // 48.
    assertEquals(7 * 8, host.drawn(host.zombieSkin).size());
    assertEquals(6 * 8, host.drawn(pigSkin).size());
  }

  @Test
  void humanoidHeadBoneIsTheHeadPartsEvenWhenItIsNotTheHighest() {
    // Moving the head part down means it is no longer the highest. The eye must still come from
    // the head part: 0.75 above a body whose feet stand at y 1 gives y 1.75.
    host.zombieRenderer.m_7200_().f_102808_.f_104201_ = 16;
    LivingEntity zombie = dying(0.5, 1, 0.5);

    Vec3 eye = Ragdoll.create(zombie, host.mc).eye(1.0f);

    assertEquals(1.75, eye.f_82480_, 0.01);
  }

  @Test
  void aNewRagdollDrawsNestedPartsExactlyAsTheModelStood() {
    RenderType pigSkin = new RenderType("pig");
    host.mc.m_91290_().register(BEAST, new LivingEntityRenderer<>(new Quadruped(), pigSkin));
    LivingEntity pig = TestHost.spawn(new LivingEntity(BEAST, level), 0.5, 1, 0.5);
    // f_20883_ is set before the standing frame, so the new ragdoll must reproduce that value's
    // effect on the pose as well.
    pig.f_20883_ = 37;
    host.mc.frame(1.0f);
    List<Vec3> standing = host.drawn(pigSkin);
    var buffers = host.mc.m_91269_().m_110104_();
    // Clearing the recorded points leaves only the ragdoll's own render in drawn for the
    // comparison.
    buffers.drawn.clear();

    Ragdoll.create(pig, host.mc).render(new PoseStack(), buffers, buffers.origin, 1.0f, false);
    buffers.m_109911_();

    List<Vec3> posed = buffers.drawn.get(pigSkin);
    assertEquals(6 * 8, posed.size());
    // Every point of the new ragdoll must match the standing frame's point at the same index, to
    // within 1e-4.
    for (int i = 0; i < posed.size(); i++) {
      assertEquals(standing.get(i).f_82479_, posed.get(i).f_82479_, 1e-4);
      assertEquals(standing.get(i).f_82480_, posed.get(i).f_82480_, 1e-4);
      assertEquals(standing.get(i).f_82481_, posed.get(i).f_82481_, 1e-4);
    }
  }

  @Test
  void onlyDeathsWithin56BlocksOfTheCameraRagdollButTheLocalPlayerAlways() {
    // The camera stands at z -5, so z 52 is about 57 blocks off, just beyond 56.
    LivingEntity far = dying(0.5, 1, 52);
    host.tick(1);
    assertFalse(far.m_20145_());

    // The camera moves to a zombie at z 100, more than 100 blocks from the local player, whose
    // death must still make a ragdoll.
    host.mc.m_91118_(host.clientZombie(0.5, 1, 100));
    host.mc.frame(1.0f);
    host.localPlayer.setHealth(0);
    host.tick(1);
    assertTrue(host.localPlayer.m_20145_());
  }

  @Test
  void atMostTwoNewRagdollsATickAndMaxRagdollsAlive() throws Exception {
    TestHost.load("maxRagdolls = 3\n");
    List<LivingEntity> zombies = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      // The five zombies die at x -4, -2, 0, 2 and 4.
      zombies.add(dying(2.0 * i - 4, 1, 2));
    }
    int[] hidden = new int[3];
    for (int tick = 0; tick < 3; tick++) {
      host.tick(1);
      hidden[tick] = (int) zombies.stream().filter(LivingEntity::m_20145_).count();
    }
    // With maxRagdolls = 3, the first tick creates two ragdolls and the second adds one more to
    // reach three. The third tick stays at three even though two deaths are still waiting.
    assertEquals(List.of(2, 3, 3), List.of(hidden[0], hidden[1], hidden[2]));
  }

  @Test
  void bodyFallsComesToRestOnTheFloorAndSleeps() {
    dying(0.5, 4, 0.5);
    host.tick(1);
    // After a single tick from y 4, the body has barely started to fall.
    assertTrue(lowest(host.drawn(host.zombieSkin)) > 3.5);

    host.tick(60);
    List<Vec3> resting = host.drawn(host.zombieSkin);
    // The floor's top is at y 1, so after 60 ticks the body lies just above it. Its highest point
    // stays below a standing zombie's height.
    assertTrue(lowest(resting) > 0.9, "lowest " + lowest(resting));
    assertTrue(highest(resting) < 2.3, "highest " + highest(resting));
    host.tick(1);
    // The next tick leaves every point unchanged, so the resting body is no longer simulated.
    assertEquals(resting.toString(), host.drawn(host.zombieSkin).toString());
  }

  /** Fills x and z from -3 to 3 at y = 1 (on the floor) up to the given height with the block. */
  private void fill(BlockState block, int top) {
    for (int x = -3; x <= 3; x++) {
      for (int y = 1; y <= top; y++) {
        for (int z = -3; z <= 3; z++) {
          level.setBlock(new BlockPos(x, y, z), block);
        }
      }
    }
  }

  @Test
  void bodyRestsOnAHalfSlabAndOnTopOfABoxTallerThanABlock() {
    // A half-slab on the floor has its top at 1 + 0.5 = 1.5. Refilling the area with 1.5-tall
    // boxes moves the top to 2.5, where the second body must rest.
    fill(new BlockState(FluidState.EMPTY, new AABB(0, 0, 0, 1, 0.5, 1)), 1);
    dying(0.5, 3, 0.5);
    host.tick(60);
    assertEquals(1.5, lowest(host.drawn(host.zombieSkin)), 0.1);

    fill(new BlockState(FluidState.EMPTY, new AABB(0, 0, 0, 1, 1.5, 1)), 1);
    dying(0.5, 4, 0.5);
    host.tick(60);
    assertEquals(2.5, lowest(host.drawn(host.zombieSkin)), 0.1);
  }

  @Test
  void aBoxJustAboveTheFloorIsClearButNotAboveABoxTallerThanABlock() {
    // World.begin() comes before each batch of clear queries, and it is called again after a block
    // changes before the next query.
    World.begin();
    // With the floor's top at y 1, a box from y 1.1 is clear, while one from y 0.9 reaches into
    // the stone.
    assertTrue(World.clear(level, 0.2, 1.1, 0.2, 0.8, 1.9, 0.8));
    assertFalse(World.clear(level, 0.2, 0.9, 0.2, 0.8, 1.9, 0.8));

    level.setBlock(new BlockPos(0, 1, 0), new BlockState(FluidState.EMPTY, new AABB(0, 0, 0, 1, 1.5, 1)));
    World.begin();
    // The 1.5-tall box at y 1 tops out at 2.5, so a box from y 2.1 overlaps it even though it lies
    // above the block's own cell.
    assertFalse(World.clear(level, 0.2, 2.1, 0.2, 0.8, 2.9, 0.8));
  }

  @Test
  void bodySinksSlowlyInWater() {
    // Water fills y 1 to 6, so a body dying at y 5 starts underwater.
    fill(BlockState.WATER, 6);
    dying(0.5, 5, 0.5);
    host.tick(1);
    double start = lowest(host.drawn(host.zombieSkin));
    host.tick(10);
    double sunk = start - lowest(host.drawn(host.zombieSkin));
    // Over 10 ticks the body must sink, but by more than 0.05 and less than 1 block.
    assertTrue(sunk > 0.05 && sunk < 1.0, "sunk " + sunk);
  }

  @Test
  void noSimulationInAnUnloadedChunkOrWhileThePauseLasts() {
    // The floor only spans -16 to 15, so the body at z 40 is beyond it. drawnBeyond(20) picks out
    // that body's points alone.
    dying(0.5, 5, 40);
    dying(0.5, 5, 0.5);
    host.tick(1);
    String unloaded = drawnBeyond(20);
    String loaded = host.drawn(host.zombieSkin).toString();
    assertNotEquals("[]", unloaded);
    host.mc.paused = true;
    host.tick(5);
    // Five ticks with the pause flag set must leave the near body's points unchanged.
    assertEquals(loaded, host.drawn(host.zombieSkin).toString());

    host.mc.paused = false;
    host.tick(5);
    // After unpausing, the far body has still not moved, while the near one has.
    assertEquals(unloaded, drawnBeyond(20));
    assertNotEquals(loaded, host.drawn(host.zombieSkin).toString());
  }

  private String drawnBeyond(double z) {
    return host.drawn(host.zombieSkin).stream().filter(p -> p.f_82481_ > z).toList().toString();
  }

  @Test
  void ragdollsEndAfterBodySecondsAPlayersOrALongRemovedEntitysWithAPuffOfSmoke() throws Exception {
    TestHost.load("bodySeconds = 1\n");
    dying(0.5, 1, 0.5);
    LivingEntity removed = dying(3.5, 1, 0.5);
    host.localPlayer.setHealth(0);
    host.tick(5);
    // The second zombie is removed five ticks in, and its ragdoll must keep going.
    removed.remove();
    host.tick(14);
    // Up to bodySeconds x 20 ticks all three are drawn: the player's, seen from its head, without head and hat.
    var drawn = host.mc.m_91269_().m_110104_().drawn;
    // The dying zombies add 2 × 56 points, and the player adds 5 × 8 = 40; 5 + 14 = 19 ticks is
    // below 1 × 20, so all three are still drawn.
    assertEquals(2 * 56, host.drawn(host.zombieSkin).size());
    assertEquals(2 * 56 + 5 * 8, drawn.values().stream().mapToInt(List::size).sum());
    assertEquals(0, level.particles.size());

    // A ragdoll skipped for the client's time budget does not age, so on a busy machine some end later.
    for (int tick = 0; tick < 40 && !drawn.isEmpty(); tick++) {
      host.tick(1);
    }

    assertEquals(Set.of(), drawn.keySet());
    // Once every ragdoll has ended, 2 × 20 smoke particles of a single type are expected.
    assertEquals(2 * 20, level.particles.size());
    assertTrue(level.particles.stream().allMatch(p -> p.type() == ParticleTypes.f_123759_));
  }

  @Test
  void drawnThroughTheEntitysRendererPosedFromTheBonesThenEverythingRestored() {
    var renderer = host.zombieRenderer;
    RenderType armor = new RenderType("armor");
    RenderType cape = new RenderType("cape");
    RenderType ears = new RenderType("ears");
    renderer.addLayer(new HumanoidArmorLayer<>(renderer, armor));
    renderer.addLayer(new CapeLayer<>(renderer, cape));
    renderer.addLayer(new Deadmau5EarsLayer<>(renderer, ears));
    renderer.addLayer(new SaddleLayer(renderer));
    // The renderer's layer list is copied before the ragdoll frame, so the check can confirm the
    // frame hands it back unchanged.
    List<Object> layers = List.copyOf(Layers.list(renderer));
    ModelPart arm = renderer.m_7200_().rightArm;
    LivingEntity zombie = dying(0.5, 1, 0.5);
    zombie.customName = "Bob";
    host.tick(40);
    int deathTime = zombie.f_20919_;

    host.mc.frame(1.0f);

    var drawn = host.mc.m_91269_().m_110104_().drawn;
    // Only the skin and the armor layer draw. The cape, ears and saddle layers, and the name
    // "Bob", add no points.
    assertEquals(List.of(host.zombieSkin, armor), List.copyOf(drawn.keySet()));
    assertEquals(56, drawn.get(host.zombieSkin).size());
    assertTrue(highest(drawn.get(host.zombieSkin)) < 2.3);
    // The armor's points match the skin's exactly, so the armor layer is drawn with the parts as
    // the ragdoll posed them.
    assertEquals(drawn.get(host.zombieSkin).toString(), drawn.get(armor).toString());
    // After the frame, the arm part holds these values again, so the ragdoll's pose does not leak
    // into later plain renders.
    assertEquals(List.of(-5f, 2f, 0f, 0f, 0f, 0f, 1f),
        List.of(arm.f_104200_, arm.f_104201_, arm.f_104202_, arm.f_104203_, arm.f_104204_, arm.f_104205_, arm.f_104207_ ? 1f : 0f));
    assertEquals(layers, Layers.list(renderer));
    // Drawing the ragdoll must not change the entity's f_20919_, and must leave f_20916_ at 0.
    assertEquals(deathTime, zombie.f_20919_);
    assertEquals(0, zombie.f_20916_);
    assertTrue(zombie.m_20145_());

    // First the camera turns to face away from the body, and then it moves about 70 blocks off; in
    // both cases nothing of the zombie is drawn.
    host.localPlayer.m_146922_(180);
    host.tick(1);
    assertEquals(List.of(), host.drawn(host.zombieSkin));
    host.localPlayer.m_146922_(0);
    host.localPlayer.moveTo(0.5, 1, -70);
    host.tick(1);
    assertEquals(List.of(), host.drawn(host.zombieSkin));
  }
}
