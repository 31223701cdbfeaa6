// Stand-in for Minecraft's FluidTags (net.minecraft.tags), written for this mod's tests and example; not the real class.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");

    private static TagKey<Fluid> create(String name) {
        return new TagKey<>(Identifier.withDefaultNamespace("fluid"), Identifier.withDefaultNamespace(name));
    }
}
