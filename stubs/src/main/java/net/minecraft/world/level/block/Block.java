// Stand-in for Minecraft's Block (net.minecraft.world.level.block), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import java.util.function.Supplier;

/** A block kind with a single state; its few physical traits come from {@link Properties}. */
public class Block {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return properties.air;
    }

    /** Whether another block or a fluid may simply take this block's place. */
    public boolean isReplaceable() {
        return properties.replaceable;
    }

    /** Whether the block is a solid obstacle (not air, fluid, fire or snow powder). */
    public boolean isSolid() {
        return properties.solid;
    }

    /** Whether every face is a full, sturdy face. */
    public boolean hasFullFaces() {
        return properties.fullFaces;
    }

    /** The fluid this block holds, {@link Fluids#EMPTY} for most blocks. */
    public Fluid getFluid() {
        return properties.fluid == null ? Fluids.EMPTY : properties.fluid.get();
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK.getKey(this).toString();
    }

    public static final class Properties {
        private boolean air;
        private boolean replaceable;
        private boolean solid = true;
        private boolean fullFaces = true;
        private Supplier<Fluid> fluid;

        private Properties() {
        }

        /** A solid full block. */
        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            return replaceable().noCollision();
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties noCollision() {
            solid = false;
            fullFaces = false;
            return this;
        }

        public Properties notFull() {
            fullFaces = false;
            return this;
        }

        public Properties liquid(Supplier<Fluid> fluid) {
            this.fluid = fluid;
            return replaceable().noCollision();
        }
    }
}
