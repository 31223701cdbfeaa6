// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
