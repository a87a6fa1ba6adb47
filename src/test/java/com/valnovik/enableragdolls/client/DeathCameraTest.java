/*
 * Checks the local player's death camera. While the body falls, the camera entity becomes an armor
 * stand and the view turns first-person with the hand hidden. The view follows the ragdoll's eye
 * and head turn, and the death screen is held back. The tests read the camera's ragdoll from
 * DeathCamera's private static field. Because that state outlives a test, each test starts with a
 * reload and one tick, then sets third-person view so the switch and its restoring can be seen.
 */
package com.valnovik.enableragdolls.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnovik.enableragdolls.TestHost;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 9: the local player's death camera and the death screen it holds back. */
class DeathCameraTest {
  private final TestHost host = new TestHost();
  private final LocalPlayer player = host.localPlayer;

  @BeforeEach
  void load() throws Exception {
    TestHost.load(null);
    // A camera left running by an earlier test ends on this client's first tick.
    host.tick(1);
    // Setting third-person view before each test means a switch to first-person, and its later
    // restoring, can both be detected.
    host.mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
  }

  /**
   * Reflection reads the private static field, so the test can compare against the same ragdoll
   * that the camera uses.
   */
  private static Ragdoll cameraRagdoll() throws ReflectiveOperationException {
    Field field = DeathCamera.class.getDeclaredField("ragdoll");
    field.setAccessible(true);
    return (Ragdoll) field.get(null);
  }

  /**
   * This is a unit vector from yaw and pitch in degrees: yaw 0, pitch 0 gives (0, 0, 1), yaw 90
   * gives (-1, 0, 0), and pitch 90 gives (0, -1, 0).
   */
  private static Vector3f direction(float yaw, float pitch) {
    double y = Math.toRadians(yaw);
    double p = Math.toRadians(pitch);
    return new Vector3f((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
  }

  @Test
  void viewFollowsTheFallingHeadAndTheDeathScreenWaitsForTheBody() throws Exception {
    // At y 3 the player stands two blocks above the floor's top, so the body has room to fall.
    player.moveTo(0.5, 3.0, 0.5);
    player.setHealth(0);
    host.tick(1);
    Entity stand = host.mc.m_91288_();
    assertInstanceOf(ArmorStand.class, stand);
    assertEquals(CameraType.FIRST_PERSON, host.mc.f_91066_.m_92176_());
    assertFalse(host.mc.handDrawn);
    double top = stand.m_20186_();
    Ragdoll ragdoll = cameraRagdoll();

    int opened = 0;
    float largestRoll = 0;
    for (int tick = 2; opened == 0 && tick <= 60; tick++) {
      host.tick(1);
      assertEquals(ragdoll.eye(1.0f).toString(), host.mc.f_91063_.m_109153_().m_90583_().toString());
      Camera camera = host.mc.f_91063_.m_109153_();
      Quaternionf turn = new Quaternionf();
      // The head's turn must point forward along the camera's yaw and pitch. The angle between the
      // turned up vector and the pitch-minus-90 direction must equal the camera's roll.
      ragdoll.headDelta(1.0f, turn);
      Vector3f up = turn.transform(new Vector3f(0, 1, 0));
      Vector3f level = direction(camera.yaw, camera.pitch - 90);
      assertTrue(turn.transform(new Vector3f(0, 0, 1)).distance(direction(camera.yaw, camera.pitch)) < 1e-3);
      assertEquals(Math.abs(camera.roll), Math.toDegrees(up.angle(level)), 0.1);
      largestRoll = Math.max(largestRoll, Math.abs(camera.roll));
      opened = host.mc.screen instanceof DeathScreen ? tick : 0;
    }
    assertTrue(stand.m_20186_() < top - 1.0);
    assertTrue(largestRoll > 1.0);
    // The screen may not open before tick 20. When it opens, the ragdoll must have settled, or
    // else the tick must be 51.
    assertTrue(opened >= 20 && (ragdoll.settled() || opened == 51), "opened at " + opened);

    // Dismissing the screen and running on to tick 100 lets the camera end. The player is then the
    // camera entity again, the view is back to third person, and the hand is drawn.
    host.mc.screen = null;
    host.tick(100 - opened);
    assertNull(host.mc.screen);
    assertSame(player, host.mc.m_91288_());
    assertEquals(CameraType.THIRD_PERSON_BACK, host.mc.f_91066_.m_92176_());
    assertTrue(host.mc.handDrawn);
  }

  @Test
  void aNewLocalPlayerEndsTheCamera() {
    player.setHealth(0);
    host.tick(5);
    // Assigning a fresh LocalPlayer while the camera runs must end it on the next tick.
    LocalPlayer respawned = TestHost.spawn(new LocalPlayer(host.clientLevel), 0.5, 1, 0.5);
    host.mc.f_91074_ = respawned;

    host.tick(1);

    assertSame(respawned, host.mc.m_91288_());
    assertEquals(CameraType.THIRD_PERSON_BACK, host.mc.f_91066_.m_92176_());
  }

  @Test
  void withNoCameraRunningTheDeathScreenOpensAfterElevenTicks() {
    // With no player renderer registered, no ragdoll can be built. The screen then waits exactly
    // 11 ticks: nothing after 10, then open after one more.
    host.mc.m_91290_().register(EntityType.PLAYER, null);
    player.setHealth(0);
    host.tick(10);
    assertNull(host.mc.screen);
    host.tick(1);
    assertInstanceOf(DeathScreen.class, host.mc.screen);
  }

  @Test
  void deathCameraOffOrABlacklistedPlayerOpensTheScreenAtOnce() throws Exception {
    for (String config : List.of("deathCamera = false\n", "blacklist = [\"minecraft:player\"]\n")) {
      // A fresh host is built before the config loads. The screen must open during setHealth
      // itself, before any tick.
      TestHost host = new TestHost();
      TestHost.load(config);
      host.localPlayer.setHealth(0);
      assertInstanceOf(DeathScreen.class, host.mc.screen, config);
      host.tick(1);
      assertSame(host.localPlayer, host.mc.m_91288_(), config);
      assertTrue(host.mc.handDrawn, config);
    }
  }
}
