// Stand-in for the host (Minecraft): an entity in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
  private static int lastId;

  public double f_19854_;
  public double f_19855_;
  public double f_19856_;
  public float f_19859_;
  public float f_19860_;
  /** The client's copy of a server entity, removed with it (what the network does). */
  public Entity counterpart;
  /** Drawn as a name tag when set. */
  public String customName;

  private final EntityType<?> type;
  private final Level level;
  private final UUID uuid;
  private final RandomSource random;
  private final CompoundTag persistentData = new CompoundTag();
  private double x;
  private double y;
  private double z;
  private float yRot;
  private float xRot;
  private boolean invisible;
  private boolean removed;

  public Entity(EntityType<?> type, Level level) {
    this.type = type;
    this.level = level;
    int id = ++lastId;
    // Ids count up from one, so UUIDs here are sequential and predictable, unlike Minecraft, which
    // draws an entity's UUID from its random source.
    this.uuid = new UUID(0, id);
    // Seeded from the id, so every run repeats the same numbers; Minecraft's entity random is not
    // seeded this way.
    this.random = new RandomSource(id);
  }

  public Level m_9236_() {
    return level;
  }

  public EntityType<?> m_6095_() {
    return type;
  }

  public UUID m_20148_() {
    return uuid;
  }

  public Vec3 m_20182_() {
    return new Vec3(x, y, z);
  }

  public void m_6034_(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Places the entity with no motion to interpolate from. */
  public void moveTo(double x, double y, double z) {
    m_6034_(x, y, z);
    f_19854_ = x;
    f_19855_ = y;
    f_19856_ = z;
  }

  /** The position between the last tick's and this one's, by the partial tick. */
  public Vec3 position(float partialTick) {
    return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick,
        f_19856_ + (z - f_19856_) * partialTick);
  }

  public double m_20185_() {
    return x;
  }

  public double m_20186_() {
    return y;
  }

  public double m_20189_() {
    return z;
  }

  public double m_20238_(Vec3 pos) {
    double dx = x - pos.f_82479_;
    double dy = y - pos.f_82480_;
    double dz = z - pos.f_82481_;
    return dx * dx + dy * dy + dz * dz;
  }

  public void m_6842_(boolean value) {
    invisible = value;
  }

  public boolean m_20145_() {
    return invisible;
  }

  public float m_146908_() {
    return yRot;
  }

  public float m_146909_() {
    return xRot;
  }

  public void m_146922_(float value) {
    yRot = value;
  }

  public void m_146926_(float value) {
    xRot = value;
  }

  public float m_20192_() {
    return type.height * 0.85f;
  }

  public float m_20205_() {
    return type.width;
  }

  public float m_20206_() {
    return type.height;
  }

  public Vec3 m_20184_() {
    // Always zero in this stub, which keeps no motion, unlike Minecraft's stored delta movement.
    return Vec3.ZERO;
  }

  public RandomSource m_217043_() {
    return random;
  }

  public boolean m_213877_() {
    return removed;
  }

  public CompoundTag getPersistentData() {
    return persistentData;
  }

  public void remove() {
    removed = true;
    level.entities.remove(this);
    if (!level.m_5776_() && counterpart != null) {
      counterpart.remove();
    }
  }

  public void tick() {
    f_19854_ = x;
    f_19855_ = y;
    f_19856_ = z;
    f_19859_ = yRot;
    f_19860_ = xRot;
  }
}
