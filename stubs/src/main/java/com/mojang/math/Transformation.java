// Stand-in for Minecraft's Transformation (com.mojang.math), written for this mod's tests and example; not the real class.
package com.mojang.math;

import org.joml.Quaternionfc;
import org.joml.Vector3fc;

public record Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale, Quaternionfc rightRotation) {
}
