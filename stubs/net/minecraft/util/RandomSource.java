// Stand-in for the host (Minecraft): an entity's random numbers.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
  private final Random random;

  public RandomSource(long seed) {
    this.random = new Random(seed);
  }

  public double m_188500_() {
    return random.nextDouble();
  }

  public float m_188501_() {
    return random.nextFloat();
  }

  public double m_188583_() {
    return random.nextGaussian();
  }
}
