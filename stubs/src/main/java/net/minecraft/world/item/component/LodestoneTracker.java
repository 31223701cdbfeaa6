// Stand-in for Minecraft's LodestoneTracker (net.minecraft.world.item.component), written for this mod's tests and example; not the real class.
package net.minecraft.world.item.component;

import net.minecraft.core.GlobalPos;

import java.util.Optional;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
