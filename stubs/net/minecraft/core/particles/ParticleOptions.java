// Stand-in for the host (Minecraft): a kind of particle.
package net.minecraft.core.particles;

public final class ParticleOptions {
}
