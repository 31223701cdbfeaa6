/*
 * Runs a persistence check for the grave registry in two phases across a server restart, using a
 * marker grave with fixed IDs. Each call to run first looks up that grave in the registry obtained
 * from GraveSavedData.get: if it is absent, createTestGrave builds and adds it and the method
 * returns. Once the grave has been saved and reloaded, the next call finds it and
 * verifyLoadedTestGrave compares each field with the values written in phase 1. The first field
 * that does not match throws, so the log line for phase 2 only appears when every check has
 * passed.
 */
package de.elvebex.kronentrollsgraves.storage;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Persistence self-test for the global grave registry.
 *
 * <p>The first run creates a test grave. After the server has been stopped and
 * restarted, the second run verifies that the complete record was loaded from
 * disk.</p>
 */
public final class GraveStorageSelfTest {
    /**
     * The IDs are constants rather than random so that the run after a restart looks up the same
     * grave that the previous run created.
     */
    private static final UUID TEST_GRAVE_ID =
            UUID.fromString("10000000-0000-0000-0000-000000000001");

    private static final UUID TEST_OWNER_ID =
            UUID.fromString("20000000-0000-0000-0000-000000000001");

    private static final UUID TEST_TRUSTED_PLAYER_ID =
            UUID.fromString("30000000-0000-0000-0000-000000000001");

    private GraveStorageSelfTest() {
    }

    public static void run(MinecraftServer server) {
        GraveSavedData savedData = GraveSavedData.get(server);

        // Whether the marker grave exists decides the phase, so deleting that grave from the world
        // data starts the test again at phase 1.
        if (!savedData.contains(TEST_GRAVE_ID)) {
            createTestGrave(savedData);

            KronentrollsGraves.LOGGER.warn(
                    "Storage test, phase 1: The test grave was created. "
                            + "Stop and restart the server to run phase 2."
            );

            return;
        }

        verifyLoadedTestGrave(savedData);
    }

    private static void createTestGrave(GraveSavedData savedData) {
        GravePosition deathPosition = new GravePosition(
                "minecraft:overworld",
                125,
                64,
                -380
        );

        // The grave number 1 and the 4321 XP given here are the values that verifyLoadedTestGrave
        // later expects for ownerGraveNumber and storedExperiencePoints.
        GraveRecord testGrave = new GraveRecord(
                TEST_GRAVE_ID,
                1,
                TEST_OWNER_ID,
                "StorageTestOwner",
                deathPosition,
                4321
        );

        testGrave.addTrustedPlayer(TEST_TRUSTED_PLAYER_ID);
        // Called exactly once, so phase 2 expects placementAttempts to be 1; the added player ID
        // is checked through isTrusted.
        testGrave.recordPlacementAttempt();

        /*
         * addGrave() marks the saved data dirty. This ensures that the test grave
         * is written to disk even if nothing else changes it.
         */
        savedData.addGrave(testGrave);
    }

    private static void verifyLoadedTestGrave(GraveSavedData savedData) {
        GraveRecord grave = savedData.findById(TEST_GRAVE_ID)
                .orElseThrow(() -> new IllegalStateException(
                        "Das gespeicherte Testgrab fehlt."
                ));

        require(
                TEST_OWNER_ID.equals(grave.ownerUuid()),
                "Die Eigentümer-UUID wurde nicht korrekt geladen."
        );

        require(
                "StorageTestOwner".equals(grave.ownerName()),
                "Der Eigentümername wurde nicht korrekt geladen."
        );

        require(
                grave.ownerGraveNumber() == 1,
                "Die Grabnummer wurde nicht korrekt geladen."
        );

        // createTestGrave never sets a status, so this checks the status the record already holds
        // when it is written in phase 1.
        require(
                grave.status() == GraveStatus.STORED_VIRTUALLY,
                "Der Grabstatus wurde nicht korrekt geladen."
        );

        require(
                grave.storedExperiencePoints() == 4321,
                "Die gespeicherten XP wurden nicht korrekt geladen."
        );

        require(
                grave.deathPosition().equals(
                        new GravePosition("minecraft:overworld", 125, 64, -380)
                ),
                "Die Todesposition wurde nicht korrekt geladen."
        );

        require(
                grave.isTrusted(TEST_TRUSTED_PLAYER_ID),
                "Die Spielerfreigabe wurde nicht korrekt geladen."
        );

        require(
                grave.placementAttempts() == 1,
                "Die Anzahl der Platzierungsversuche wurde nicht korrekt geladen."
        );

        KronentrollsGraves.LOGGER.info(
                "Storage test, phase 2 completed successfully: The test grave was fully loaded after a server restart."
        );
    }

    /**
     * Unlike a Java assert, this always runs, and it throws on the first failed condition, so the
     * later checks are skipped.
     */
    private static void require(boolean condition, String failureMessage) {
        if (!condition) {
            throw new IllegalStateException(
                    "Grab-Speichertest fehlgeschlagen: " + failureMessage
            );
        }
    }
}
