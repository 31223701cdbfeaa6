// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level), written for this mod's tests and example; not the real class.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

/**
 * One dimension held in memory: a flat default terrain (bedrock at y=-64, stone up to y=63, air above)
 * overlaid by the blocks set since, plus the entities in it. The blocks set since are saved as plain text
 * ("x y z id" per line) in blocks.txt beside the data folder and read back when a level is made on that folder;
 * entities live in memory only.
 */
public class ServerLevel extends Level {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    private static final int GROUND_Y = 63;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DimensionDataStorage dataStorage;
    private final Path blocksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        Identifier id = dimension.identifier();
        Path folder = server.getGameDirectory().resolve("world").resolve(id.getNamespace()).resolve(id.getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.blocksFile = folder.resolve("blocks.txt");
        loadBlocks();
    }

    private void loadBlocks() {
        if (!Files.exists(blocksFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(blocksFile, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 4) {
                    blocks.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                            BuiltInRegistries.BLOCK.getValue(Identifier.parse(parts[3])).defaultBlockState());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read blocks " + blocksFile, exception);
        }
    }

    /** Writes the blocks set since the flat terrain to blocks.txt. */
    public void saveBlocks() {
        List<String> lines = new ArrayList<>();
        blocks.forEach((pos, state) -> lines.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + state.getBlock()));
        try {
            Files.createDirectories(blocksFile.getParent());
            Files.write(blocksFile, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write blocks " + blocksFile, exception);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() > MAX_Y;
    }

    /** Every chunk inside the world border counts as loaded, but one unloaded by {@link #unloadChunk} until a block in it is read. */
    public boolean hasChunkAt(BlockPos pos) {
        return worldBorder.isWithinBounds(pos) && !unloadedChunks.contains(chunkKey(pos));
    }

    /** Unloads the 16x16 column of chunks that holds the position (the host's part when no player is near). */
    public void unloadChunk(BlockPos pos) {
        unloadedChunks.add(chunkKey(pos));
    }

    private static long chunkKey(BlockPos pos) {
        return ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
    }

    /** Reading a block loads its chunk. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        unloadedChunks.remove(chunkKey(pos));
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks.get(pos);
        return state != null ? state : defaultState(pos.getY());
    }

    private static BlockState defaultState(int y) {
        if (y == MIN_Y) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        return y <= GROUND_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || getBlockState(pos).equals(state)) {
            return false;
        }
        blocks.put(pos.immutable(), state);
        return true;
    }

    /** Removes the block, leaving its fluid (if any) behind. */
    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.isEmpty() ? Blocks.AIR.defaultBlockState() : fluid.createLegacyBlock(), 3);
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** One above the highest block the heightmap type counts; MIN_Y for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y; y >= MIN_Y; y--) {
            if (type.counts(getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    /** The first free block above the ground at x = z = 0. */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** A new mutable list of the entities of the class whose boxes touch the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T candidate = type.cast(entity);
                if (filter.test(candidate)) {
                    found.add(candidate);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** Adds the entity to this level (moving it here); false if it is already here or removed. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
