/*
 * Checks that Config's getters reflect the common config file. There are three cases: values read
 * from a written file, a missing file replaced by one holding the defaults, and bad values falling
 * back key by key. Each test goes through TestHost.load, which starts from a fresh temporary game
 * directory, so no file carries over between tests.
 */
package com.valnovik.enableragdolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 1: the host loads the mod and its COMMON config file. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadTest {
  @Test
  @Order(1)
  void configFileValuesReachTheGettersOnceLoaded() throws Exception {
    // Order(1) makes this test run before the others in this class, so the first four checks see
    // the getters before any load here has changed them.
    assertEquals(100, Config.bodyTicks());
    assertEquals(12, Config.maxRagdolls());
    assertTrue(Config.deathCamera());
    assertTrue(Config.delayDrops());

    TestHost.load("bodySeconds = 2\nmaxRagdolls = 3\ndeathCamera = false\ndelayDrops = false\n");

    // bodySeconds is kept in ticks at 20 per second, so 2 seconds reads back as 40.
    assertEquals(40, Config.bodyTicks());
    assertEquals(3, Config.maxRagdolls());
    assertFalse(Config.deathCamera());
    assertFalse(Config.delayDrops());
  }

  @Test
  void missingFileIsWrittenWithTheDefaults() throws Exception {
    Path dir = TestHost.load(null);

    String written = Files.readString(dir.resolve("config/enableragdolls-common.toml"));
    assertTrue(written.contains("bodySeconds = 5"), written);
    assertTrue(written.contains("# Seconds a body stays on the ground before vanishing"), written);
    assertEquals(100, Config.bodyTicks());
    assertEquals(12, Config.maxRagdolls());
  }

  @Test
  void invalidValuesFallBackToTheirDefaults() throws Exception {
    // 31 seconds and 0 ragdolls are out of range, and the quoted "no" is not a boolean. Each of
    // these keys falls back to its own default, while the loading of the other keys is unaffected.
    TestHost.load("bodySeconds = 31\nmaxRagdolls = 0\ndeathCamera = \"no\"\nblacklist = [1]\n");

    assertEquals(100, Config.bodyTicks());
    assertEquals(12, Config.maxRagdolls());
    assertTrue(Config.deathCamera());
  }
}
