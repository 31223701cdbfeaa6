/*
 * Checks across a server restart that a grave's items, XP and metadata survive saving and loading.
 * Whether the fixed test grave id is already in the saved data picks the phase. When it is
 * missing, a grave with a known inventory and XP is built and added. When it is present, the
 * loaded record is checked field by field and then removed. Every check goes through require, so
 * the first mismatch throws IllegalStateException and stops the rest of the run.
 */
package de.elvebex.kronentrollsgraves.storage;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class GraveItemStorageSelfTest {
	private static final UUID TEST_GRAVE_ID =
			UUID.fromString("40000000-0000-0000-0000-000000000001");

	private static final UUID TEST_OWNER_ID =
			UUID.fromString("50000000-0000-0000-0000-000000000001");

	private static final int EXPECTED_EXPERIENCE_POINTS = 7654;
	private static final int EXPECTED_DIAMOND_COUNT = 32;
	private static final int EXPECTED_PICKAXE_DAMAGE = 123;
	/**
	 * Three main stacks, four armour pieces and the offhand shield give 8 stacks.
	 */
	private static final int EXPECTED_NON_EMPTY_STACKS = 8;
	/**
	 * 32 diamonds + 1 pickaxe + 5 golden apples + 4 armour pieces + 1 shield = 43 items.
	 */
	private static final int EXPECTED_TOTAL_ITEMS = 43;

	private GraveItemStorageSelfTest() {
	}

	/**
	 * Phase 1 stores a test grave; phase 2 runs on the next start and verifies it after loading.
	 */
	public static void run(MinecraftServer server) {
		GraveSavedData savedData = GraveSavedData.get(server);

		if (!savedData.contains(TEST_GRAVE_ID)) {
			createAndStoreTestGrave(savedData);

			KronentrollsGraves.LOGGER.warn(
					"ItemStack storage test, phase 1: The test grave with inventory was saved. Stop and restart the server to run phase 2."
			);

			return;
		}

		// If any check throws, removeTestGrave is never reached, so the grave stays and the next
		// start runs phase 2 again.
		verifyLoadedTestGrave(savedData);
		removeTestGrave(savedData);
	}

	private static void createAndStoreTestGrave(GraveSavedData savedData) {
		GraveInventory inventory = createTestInventory();

		GraveRecord grave = new GraveRecord(
				TEST_GRAVE_ID,
				1,
				TEST_OWNER_ID,
				"ItemStorageTestOwner",
				new GravePosition(
						"minecraft:overworld",
						250,
						80,
						-500
				),
				inventory,
				EXPECTED_EXPERIENCE_POINTS
		);

		savedData.addGrave(grave);

		// Only confirms the add in memory; the persistence check itself happens after restart.
		require(
				savedData.contains(TEST_GRAVE_ID),
				"Das ItemStack-Testgrab wurde nicht zur Saved Data hinzugefügt."
		);
	}

	/**
	 * Main slots 0, 8 and 17 are filled, along with armour slots 0 to 3 from boots to helmet and
	 * the offhand. The verify methods read these same slots back.
	 */
	private static GraveInventory createTestInventory() {
		GraveInventory inventory = new GraveInventory();

		inventory.setMainStack(
				0,
				new ItemStack(Items.DIAMOND, EXPECTED_DIAMOND_COUNT)
		);

		ItemStack damagedPickaxe = new ItemStack(Items.DIAMOND_PICKAXE, 1);
		// A non-zero damage value shows whether item components survive the round trip, not just
		// the item type and count.
		damagedPickaxe.setDamageValue(EXPECTED_PICKAXE_DAMAGE);
		inventory.setMainStack(8, damagedPickaxe);

		inventory.setMainStack(17, new ItemStack(Items.GOLDEN_APPLE, 5));

		inventory.setArmorStack(0, new ItemStack(Items.DIAMOND_BOOTS, 1));
		inventory.setArmorStack(1, new ItemStack(Items.DIAMOND_LEGGINGS, 1));
		inventory.setArmorStack(2, new ItemStack(Items.DIAMOND_CHESTPLATE, 1));
		inventory.setArmorStack(3, new ItemStack(Items.DIAMOND_HELMET, 1));

		inventory.setOffhandItem(new ItemStack(Items.SHIELD, 1));

		return inventory;
	}

	private static void verifyLoadedTestGrave(GraveSavedData savedData) {
		GraveRecord grave = savedData.findById(TEST_GRAVE_ID)
				.orElseThrow(() -> new IllegalStateException(
						"Das ItemStack-Testgrab fehlt nach dem Serverneustart."
				));

		// The record built in phase 1 must load back with the current data version.
		require(
				grave.dataVersion() == GraveRecord.CURRENT_DATA_VERSION,
				"Die Datenversion des Testgrabes wurde nicht korrekt geladen."
		);

		require(
				TEST_OWNER_ID.equals(grave.ownerUuid()),
				"Die Eigentümer-UUID wurde nicht korrekt geladen."
		);

		require(
				"ItemStorageTestOwner".equals(grave.ownerName()),
				"Der Eigentümername wurde nicht korrekt geladen."
		);

		// The record built in phase 1 must load back with status STORED_VIRTUALLY.
		require(
				grave.status() == GraveStatus.STORED_VIRTUALLY,
				"Der Grabstatus wurde nicht korrekt geladen."
		);

		require(
				grave.storedExperiencePoints() == EXPECTED_EXPERIENCE_POINTS,
				"Die gespeicherten XP wurden nicht korrekt geladen."
		);

		GraveInventory inventory = grave.inventory();

		verifyDiamonds(inventory);
		verifyDamagedPickaxe(inventory);
		verifyGoldenApples(inventory);
		verifyArmor(inventory);
		verifyOffhand(inventory);

		// The per-slot checks cannot catch extra stacks in other slots; these totals do.
		require(
				inventory.countNonEmptyStacks() == EXPECTED_NON_EMPTY_STACKS,
				"Das geladene Grabinventar muss exakt "
						+ EXPECTED_NON_EMPTY_STACKS
						+ " belegte ItemStacks enthalten, enthält aber "
						+ inventory.countNonEmptyStacks()
						+ "."
		);

		require(
				inventory.countAllItems() == EXPECTED_TOTAL_ITEMS,
				"Das geladene Grabinventar muss insgesamt "
						+ EXPECTED_TOTAL_ITEMS
						+ " Items enthalten, enthält aber "
						+ inventory.countAllItems()
						+ "."
		);

		KronentrollsGraves.LOGGER.info(
				"ItemStack storage test, phase 2 completed successfully: Slots, item types, quantities, armor, offhand, XP, and durability were loaded correctly after restart."
		);
	}

	private static void verifyDiamonds(GraveInventory inventory) {
		ItemStack diamonds = inventory.getMainStack(0);

		require(
				diamonds.getItem() == Items.DIAMOND,
				"In Hauptinventar-Slot 0 wurden keine Diamanten geladen."
		);

		require(
				diamonds.getCount() == EXPECTED_DIAMOND_COUNT,
				"Die Anzahl der Diamanten wurde nicht korrekt geladen."
		);
	}

	private static void verifyDamagedPickaxe(GraveInventory inventory) {
		ItemStack pickaxe = inventory.getMainStack(8);

		require(
				pickaxe.getItem() == Items.DIAMOND_PICKAXE,
				"In Hauptinventar-Slot 8 wurde keine Diamantspitzhacke geladen."
		);

		require(
				pickaxe.getCount() == 1,
				"Die Anzahl der Diamantspitzhacken ist nicht korrekt."
		);

		require(
				pickaxe.getDamageValue() == EXPECTED_PICKAXE_DAMAGE,
				"Die Haltbarkeit beziehungsweise der Schaden der Diamantspitzhacke wurde nicht korrekt geladen."
		);
	}

	private static void verifyGoldenApples(GraveInventory inventory) {
		ItemStack goldenApples = inventory.getMainStack(17);

		require(
				goldenApples.getItem() == Items.GOLDEN_APPLE,
				"In Hauptinventar-Slot 17 wurden keine goldenen Äpfel geladen."
		);

		require(
				goldenApples.getCount() == 5,
				"Die Anzahl der goldenen Äpfel wurde nicht korrekt geladen."
		);
	}

	private static void verifyArmor(GraveInventory inventory) {
		require(
				inventory.getArmorStack(0).getItem() == Items.DIAMOND_BOOTS,
				"Die Diamantstiefel wurden nicht in Rüstungsslot 0 geladen."
		);

		require(
				inventory.getArmorStack(1).getItem() == Items.DIAMOND_LEGGINGS,
				"Die Diamanthose wurde nicht in Rüstungsslot 1 geladen."
		);

		require(
				inventory.getArmorStack(2).getItem() == Items.DIAMOND_CHESTPLATE,
				"Der Diamantbrustpanzer wurde nicht in Rüstungsslot 2 geladen."
		);

		require(
				inventory.getArmorStack(3).getItem() == Items.DIAMOND_HELMET,
				"Der Diamanthelm wurde nicht in Rüstungsslot 3 geladen."
		);
	}

	private static void verifyOffhand(GraveInventory inventory) {
		ItemStack offhand = inventory.offhandItem();

		require(
				offhand.getItem() == Items.SHIELD,
				"Das Schild wurde nicht korrekt in der Nebenhand geladen."
		);

		require(
				offhand.getCount() == 1,
				"Die Anzahl der Schilde ist nicht korrekt."
		);
	}

	/**
	 * removeGrave must return true, or the run fails after an otherwise successful check.
	 */
	private static void removeTestGrave(GraveSavedData savedData) {
		require(
				savedData.removeGrave(TEST_GRAVE_ID),
				"Das erfolgreich geprüfte Testgrab konnte nicht entfernt werden."
		);

		KronentrollsGraves.LOGGER.info(
				"The ItemStack test grave was removed after successful validation."
		);
	}

	/**
	 * The prefix marks every failure of this storage test, whatever check produced it.
	 */
	private static void require(boolean condition, String failureMessage) {
		if (!condition) {
			throw new IllegalStateException(
					"ItemStack-Speichertest fehlgeschlagen: "
							+ failureMessage
			);
		}
	}
}
