/*
 * Checks that the per-player language file, the grave records and the temporary lava platforms are
 * written out and read back after restartServer. The language test edits the JSON file by hand to
 * cover unusable keys, unusable values and unreadable JSON. The grave test drives three deaths
 * through real game actions, snapshots every record field and item stack, restarts, and compares
 * the snapshots. The last test checks that a grave block created before the restart still opens
 * only for its owner. Config values changed by a test are saved first and put back in a finally
 * block.
 */
package de.elvebex.kronentrollsgraves.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.menu.GraveContainerMenu;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Language choices, graves and temporary platforms survive a restart of the stand-in server. */
class PersistenceTest extends ModTestBase {

    @Test
    void languageChoicesAreReadBackFromTheirFile() throws Exception {
        ServerPlayer player = join("PersistLena", 0);
        type(player, "/grave language deutsch");
        Path file = FabricLoader.getInstance().getConfigDir().resolve("kronentrollsgraves-player-languages.json");
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("de_de", root.getAsJsonObject("languages").get(player.getUUID().toString()).getAsString());
        // Two unusable entries are added next to the valid one: a key that is not a UUID, and a
        // real UUID mapped to a value that is not a language. Loading must skip both without
        // losing the valid choice.
        UUID unknownValue = UUID.randomUUID();
        root.getAsJsonObject("languages").addProperty("not-a-uuid", "de_de");
        root.getAsJsonObject("languages").addProperty(unknownValue.toString(), "klingon");
        Files.writeString(file, root.toString());

        restartServer();
        PlayerLanguageService.load(); // what the mod's start-up runs
        player = join("PersistLena", 0);
        type(player, "/grave language");

        // The reply to /grave language is the first system message after rejoining, and it comes
        // out in German only if de_de was read back from the file.
        assertEquals("Deine aktuelle Sprache ist Deutsch.", player.getSystemMessages().get(0).getString());
        // The UUID mapped to klingon falls back to English.
        assertEquals(GraveLanguage.ENGLISH, PlayerLanguageService.getLanguage(unknownValue));

        // A file broken by a hand edit is logged, not thrown into the start, and no choices stay loaded.
        Files.writeString(file, "{\"languages\": {");
        assertDoesNotThrow(PlayerLanguageService::load);
        assertEquals(GraveLanguage.ENGLISH, PlayerLanguageService.getLanguage(player.getUUID()));
    }

