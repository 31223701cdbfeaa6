// Stand-in for Mojang authlib's GameProfile (com.mojang.authlib), written for this mod's tests and example; not the real class.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
