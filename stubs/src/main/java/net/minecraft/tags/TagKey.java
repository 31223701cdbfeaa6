// Stand-in for Minecraft's TagKey (net.minecraft.tags), written for this mod's tests and example; not the real class.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier registry, Identifier location) {
}