    @Test
    void gravesAndPlatformsSurviveARestartWithAllFields() throws Exception {
        // The five config values changed below are saved here and restored in the finally block.
        GraveConfig config = GraveConfig.get();
        GraveConfig.GraveExpiration expiration = config.expiration;
        boolean expiry = expiration.enabled, publicAccess = expiration.publicAccessEnabled;
        long expirySeconds = expiration.expirationSeconds, publicSeconds = expiration.publicAccessAfterSeconds;
        int maximumGraves = config.storage.maximumGravesPerPlayer;
        try {
            // With these values, graves expire after 3600 seconds and become public 1 second after
            // the death. The sleep and ticks below let that second pass, so grave B's publicAccess
            // flag is set before it is saved.
            expiration.enabled = true;
            expiration.expirationSeconds = 3600;
            expiration.publicAccessEnabled = true;
            expiration.publicAccessAfterSeconds = 1;
            ServerPlayer owner = join("PersistOwner", 0);
            ServerPlayer friend = join("PersistFriend", 0);

            // grave A over lava, on an emergency platform; quick-restored later, which schedules the platform's removal
            owner.getInventory().setItem(3, new ItemStack(Items.COBBLESTONE, 9));
            BlockPos graveA = dieInLava(owner, 40, 40);
            // grave B over lava with every kind of item component, trusted friend, public access
            fillInventory(owner);
            BlockPos graveB = dieInLava(owner, 80, 80);
            // The friend right-clicks grave B and types the command of the button sent to them.
            // The owner then types the accept button's command, and each command returns 1. This
            // is what puts the friend into b.trustedPlayers().
            friend.useItemOn(graveB, Direction.UP);
            assertEquals(1, type(friend, button(friend, "/graveaccessrequest send ")));
            assertEquals(1, type(owner, button(owner, "/graveaccessrequest accept ")));
            Thread.sleep(1100); // public access is due one second after the death
            tick(20);
            owner.setShiftKeyDown(true);
            owner.useItemOn(graveA, Direction.UP);
            owner.setShiftKeyDown(false);
            // grave C stays virtual: the owner already has one physical grave
            config.storage.maximumGravesPerPlayer = 1;
            owner.getInventory().add(new ItemStack(Items.EMERALD, 2));
            // The third death, with 1000 damage, creates grave C. By now the owner carries the two
            // emeralds and whatever the quick restore of grave A gave back.
            owner.hurtServer(owner.level(), DamageSource.generic(), 1000f);

            GraveSavedData graves = GraveSavedData.get(server);
            // After its quick restore, grave A is no longer among the owner's records, which
            // leaves B and C in that order.
            List<GraveRecord> owned = graves.findByOwner(owner.getUUID());
            assertEquals(2, owned.size());
            GraveRecord b = owned.get(0), c = owned.get(1);
            assertEquals(GraveStatus.PHYSICALLY_PLACED, b.status());
            assertTrue(b.physicalBlockPlaced() && b.playerHeadDropped() && b.publicAccess());
            assertEquals(Set.of(friend.getUUID()), b.trustedPlayers());
            assertTrue(b.storedExperiencePoints() > 0 && b.expirationTimeEpochSeconds() > 0 && b.publicAccessTimeEpochSeconds() > 0
                    && b.lastPlacementAttemptEpochSeconds() > 0 && b.placementAttempts() == 1);
            // The 7 non-empty stacks are the pickaxe, dirt, head and compass from fillInventory,
            // plus the helmet, boots and shield.
            assertEquals(7, b.inventory().countNonEmptyStacks());
            assertEquals(GraveStatus.STORED_VIRTUALLY, c.status());
            assertNull(c.gravePosition());
            List<StoredTemporaryPlatform> platforms = platforms();
            assertEquals(2, platforms.size());
            // Sorting the flags gives false then true: one platform has its removal pending after
            // the quick restore, and the other, grave B's, does not.
            assertEquals(List.of(false, true), platforms.stream().map(StoredTemporaryPlatform::removalPending).sorted().toList());
            assertTrue(platforms.stream().anyMatch(p -> p.removalAfterEpochSeconds() > 0));
            Map<UUID, String> before = describe(graves);
            Map<UUID, List<ItemStack>> itemsBefore = items(graves);

            restartServer();

            GraveSavedData reloaded = GraveSavedData.get(server);
            // A different GraveSavedData object after the restart shows that the values compared
            // below were read back from the saved data, not kept in memory.
            assertNotSame(graves, reloaded);
            assertEquals(before, describe(reloaded));
            Map<UUID, List<ItemStack>> itemsAfter = items(reloaded);
            assertEquals(itemsBefore.keySet(), itemsAfter.keySet());
            itemsBefore.forEach((id, stacks) -> {
                for (int slot = 0; slot < stacks.size(); slot++) {
                    // ItemStack.matches compares the item, the count and the components, so
                    // damage, name, lore, custom data, profile and lodestone target all have to
                    // survive.
                    ItemStack was = stacks.get(slot), is = itemsAfter.get(id).get(slot);
                    assertTrue(ItemStack.matches(was, is), "slot " + slot + ": " + was + " became " + is);
                }
            });
            assertEquals("Old Pick", reloaded.findById(b.graveId()).orElseThrow().inventory().getMainStack(0).getHoverName().getString());
            assertEquals(platforms, platforms());
            assertTrue(graveBlockAt(graveB));
            // Grave B's platform still counts all 9 obsidian blocks after the restart.
            assertEquals(9, platformObsidian(graveB));
        } finally {
            expiration.enabled = expiry;
            expiration.publicAccessEnabled = publicAccess;
            expiration.expirationSeconds = expirySeconds;
            expiration.publicAccessAfterSeconds = publicSeconds;
            config.storage.maximumGravesPerPlayer = maximumGraves;
        }
    }

