// Stand-in for Brigadier's ArgumentType (com.mojang.brigadier.arguments), written for this mod's tests and example; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one space-separated word of the typed line (simplified from the real reader-based API). */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
