// Stand-in for Minecraft's BucketItem (net.minecraft.world.item), written for this mod's tests and example; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() {
        return content;
    }

    /** The player empties the main-hand bucket at the hit block (or next to it); the hand then holds an empty bucket. */
    public InteractionResult useOnBlock(Player player, BlockHitResult hit) {
        Level level = player.level();
        BlockPos target = level.getBlockState(hit.getBlockPos()).canBeReplaced()
                ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!emptyContents(player, level, target, hit)) {
            return InteractionResult.FAIL;
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }

    /** Places this bucket's fluid at {@code pos} if the block there can be replaced. */
    public boolean emptyContents(LivingEntity user, Level level, BlockPos pos, BlockHitResult hit) {
        if (content == Fluids.EMPTY || !level.getBlockState(pos).canBeReplaced()) {
            return false;
        }
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 3);
    }
}
