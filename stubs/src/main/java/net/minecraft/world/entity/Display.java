// Stand-in for Minecraft's Display entities (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A display entity: it only holds what it shows and how. */
public abstract class Display extends Entity {
    /**
     * Only FIXED and CENTER exist here; the real enum also has VERTICAL and HORIZONTAL.
     */
    public enum BillboardConstraints { FIXED, CENTER }

    /**
     * These fields are plain and never sent anywhere; the real display keeps them in synced entity
     * data.
     */
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private float width;
    private float height;
    private Transformation transformation;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setShadowStrength(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        this.billboardConstraints = billboardConstraints;
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setBlockState(BlockState blockState) {
            this.blockState = blockState;
        }

        public BlockState getBlockState() {
            return blockState;
        }
    }

    public static class TextDisplay extends Display {
        public static final byte FLAG_SHADOW = 1;
        public static final byte FLAG_SEE_THROUGH = 2;

        private Component text = Component.empty();
        private int lineWidth = 200;
        /**
         * Starts at 0 here; the real text display starts with a translucent black background.
         */
        private int backgroundColor;
        private byte textOpacity = -1;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setText(Component text) {
            this.text = text;
        }

        public Component getText() {
            return text;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setTextOpacity(byte textOpacity) {
            this.textOpacity = textOpacity;
        }

        public void setFlags(byte flags) {
            this.flags = flags;
        }
    }
}
