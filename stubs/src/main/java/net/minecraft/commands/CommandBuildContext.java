// Stand-in for Minecraft's CommandBuildContext (net.minecraft.commands), written for this mod's tests and example; not the real class.
package net.minecraft.commands;

public interface CommandBuildContext {
}
