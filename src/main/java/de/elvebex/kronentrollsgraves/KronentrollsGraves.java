/*
 * Fabric entry point for the graves mod: when the mod initializes it logs its name and ID, loads
 * the grave configuration and the player language data, then registers command groups and finally
 * event handlers and services. The steps run in a fixed order inside one method, so the
 * configuration and languages are loaded before any command, handler or service is registered.
 */
package de.elvebex.kronentrollsgraves;

import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.command.GraveAccessRequestCommands;
import de.elvebex.kronentrollsgraves.command.GraveAdminCommands;
import de.elvebex.kronentrollsgraves.command.GraveAdminRelocateCommands;
import de.elvebex.kronentrollsgraves.command.GraveAdminRemoveCommands;
import de.elvebex.kronentrollsgraves.command.GraveAdminRepairCommands;
import de.elvebex.kronentrollsgraves.command.GraveCommands;
import de.elvebex.kronentrollsgraves.command.GraveCompassCommands;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.interaction.GraveInteractionHandler;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.lifecycle.GraveLifecycleService;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.player.PlayerDeathGraveHandler;
import de.elvebex.kronentrollsgraves.protection.GraveProtectionHandler;
import de.elvebex.kronentrollsgraves.protection.NearbyPlacementProtectionService;
import de.elvebex.kronentrollsgraves.protection.TemporaryPlatformProtectionService;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Hauptmod von Elvebex'sGraves.
 *
 * Lädt Konfiguration und Sprachen und registriert alle Befehle,
 * Handler und Dienste des Mods.
 */
public final class KronentrollsGraves implements ModInitializer {

    /**
     * Also serves as the logger name, so every LOGGER message is tagged with this ID.
     */
    public static final String MOD_ID = "kronentrollsgraves";
    public static final String MOD_NAME = "Elvebex'sGraves";

    /**
     * Zentraler Logger für alle Mod-Meldungen.
     *
     * Verwende diesen Logger statt System.out.println(),
     * damit Meldungen in der Minecraft-Logdatei erscheinen.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The Fabric loader calls this through the ModInitializer interface while the mod loads.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("{} is loading.", MOD_NAME);
        LOGGER.info("Mod-ID: {}", MOD_ID);

        // Runs before every register call below, so each registration happens after the
        // configuration and language data are loaded.
        GraveConfig.load();
        PlayerLanguageService.load();

        // Seven command groups are registered: the general, compass and access-request commands,
        // then the admin, relocate, remove and repair admin commands.
        GraveCommands.register();
        GraveCompassCommands.register();
        GraveAccessRequestCommands.register();
        GraveAdminCommands.register();
        GraveAdminRelocateCommands.register();
        GraveAdminRemoveCommands.register();
        GraveAdminRepairCommands.register();

        // Eight handlers and services follow, covering interaction, grave protection, nearby
        // placement, temporary platforms, lifecycle, compass, gravestone display and death
        // handling.
        GraveInteractionHandler.register();
        GraveProtectionHandler.register();
        NearbyPlacementProtectionService.register();
        TemporaryPlatformProtectionService.register();
        GraveLifecycleService.register();
        GraveCompassService.register();
        GravestoneDisplayService.register();
        PlayerDeathGraveHandler.register();

        // Logged only if no load or register call above threw, because an exception leaves this
        // method before this line.
        LOGGER.info("{} initialized successfully.", MOD_NAME);
    }
}
