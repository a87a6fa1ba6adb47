// Stand-in for the host (Minecraft): a named tag over values of type T.
package net.minecraft.tags;

public record TagKey<T>(String name) {
}
