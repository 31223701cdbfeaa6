/*
 * Keeps short-lived, in-memory requests from players who want access to someone else's grave, and
 * turns an accepted request into a permanent trusted-player entry on the grave record. The flow
 * starts with showRequestConfirmation, which offers the requester a clickable send button carrying
 * the grave id. createRequest then stores a request under a random request id and sends the online
 * owner accept and deny buttons carrying that id, and acceptRequest or denyRequest consume it. All
 * methods share one static map, and createRequest, acceptRequest, denyRequest and
 * countPendingRequestsForOwner purge expired entries before they use it. Because the map lives
 * only in memory, a server restart drops all pending requests.
 */
package de.elvebex.kronentrollsgraves.access;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Verwaltet temporäre Zugriffsanfragen für fremde Gräber.
 */
public final class GraveAccessRequestService {
    /**
     * Lifetime of a request in seconds (2 * 60 = 120). A request created at epoch second 1000 gets
     * an expiry of 1120.
     */
    private static final long REQUEST_LIFETIME_SECONDS = 2 * 60;

    /**
     * Aktuelle Anfragen nur im RAM.
     */
    private static final Map<UUID, GraveAccessRequest> REQUESTS_BY_ID = new HashMap<>();

    /**
     * Private so the class is used only through its static methods and shared map.
     */
    private GraveAccessRequestService() {
    }

    /**
     * Zeigt für ein fremdes Grab eine klickbare Bestätigungsfrage.
     */
    public static void showRequestConfirmation(ServerPlayer requester, GraveRecord grave) {
        // With no player or grave there is nobody to tell, so the method returns without a
        // message.
        if (requester == null || grave == null) {
            return;
        }

        // The owner needs no request, so nothing is shown, not even a message.
        if (grave.ownerUuid().equals(requester.getUUID())) {
            return;
        }

        // The check is done here as well as in createRequest, so a trusted player never sees the
        // prompt.
        if (grave.canPlayerAccess(requester.getUUID())) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.already_trusted"));
            return;
        }

        GraveLanguage language = PlayerLanguageService.getLanguage(requester);

        String promptText;
        String sendButtonText;
        String cancelButtonText;

        // The prompt text is built inline instead of through message keys. Only GERMAN gets German
        // text, and every other language falls back to English.
        if (language == GraveLanguage.GERMAN) {
            promptText = "Möchtest du dem Eigentümer " + grave.ownerName()
                    + " eine Zugriffsanfrage für Grab #" + grave.ownerGraveNumber() + " senden?";
            sendButtonText = "[Anfrage senden]";
            cancelButtonText = "[Abbrechen]";
        } else {
            promptText = "Do you want to request access to grave #" + grave.ownerGraveNumber()
                    + " from " + grave.ownerName() + "?";
            sendButtonText = "[Send request]";
            cancelButtonText = "[Cancel]";
        }

        requester.sendSystemMessage(Component.literal(promptText));

