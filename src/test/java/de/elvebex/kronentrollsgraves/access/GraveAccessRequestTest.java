package de.elvebex.kronentrollsgraves.access;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.menu.GraveContainerMenu;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class GraveAccessRequestTest extends ModTestBase {
    private static final String SEND = "/graveaccessrequest send ", ALLOW = "/graveaccessrequest accept ",
            DENY = "/graveaccessrequest deny ";

    private int click(ServerPlayer player, String prefix) {
        return type(player, button(player, prefix));
    }

    private ServerPlayer requestFrom(String requesterName, ServerPlayer owner, GraveRecord grave) {
        ServerPlayer requester = join(requesterName, 0);
        requester.useItemOn(pos(grave), Direction.UP);
        assertEquals("[Send request]  [Cancel]", last(requester));
        assertEquals(1, click(requester, SEND));
        assertTrue(chat(requester).endsWith("Your access request for grave #1 was sent to " + owner.getGameProfile().name() + "."));
        assertTrue(chat(owner).contains(requesterName + " requests access to your grave #1."));
        assertEquals("[Allow]  [Deny]", last(owner));
        return requester;
    }

    @Test
    void acceptedRequesterCanThenOpenTheGrave() {
        ServerPlayer owner = join("ReqOwnerA", 0);
        GraveRecord grave = die(withKit(owner));
        ServerPlayer requester = requestFrom("ReqAsker", owner, grave);
        assertFalse(requester.containerMenu instanceof GraveContainerMenu);

        assertEquals(1, click(owner, ALLOW));
        assertTrue(chat(owner).endsWith("You allowed ReqAsker to access grave #1."));
        assertTrue(chat(requester).endsWith("ReqOwnerA allowed access to grave #1."));
        assertTrue(GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().isTrusted(requester.getUUID()));

        requester.useItemOn(pos(grave), Direction.UP);
        assertTrue(requester.containerMenu instanceof GraveContainerMenu);
        requester.closeContainer();
        assertEquals(0, type(requester, "graveaccessrequest send " + grave.graveId()));
        assertTrue(chat(requester).endsWith("You already have access to this grave."));
        assertEquals(0, click(owner, ALLOW), "an answered request is gone");
        assertTrue(chat(owner).endsWith("This access request does not exist or can no longer be used."));
    }

    @Test
    void deniedRequestGrantsNothing() {
        ServerPlayer owner = join("ReqOwnerD", 0);
        GraveRecord grave = die(withKit(owner));
        ServerPlayer requester = requestFrom("ReqDenied", owner, grave);

        assertEquals(1, click(owner, DENY));
        assertTrue(chat(owner).endsWith("You denied ReqDenied access to grave #1."));
        assertTrue(chat(requester).endsWith("ReqOwnerD denied access to grave #1."));
        assertTrue(grave.trustedPlayers().isEmpty());
        requester.useItemOn(pos(grave), Direction.UP);
        assertFalse(requester.containerMenu instanceof GraveContainerMenu);
        assertEquals(0, click(owner, ALLOW));
    }

    @Test
    void duplicateForeignAndMalformedAnswersAreRefused() {
        ServerPlayer owner = join("ReqOwnerX", 0);
        GraveRecord grave = die(withKit(owner));
        ServerPlayer requester = requestFrom("ReqTwice", owner, grave);
        String accept = button(owner, ALLOW);

        assertEquals(0, click(requester, SEND));
        assertTrue(chat(requester).endsWith("You already have a pending request for this grave."));
        assertEquals(0, type(requester, accept), "only the owner may answer");
        String invalid = "This access request does not exist or can no longer be used.";
        assertTrue(chat(requester).endsWith(invalid));
        assertEquals(0, type(owner, "graveaccessrequest accept not-a-uuid"));
        assertEquals(invalid, last(owner));
        assertEquals(0, type(requester, "graveaccessrequest send " + UUID.randomUUID()));
        assertTrue(chat(requester).endsWith(invalid + "\n" + invalid), "an unknown grave gets the same reply");
        assertEquals(0, console(button(requester, SEND).substring(1)));
        assertTrue(consoleText().contains("This command can only be used by a player."));

        assertEquals(1, type(owner, accept), "the request survived the foreign answer");
        assertTrue(grave.isTrusted(requester.getUUID()));
    }

    @Test
    void ownerOfflineStoresNoRequest() {
        ServerPlayer owner = join("ReqOwnerOff", 0);
        GraveRecord grave = die(withKit(owner));
        server.leavePlayer(owner);
        ServerPlayer requester = join("ReqLonely", 0);
        requester.useItemOn(pos(grave), Direction.UP);

        assertEquals(0, click(requester, SEND));
        assertTrue(chat(requester).endsWith("The grave owner is currently offline."));
        server.joinPlayer("ReqOwnerOff", 0);
        assertEquals(1, click(requester, SEND), "nothing was stored, so this is no duplicate");
    }

    @Test
    void requestExpiresAfterTwoMinutesByItsOwnRule() throws ReflectiveOperationException {
        ServerPlayer owner = join("ReqOwnerE", 0);
        GraveRecord grave = die(withKit(owner));
        ServerPlayer requester = requestFrom("ReqLate", owner, grave);
        UUID requestId = UUID.fromString(button(owner, ALLOW).substring(ALLOW.length()));
        Map<UUID, GraveAccessRequest> requests = staticField(GraveAccessRequestService.class, "REQUESTS_BY_ID");
        GraveAccessRequest request = requests.get(requestId);

        long created = request.createdAtEpochSeconds();
        assertFalse(request.isExpiredAt(created + 119));
        assertTrue(request.isExpiredAt(created + 120));

        requests.put(requestId, new GraveAccessRequest(requestId, request.graveId(), request.ownerGraveNumber(),
                request.ownerUuid(), request.ownerName(), request.requesterUuid(), request.requesterName(),
                created - 121, created - 1));
        assertEquals(0, click(owner, ALLOW));
        assertTrue(chat(owner).endsWith("This access request does not exist or can no longer be used."));
        assertFalse(grave.isTrusted(requester.getUUID()));
        assertEquals(1, click(requester, SEND), "an expired request does not count as pending");
    }
}