    @Test
    void graveBlockStandsAfterARestartAndOpensOnlyForItsOwner() {
        BlockPos grave = pos(graveOf("PersistKeeper", 120, 120));

        restartServer();

        assertTrue(graveBlockAt(grave));
        ServerPlayer stranger = join("PersistStranger", 0);
        stranger.useItemOn(grave, Direction.UP);
        // A stranger gets no grave menu but the access request prompt, which names the grave by
        // the owner's grave number (#1, PersistKeeper's only grave).
        assertFalse(stranger.containerMenu instanceof GraveContainerMenu);
        assertTrue(chat(stranger).contains("Do you want to request access to grave #1 from PersistKeeper?"), chat(stranger));
        ServerPlayer owner = join("PersistKeeper", 0);
        owner.useItemOn(grave, Direction.UP);
        assertTrue(owner.containerMenu instanceof GraveContainerMenu);
    }

    /** Lava under the player's feet makes the mod build a platform above it; returns the grave's block. */
    private BlockPos dieInLava(ServerPlayer player, int x, int z) {
        set(new BlockPos(x, 64, z), Blocks.LAVA);
        // The lava is set at y 64 and the player dies at exactly that block, so the grave has to
        // be raised above it.
        return pos(dieAt(player, x, 64, z));
    }

    /**
     * Each stack carries a different kind of item component: damage, a coloured custom name, two
     * lore lines, a glint override, a custom data tag, a player profile, and a lodestone target in
     * the Nether. The stacks sit in slots 0, 7, 20 and 35, beside three equipment slots and 57
     * experience points.
     */
    private static void fillInventory(ServerPlayer player) {
        ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
        pick.setDamageValue(17);
        pick.set(DataComponents.CUSTOM_NAME, Component.literal("Old Pick").withStyle(ChatFormatting.GOLD));
        pick.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("dug deep"), Component.literal("twice"))));
        pick.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        CompoundTag tag = new CompoundTag();
        tag.putString("origin", "quarry");
        tag.putInt("level", 3);
        ItemStack dirt = new ItemStack(Items.DIRT, 40);
        dirt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(UUID.randomUUID(), "Someone")));
        ItemStack lodestone = new ItemStack(Items.COMPASS);
        lodestone.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(Level.NETHER, new BlockPos(5, 70, -9))), true));
        player.getInventory().setItem(0, pick);
        player.getInventory().setItem(7, dirt);
        player.getInventory().setItem(20, head);
        player.getInventory().setItem(35, lodestone);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.giveExperiencePoints(57);
    }

    /**
     * Sorting by platformId makes the equality check after the restart independent of the order in
     * which allPlatforms returns the platforms.
     */
    private List<StoredTemporaryPlatform> platforms() {
        return TemporaryPlatformSavedData.get(server).allPlatforms().stream()
                .sorted(Comparator.comparing(StoredTemporaryPlatform::platformId)).toList();
    }

    /**
     * Every field except the inventory goes into one string per grave id. gravePosition passes
     * through String.valueOf because List.of throws on a null element, and grave C's position is
     * null. trustedPlayers is copied into a TreeSet so that set order cannot change the string.
     */
    private static Map<UUID, String> describe(GraveSavedData graves) {
        Map<UUID, String> out = new TreeMap<>();
        for (GraveRecord g : graves.allGraves()) {
            out.put(g.graveId(), List.of(g.dataVersion(), g.ownerGraveNumber(), g.ownerUuid(), g.ownerName(), g.deathTimeEpochSeconds(),
                    g.deathPosition(), String.valueOf(g.gravePosition()), g.status(), g.storedExperiencePoints(), g.physicalBlockPlaced(),
                    g.playerHeadDropped(), g.publicAccess(), g.expirationTimeEpochSeconds(), g.publicAccessTimeEpochSeconds(),
                    g.placementAttempts(), g.lastPlacementAttemptEpochSeconds(), new TreeSet<>(g.trustedPlayers())).toString());
        }
        return out;
    }

    /**
     * For each grave, the main slots come first, then the armour slots, then the offhand slot, so
     * the stacks before and after the restart are compared slot by slot at the same index.
     */
    private static Map<UUID, List<ItemStack>> items(GraveSavedData graves) {
        Map<UUID, List<ItemStack>> out = new TreeMap<>();
        for (GraveRecord g : graves.allGraves()) {
            GraveInventory inventory = g.inventory();
            List<ItemStack> stacks = new ArrayList<>(inventory.mainInventory());
            stacks.addAll(inventory.armorInventory());
            stacks.add(inventory.offhandItem());
            out.put(g.graveId(), stacks);
        }
        return out;
    }
}