        // Clicking makes the client run the send command with the grave's UUID, not its per-owner
        // number.
        Component sendButton = Component.literal(sendButtonText)
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveaccessrequest send " + grave.graveId()
                        ))
                );

        Component separator = Component.literal("  ");

        // The cancel button has only colour and bold styling and carries no click event.
        Component cancelButton = Component.literal(cancelButtonText)
                .withStyle(style -> style
                        .withColor(ChatFormatting.RED)
                        .withBold(true)
                );

        // Both buttons go out as one chat line, separated by two spaces.
        requester.sendSystemMessage(Component.empty()
                .append(sendButton)
                .append(separator)
                .append(cancelButton));
    }

    /**
     * Erstellt eine Zugriffsanfrage und sendet dem Eigentümer klickbare Buttons.
     */
    public static RequestCreationResult createRequest(ServerPlayer requester, GraveRecord grave, GraveSavedData savedData) {
        // Null input returns INVALID without a chat message, because there may be no player to
        // send one to.
        if (requester == null || grave == null || savedData == null) {
            return RequestCreationResult.INVALID;
        }

        // Purging first matters because findPendingRequest does not check expiry. Without it, an
        // expired request would still be reported as DUPLICATE.
        cleanupExpiredRequests();

        // The passed record may be stale, so the grave must still exist in saved data under its
        // id.
        if (!savedData.contains(grave.graveId())) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.invalid"));
            return RequestCreationResult.INVALID;
        }

        // OWNER is returned silently, matching showRequestConfirmation.
        if (grave.ownerUuid().equals(requester.getUUID())) {
            return RequestCreationResult.OWNER;
        }

        if (grave.canPlayerAccess(requester.getUUID())) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.already_trusted"));
            return RequestCreationResult.ALREADY_TRUSTED;
        }

        // Only one pending request is allowed per requester and grave. The same requester may
        // still ask for other graves of the same owner.
        Optional<GraveAccessRequest> existingRequest = findPendingRequest(requester.getUUID(), grave.graveId());

        if (existingRequest.isPresent()) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.duplicate"));
            return RequestCreationResult.DUPLICATE;
        }

        MinecraftServer server = requester.level().getServer();

        if (server == null) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.invalid"));
            return RequestCreationResult.INVALID;
        }

        // The owner must be online, since the buttons are delivered only as chat. Nothing is
        // queued for an offline owner.
        ServerPlayer owner = server.getPlayerList().getPlayer(grave.ownerUuid());

        if (owner == null) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.owner_offline"));
            return RequestCreationResult.OWNER_OFFLINE;
        }

        // The time is in epoch seconds, so the expiry is simply createdAt + 120.
        long createdAt = Instant.now().getEpochSecond();

        // The owner and requester names and the grave number are copied into the request now.
        // Later messages use these copies.
        GraveAccessRequest request = new GraveAccessRequest(
                UUID.randomUUID(),
                grave.graveId(),
                grave.ownerGraveNumber(),
                grave.ownerUuid(),
                grave.ownerName(),
                requester.getUUID(),
                requester.getGameProfile().name(),
                createdAt,
                createdAt + REQUEST_LIFETIME_SECONDS
        );

        // The request is stored before the buttons are sent, so the request id in the owner's
        // commands always resolves while the request is alive.
        REQUESTS_BY_ID.put(request.requestId(), request);

        sendRequestToOwner(owner, request);

        requester.sendSystemMessage(PlayerLanguageService.message(
                requester,
                "access.request.sent",
                grave.ownerGraveNumber(),
                grave.ownerName()
        ));

        KronentrollsGraves.LOGGER.info(
                "Player {} requested access to grave {} owned by {}. Request ID: {}",
                request.requesterName(),
                request.graveId(),
                request.ownerName(),
                request.requestId()
        );

        // The audit entry records the request id and the owner UUID, so it can be matched with the
        // later accept or deny entry.
        GraveAuditLogger.logGraveEvent(
                "ACCESS_REQUEST_CREATED",
                requester,
                grave,
                "SUCCESS",
                "request_id=" + request.requestId() + " owner=" + request.ownerUuid()
        );

        return RequestCreationResult.CREATED;
    }

    /**
     * Nimmt eine Anfrage an und trägt den Spieler dauerhaft als trusted-player ein.
     */
    public static boolean acceptRequest(ServerPlayer owner, UUID requestId, GraveSavedData savedData) {
        // savedData is not null-checked here, unlike in createRequest.
        cleanupExpiredRequests();

        // An unknown or already handled id yields null, which isValidOwnerRequest treats as
        // invalid.
        GraveAccessRequest request = REQUESTS_BY_ID.get(requestId);

        // For an expired request the owner receives the expired message first and then the invalid
        // message. A request opened by a player who is not its owner stays in the map, so the real
        // owner can still answer it.
        if (!isValidOwnerRequest(owner, request)) {
            sendInvalidRequestMessage(owner);
            return false;
        }

        // The grave is read again from saved data because it may have been removed, or its owner
        // changed, since the request was made.
        GraveRecord grave = savedData.findById(request.graveId()).orElse(null);

        // A request whose grave is gone or no longer belongs to this owner cannot succeed, so it
        // is dropped.
        if (grave == null || !grave.ownerUuid().equals(owner.getUUID())) {
            REQUESTS_BY_ID.remove(requestId);
            sendInvalidRequestMessage(owner);
            return false;
        }

        // Its result is only logged as newly added. Accepting still succeeds when the requester
        // was already trusted.
        boolean added = grave.addTrustedPlayer(request.requesterUuid());
        // The modified record is handed back to saved data so the new trusted player outlasts this
        // call.
        savedData.updateGrave(grave);

        // The request is removed so the same accept or deny button cannot be used twice.
        REQUESTS_BY_ID.remove(requestId);

        owner.sendSystemMessage(PlayerLanguageService.message(
                owner,
                "access.request.accepted.owner",
                request.requesterName(),
                request.ownerGraveNumber()
        ));

        // The requester is told only if online. Otherwise the grant happens without a message to
        // them.
        MinecraftServer server = owner.level().getServer();

        if (server != null) {
            ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterUuid());

            if (requester != null) {
                requester.sendSystemMessage(PlayerLanguageService.message(
                        requester,
                        "access.request.accepted.requester",
                        request.ownerName(),
                        request.ownerGraveNumber()
                ));
            }
        }

        KronentrollsGraves.LOGGER.info(
                "Access request {} was accepted. Grave: {}, owner: {}, requester: {}, newly added: {}",
                request.requestId(),
                request.graveId(),
                request.ownerName(),
                request.requesterName(),
                added
        );

        GraveAuditLogger.logGraveEvent(
                "ACCESS_REQUEST_ACCEPTED",
                owner,
                grave,
                "SUCCESS",
                "request_id=" + request.requestId()
                        + " requester=" + request.requesterUuid()
                        + " newly_added=" + added
        );

        return true;
    }

    /**
     * Lehnt eine Anfrage ab, ohne den Anfragenden hinzuzufügen.
     */
    public static boolean denyRequest(ServerPlayer owner, UUID requestId) {
        // This follows the same validity path as acceptRequest, but the grave is neither checked
        // nor changed before the request is removed.
        cleanupExpiredRequests();

        GraveAccessRequest request = REQUESTS_BY_ID.get(requestId);

        if (!isValidOwnerRequest(owner, request)) {
            sendInvalidRequestMessage(owner);
            return false;
        }

        // Removing the request first makes any later click on either button report an invalid
        // request.
        REQUESTS_BY_ID.remove(requestId);

        owner.sendSystemMessage(PlayerLanguageService.message(
                owner,
                "access.request.denied.owner",
                request.requesterName(),
                request.ownerGraveNumber()
        ));

        MinecraftServer server = owner.level().getServer();

        if (server != null) {
            ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterUuid());

            if (requester != null) {
                requester.sendSystemMessage(PlayerLanguageService.message(
                        requester,
                        "access.request.denied.requester",
                        request.ownerName(),
                        request.ownerGraveNumber()
                ));
            }
        }

        KronentrollsGraves.LOGGER.info(
                "Access request {} was denied. Grave: {}, owner: {}, requester: {}",
                request.requestId(),
                request.graveId(),
                request.ownerName(),
                request.requesterName()
        );

        // The grave is looked up only for the audit entry. If it no longer exists, no audit entry
        // is written, but the denial still returns true.
        GraveRecord grave = GraveSavedData.get(owner.level().getServer())
                .findById(request.graveId())
                .orElse(null);

        if (grave != null) {
            GraveAuditLogger.logGraveEvent(
                    "ACCESS_REQUEST_DENIED",
                    owner,
                    grave,
                    "DENIED",
                    "request_id=" + request.requestId() + " requester=" + request.requesterUuid()
            );
        }

        return true;
    }

    /**
     * Liefert die Anzahl offener, nicht abgelaufener Anfragen für einen Eigentümer.
     */
    public static int countPendingRequestsForOwner(UUID ownerUuid) {
        // Cleanup runs before the null check, so even a call with null purges expired requests.
        cleanupExpiredRequests();

        if (ownerUuid == null) {
            return 0;
        }

        int count = 0;

        // This is a linear scan over all requests of every owner.
        for (GraveAccessRequest request : REQUESTS_BY_ID.values()) {
            if (request.ownerUuid().equals(ownerUuid)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Entfernt alle offenen Zugriffsanfragen für ein Grab.
     */
    public static void removeRequestsForGrave(UUID graveId) {
        // A null id is ignored, and expired entries are not purged here.
        if (graveId == null) {
            return;
        }

        // removeIf on the values view removes the whole map entries. The players involved get no
        // message.
        REQUESTS_BY_ID.values().removeIf(request -> request.graveId().equals(graveId));
    }

    /**
     * Entfernt abgelaufene Anfragen.
     */
    public static void cleanupExpiredRequests() {
        // One timestamp is used for the whole pass, so every entry is judged against the same
        // moment.
        long now = Instant.now().getEpochSecond();

        // An explicit iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, GraveAccessRequest>> iterator = REQUESTS_BY_ID.entrySet().iterator();

        while (iterator.hasNext()) {
            GraveAccessRequest request = iterator.next().getValue();

            if (request.isExpiredAt(now)) {
                iterator.remove();
            }
        }
    }

    /**
     * Expiry is not checked here, so callers purge first. Because createRequest rejects
     * duplicates, at most one match exists.
     */
    private static Optional<GraveAccessRequest> findPendingRequest(UUID requesterUuid, UUID graveId) {
        return REQUESTS_BY_ID.values()
                .stream()
                .filter(request -> request.requesterUuid().equals(requesterUuid))
                .filter(request -> request.graveId().equals(graveId))
                .findFirst();
    }

    /**
     * The buttons carry the request id, not the grave id, so each click addresses exactly this
     * request. The button labels come from the owner's language.
     */
    private static void sendRequestToOwner(ServerPlayer owner, GraveAccessRequest request) {
        owner.sendSystemMessage(PlayerLanguageService.message(
                owner,
                "access.request.received",
                request.requesterName(),
                request.ownerGraveNumber()
        ));

        Component allowButton = Component.literal(PlayerLanguageService.text(owner, "access.request.accept"))
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveaccessrequest accept " + request.requestId()
                        ))
                );

        Component separator = Component.literal("  ");

        Component denyButton = Component.literal(PlayerLanguageService.text(owner, "access.request.deny"))
                .withStyle(style -> style
                        .withColor(ChatFormatting.RED)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveaccessrequest deny " + request.requestId()
                        ))
                );

        owner.sendSystemMessage(Component.empty()
                .append(allowButton)
                .append(separator)
                .append(denyButton));
    }

    /**
     * Expiry is checked before ownership. An expired request is therefore removed, and the expired
     * message sent, whichever player opened it.
     */
    private static boolean isValidOwnerRequest(ServerPlayer owner, GraveAccessRequest request) {
        if (owner == null || request == null) {
            return false;
        }

        if (request.isExpired()) {
            REQUESTS_BY_ID.remove(request.requestId());
            owner.sendSystemMessage(PlayerLanguageService.message(owner, "access.request.expired"));

            return false;
        }

        // Only the owner recorded on the request may accept or deny it.
        return request.ownerUuid().equals(owner.getUUID());
    }

    /**
     * This is null-safe because isValidOwnerRequest may have failed on a null owner.
     */
    private static void sendInvalidRequestMessage(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.sendSystemMessage(PlayerLanguageService.message(player, "access.request.invalid"));
    }

    /**
     * Ergebnis der Erstellung einer Zugriffsanfrage.
     */
    public enum RequestCreationResult {
        /**
         * CREATED is returned only after the request is stored, the owner has been sent buttons
         * and the requester has been told.
         */
        CREATED,
        /**
         * OWNER, and INVALID caused by null input, come back without a chat message.
         * ALREADY_TRUSTED, DUPLICATE, OWNER_OFFLINE and the other INVALID cases each send one
         * message to the requester.
         */
        OWNER,
        ALREADY_TRUSTED,
        DUPLICATE,
        OWNER_OFFLINE,
        INVALID
    }
}
